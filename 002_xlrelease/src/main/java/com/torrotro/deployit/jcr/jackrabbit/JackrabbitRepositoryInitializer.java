package com.torrotro.deployit.jcr.jackrabbit;

import com.torrotro.deployit.XlpJcrRepositoryConfig;

import javax.jcr.Repository;

/**
 * Prepares a new repository for the platform: its node types, admin user and root nodes.
 */
public class JackrabbitRepositoryInitializer {

    private final XlpJcrRepositoryConfig repositoryConfig;

    public JackrabbitRepositoryInitializer(XlpJcrRepositoryConfig repositoryConfig) {
        this.repositoryConfig = repositoryConfig;
    }

    public void init(Repository repository) {
        throw new UnsupportedOperationException("issue [jcr]");
    }
}
