package com.torrotro.xlrelease.repository.spi;

import com.torrotro.deployit.repository.QueryTemplate;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xlrelease.repository.query.JcrPredicate;
import com.torrotro.xlrelease.repository.query.JcrQueryBuilder;

/**
 * Queries on the JCR repository that the id services need.
 */
public class JcrRepositoryQueries {
    private RepositoryService repositoryService;

    public JcrRepositoryQueries(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Whether an item anywhere in the repository has this name, the last element of its id.
     */
    public boolean existsWithName(String name) {
        QueryTemplate query = JcrQueryBuilder.select("*").from("ci").where(JcrPredicate.hasName("ci", name)).build();
        query.setResultsPerPage(1);
        return !repositoryService.listEntities(query).isEmpty();
    }
}
