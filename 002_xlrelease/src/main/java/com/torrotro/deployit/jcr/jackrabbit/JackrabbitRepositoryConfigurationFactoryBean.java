package com.torrotro.deployit.jcr.jackrabbit;

import com.torrotro.deployit.XlpJcrRepositoryConfig;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.springframework.beans.factory.FactoryBean;

/**
 * The Jackrabbit configuration of the repository that the settings describe.
 */
public class JackrabbitRepositoryConfigurationFactoryBean implements FactoryBean<RepositoryConfig> {

    private final XlpJcrRepositoryConfig repositoryConfig;
    private final boolean clustered;

    public JackrabbitRepositoryConfigurationFactoryBean(XlpJcrRepositoryConfig repositoryConfig, boolean clustered) {
        this.repositoryConfig = repositoryConfig;
        this.clustered = clustered;
    }

    @Override
    public RepositoryConfig getObject() {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public Class<?> getObjectType() {
        return RepositoryConfig.class;
    }
}
