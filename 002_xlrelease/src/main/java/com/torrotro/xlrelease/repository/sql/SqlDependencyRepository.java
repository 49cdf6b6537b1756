package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.DependencyRepository;
import com.torrotro.xlrelease.repository.sql.persistence.DependencyPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;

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

    @Override
    public void update(Release release, Dependency dependency) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
