package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xlrelease.db.ArchivedReleases;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.spi.JcrRepositoryQueries;

/**
 * Ids unique in the JCR repository and in the archive, named as SqlCiIdService names them. A
 * release's name is unique in the whole repository, since its activity logs are kept by name.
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
        boolean isRelease = type.instanceOf(Type.valueOf(Release.class));
        String id;
        do {
            id = new SqlCiIdService().getUniqueId(type, parentId);
        } while (repositoryService.exists(id) || isRelease && (archivedReleases.exists(id) || repositoryQueries.existsWithName(Ids.getName(id))));
        return id;
    }
}
