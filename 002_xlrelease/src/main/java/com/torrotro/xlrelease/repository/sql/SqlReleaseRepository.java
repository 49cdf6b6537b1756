/*
 * Stores each release or template as one row of id, folder, status and JSON content. Reads go
 * through SqlRepositoryAdapter, which resolves references, and then link the release's children.
 * create and update write the row and then rewrite the dependency rows from the same release, so
 * both reflect one state.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.db.sql.SqlBuilder;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.repository.sql.persistence.ConfigurationPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.DependencyPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;
import com.torrotro.xlrelease.repository.sql.persistence.TaskPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.TriggerPersistence;

/**
 * Releases and templates in SQL: one row each with the JSON form of the release, its phases and
 * tasks, and a row per gate dependency.
 */
public class SqlReleaseRepository implements ReleaseRepository {
    private ReleasePersistence releasePersistence;
    private TaskPersistence taskPersistence;
    private DependencyPersistence dependencyPersistence;
    private TeamRepository teamRepository;
    private ConfigurationPersistence configurationPersistence;
    private SqlRepositoryAdapter repositoryAdapter;
    private TriggerPersistence triggerPersistence;
    private SqlBuilder.Dialect dialect;

    public SqlReleaseRepository(ReleasePersistence releasePersistence, TaskPersistence taskPersistence,
                                DependencyPersistence dependencyPersistence, TeamRepository teamRepository,
                                ConfigurationPersistence configurationPersistence, SqlRepositoryAdapter repositoryAdapter,
                                TriggerPersistence triggerPersistence, SqlBuilder.Dialect dialect) {
        this.releasePersistence = releasePersistence;
        this.taskPersistence = taskPersistence;
        this.dependencyPersistence = dependencyPersistence;
        this.teamRepository = teamRepository;
        this.configurationPersistence = configurationPersistence;
        this.repositoryAdapter = repositoryAdapter;
        this.triggerPersistence = triggerPersistence;
        this.dialect = dialect;
    }

    @Override
    public Release findById(String releaseId) {
        // The adapter picks the release table for a release id and returns null when there is no
        // content.
        Release release = repositoryAdapter.read(releaseId);
        if (release == null) {
            throw new NotFoundException("Release [%s] not found", releaseId);
        }
        // This runs on every successful read, so every caller receives the release only after
        // linkChildren has been applied.
        release.linkChildren();
        return release;
    }

    @Override
    public boolean exists(String releaseId) {
        return releasePersistence.exists(releaseId);
    }

    @Override
    public boolean isTemplate(String releaseId) {
        // The stored status is compared by name, and a null status gives false rather than an
        // exception.
        return ReleaseStatus.TEMPLATE.name().equals(releasePersistence.findStatus(releaseId));
    }

    /**
     * Stores a new release in the given folder, or in the folder of its id when none is given.
     */
    public Release create(Release release, String folderId) {
        // With no folder given, the folder stored is Ids.getParentId of the release id.
        releasePersistence.insert(release.getId(), folderId != null ? folderId : Ids.getParentId(release.getId()),
                release.getStatus().name(), repositoryAdapter.serialize(release));
        // The dependency rows are rebuilt from the release right after its row is written.
        dependencyPersistence.replace(release);
        return release;
    }

    public void update(Release release) {
        // The folder is not passed, so only the status and the content are rewritten.
        releasePersistence.update(release.getId(), release.getStatus().name(), repositoryAdapter.serialize(release));
        dependencyPersistence.replace(release);
    }
}
