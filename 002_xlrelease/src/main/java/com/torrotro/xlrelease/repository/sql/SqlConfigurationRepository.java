package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.sql.persistence.ConfigurationPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.TaskPersistence;

import java.util.List;

public class SqlConfigurationRepository implements ConfigurationRepository {
    private ConfigurationPersistence configurationPersistence;
    private TaskPersistence taskPersistence;
    private SqlRepositoryAdapter repositoryAdapter;

    public SqlConfigurationRepository(ConfigurationPersistence configurationPersistence, TaskPersistence taskPersistence,
                                      SqlRepositoryAdapter repositoryAdapter) {
        this.configurationPersistence = configurationPersistence;
        this.taskPersistence = taskPersistence;
        this.repositoryAdapter = repositoryAdapter;
    }

    @Override
    public boolean exists(String id) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public Configuration read(String id) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public List<Configuration> findAllByTypeAndTitle(Type type, String title, String folderId, boolean folderOnly) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public void create(Configuration configuration) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public void update(Configuration configuration) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public void delete(String id) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    /**
     * Stores any configuration CI (shared configuration, settings, task access, global variable)
     * under its id.
     */
    public void createOrUpdate(BaseConfiguration configuration) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
