package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.DependencyRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.sql.persistence.DependencyPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;

import java.util.stream.Stream;

/**
 * Gate dependencies in SQL: the dependency in its release's JSON form and its row.
 */
public class SqlDependencyRepository implements DependencyRepository {
    private ReleasePersistence releasePersistence;
    private DependencyPersistence dependencyPersistence;
    private SqlRepositoryAdapter repositoryAdapter;

    public SqlDependencyRepository(ReleasePersistence releasePersistence, DependencyPersistence dependencyPersistence,
                                   SqlRepositoryAdapter repositoryAdapter) {
        this.releasePersistence = releasePersistence;
        this.dependencyPersistence = dependencyPersistence;
        this.repositoryAdapter = repositoryAdapter;
    }

    /**
     * Points the release's dependency that has the given dependency's id at the given
     * dependency's target as it is stored in SQL (a release, or a phase or task of one), or at its
     * target id while that is not stored, and stores the release.
     */
    @Override
    public void update(Release release, Dependency dependency) {
        Dependency stored = release.getAllGates().stream().flatMap(gate -> gate.getDependencies().stream())
                .filter(candidate -> candidate.getId().equals(dependency.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Dependency [%s] not found in release [%s]", dependency.getId(), release.getId()));
        String targetId = dependency.getTargetId();
        PlanItem target = null;
        if (targetId != null && targetId.contains(Ids.SEPARATOR + "Release")) {
            Release targetRelease = repositoryAdapter.read(Ids.releaseIdFrom(targetId), false);
            target = targetRelease == null ? null : Stream.concat(Stream.of(targetRelease),
                            Stream.concat(targetRelease.getPhases().stream(), targetRelease.getAllTasks().stream()))
                    .filter(planItem -> targetId.equals(planItem.getId())).findFirst().orElse(null);
        }
        stored.setTarget(target);
        stored.setTargetId(target == null ? targetId : null);
        releasePersistence.update(release.getId(), release.getStatus().name(), repositoryAdapter.serialize(release));
        dependencyPersistence.replace(release);
    }
}
