package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xlrelease.repository.sql.persistence.ConfigurationPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.DependencyPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;
import com.torrotro.xlrelease.service.NonDecryptingPasswordEncrypter;

/**
 * Reads and writes CIs as the JSON content of their SQL rows, for the SQL repositories.
 */
public class SqlRepositoryAdapter {
    private ReleasePersistence releasePersistence;
    private DependencyPersistence dependencyPersistence;
    private ConfigurationPersistence configurationPersistence;
    private Validator validator;
    private NonDecryptingPasswordEncrypter passwordEncrypter;

    public SqlRepositoryAdapter(ReleasePersistence releasePersistence, DependencyPersistence dependencyPersistence,
                                ConfigurationPersistence configurationPersistence, Validator validator,
                                NonDecryptingPasswordEncrypter passwordEncrypter) {
        this.releasePersistence = releasePersistence;
        this.dependencyPersistence = dependencyPersistence;
        this.configurationPersistence = configurationPersistence;
        this.validator = validator;
        this.passwordEncrypter = passwordEncrypter;
    }
}
