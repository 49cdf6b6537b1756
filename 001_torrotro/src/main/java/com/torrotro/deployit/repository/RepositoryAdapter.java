/*
 * Exposes the repository service as the plugin-facing Repository: each read goes to the service
 * with no depth limit, the cache on and the work dir fixed at construction.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.service.validation.Validator;

/**
 * The repository service seen as a Repository, reading into the given work dir.
 */
public class RepositoryAdapter implements Repository {

    private final RepositoryService repositoryService;
    private final Validator validator;
    private final WorkDir workDir;

    public RepositoryAdapter(RepositoryService repositoryService, Validator validator, WorkDir workDir) {
        this.repositoryService = repositoryService;
        this.validator = validator;
        this.workDir = workDir;
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        // Integer.MAX_VALUE as depth makes the read take in every descendant of the item.
        return repositoryService.read(id, Integer.MAX_VALUE, workDir, true);
    }
}
