package com.torrotro.deployit.jcr.jackrabbit;

import com.torrotro.deployit.XlpJcrRepositoryConfig;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.springframework.beans.factory.FactoryBean;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The Jackrabbit configuration of the repository that the settings describe: the repository.xml of
 * the repository folder, where a new folder gets the default one (file system storage, no
 * cluster). A clustered repository needs a repository.xml of its own, with its Cluster element.
 */
public class JackrabbitRepositoryConfigurationFactoryBean implements FactoryBean<RepositoryConfig> {

    private final XlpJcrRepositoryConfig repositoryConfig;
    private final boolean clustered;

    public JackrabbitRepositoryConfigurationFactoryBean(XlpJcrRepositoryConfig repositoryConfig, boolean clustered) {
        this.repositoryConfig = repositoryConfig;
        this.clustered = clustered;
    }

    @Override
    public RepositoryConfig getObject() throws Exception {
        File home = repositoryConfig.getHome();
        File xml = new File(home, "repository.xml");
        if (!xml.exists()) {
            if (clustered) {
                throw new IllegalStateException("A clustered repository needs its configuration in " + xml);
            }
            Files.createDirectories(home.toPath());
            try (InputStream defaultXml = getClass().getResourceAsStream("repository.xml")) {
                Files.copy(defaultXml, xml.toPath());
            }
        }
        return RepositoryConfig.create(xml, home);
    }

    @Override
    public Class<?> getObjectType() {
        return RepositoryConfig.class;
    }
}
