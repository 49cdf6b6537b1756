package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xlrelease.db.ArchivedReleases;
import com.torrotro.xlrelease.repository.spi.JcrRepositoryQueries;

/**
 * Ids unique in the JCR repository and in the archive.
 */
public class JcrCiIdService implements CiIdService {
    private RepositoryService repositoryService;
    private ArchivedReleases archivedReleases;
    private JcrRepositoryQueries repositoryQueries;

    public JcrCiIdService(RepositoryService repositoryService, ArchivedReleases archivedReleases, JcrRepositoryQueries repositoryQueries) {
        this.repositoryService = repositoryService;
        this.archivedReleases = archivedReleases;
        this.repositoryQueries = repositoryQueries;
    }

    @Override
    public String getUniqueId(Type type, String parentId) {
        throw new UnsupportedOperationException("issue [jcr]");
    }
}
