package com.torrotro.deployit.repository;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseService;

import java.util.List;

/**
 * The repository in Jackrabbit: a configuration item is the node at its id's path.
 */
public class JcrRepositoryService implements RepositoryService {

    private final JcrTemplate jcrTemplate;
    private final PasswordEncrypter passwordEncrypter;
    private final LicenseService licenseService;
    private boolean reuseNodeReaderContext = true;

    public JcrRepositoryService(JcrTemplate jcrTemplate, PasswordEncrypter passwordEncrypter, LicenseService licenseService) {
        this.jcrTemplate = jcrTemplate;
        this.passwordEncrypter = passwordEncrypter;
        this.licenseService = licenseService;
    }

    /**
     * Whether reads share what earlier reads loaded.
     */
    public void setReuseNodeReaderContext(boolean reuseNodeReaderContext) {
        this.reuseNodeReaderContext = reuseNodeReaderContext;
    }

    @Override
    public <T extends ConfigurationItem> void create(T... entities) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public <T extends ConfigurationItem> void createCollection(List<T> entities) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public boolean exists(String id) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, boolean useCache) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean useCache) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public void delete(String... ids) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public List<ConfigurationItemId> list(SearchParameters parameters) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(QueryTemplate query) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public void execute(ChangeSet changeSet) {
        throw new UnsupportedOperationException("issue [jcr]");
    }
}
