package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.db.sql.SqlBuilder;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.repository.sql.persistence.ConfigurationPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.DependencyPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;
import com.torrotro.xlrelease.repository.sql.persistence.TaskPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.TriggerPersistence;

/**
 * Releases and templates in SQL, each one row with its JSON content.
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
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public boolean exists(String releaseId) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public boolean isTemplate(String releaseId) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    /**
     * Stores a new release and gives it back as stored. A null folder id means the folder of the
     * release's id.
     */
    public Release create(Release release, String folderId) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
