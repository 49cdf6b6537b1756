package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public interface RepositoryService {

    <T extends ConfigurationItem> void create(T... entities);

    <T extends ConfigurationItem> void createCollection(List<T> entities);

    boolean exists(String id);

    <T extends ConfigurationItem> T read(String id);

    <T extends ConfigurationItem> T read(String id, boolean useCache);

    /**
     * Reads an item with its children down to the given depth; the files of the items go to the
     * work dir.
     */
    <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean useCache);

    void delete(String... ids);

    List<ConfigurationItemId> list(SearchParameters parameters);

    <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters);

    <T extends ConfigurationItem> List<T> listEntities(QueryTemplate query);

    void execute(ChangeSet changeSet);
}
