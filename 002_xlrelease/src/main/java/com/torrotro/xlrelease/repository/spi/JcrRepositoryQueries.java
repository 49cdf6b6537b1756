package com.torrotro.xlrelease.repository.spi;

import com.torrotro.deployit.repository.RepositoryService;

/**
 * Queries on the JCR repository that the id services need.
 */
public class JcrRepositoryQueries {
    private RepositoryService repositoryService;

    public JcrRepositoryQueries(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }
}
