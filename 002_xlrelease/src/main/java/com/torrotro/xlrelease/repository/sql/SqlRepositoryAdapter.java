package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.repository.RepositoryAdapter;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ResolvingRepository;
import com.torrotro.xlrelease.repository.sql.persistence.ConfigurationPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.DependencyPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;
import com.torrotro.xlrelease.serialization.XlrPasswordEncryptingCiConverter;
import com.torrotro.xlrelease.service.NonDecryptingPasswordEncrypter;

/**
 * Reads and writes CIs as the JSON content of their SQL rows, for the SQL repositories. Passwords
 * are written encrypted and read as they are stored; the CIs that a row refers to are read from
 * the releases and configurations.
 */
public class SqlRepositoryAdapter extends RepositoryAdapter implements Repository, ResolvingRepository {
    private ReleasePersistence releasePersistence;
    private DependencyPersistence dependencyPersistence;
    private ConfigurationPersistence configurationPersistence;
    private Validator validator;
    private NonDecryptingPasswordEncrypter passwordEncrypter;

    public SqlRepositoryAdapter(ReleasePersistence releasePersistence, DependencyPersistence dependencyPersistence,
                                ConfigurationPersistence configurationPersistence, Validator validator,
                                NonDecryptingPasswordEncrypter passwordEncrypter) {
        super(null, validator, null);
        this.releasePersistence = releasePersistence;
        this.dependencyPersistence = dependencyPersistence;
        this.configurationPersistence = configurationPersistence;
        this.validator = validator;
        this.passwordEncrypter = passwordEncrypter;
    }

    public String serialize(ConfigurationItem ci) {
        return new PasswordEncryptingCiConverter().toJson(ci);
    }

    /**
     * The CI of the JSON form with its references resolved; null for no content.
     */
    public <T extends ConfigurationItem> T deserialize(String content) {
        return deserialize(content, true);
    }

    private <T extends ConfigurationItem> T deserialize(String content, boolean resolveReferences) {
        if (content == null) {
            return null;
        }
        XlrPasswordEncryptingCiConverter converter = new XlrPasswordEncryptingCiConverter(passwordEncrypter);
        T ci = converter.fromJson(content);
        if (resolveReferences) {
            converter.resolveReferences(this);
        }
        return ci;
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        return Ids.isReleaseId(id) ? deserialize(releasePersistence.findContent(id)) : deserialize(configurationPersistence.findContent(id));
    }

    /**
     * A release without the references of its own resolved, so that releases that refer to each
     * other can be read.
     */
    @Override
    public <T extends ConfigurationItem> T read(String id, boolean resolveReferences) {
        return deserialize(releasePersistence.findContent(id), resolveReferences);
    }
}
