package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public interface RepositoryService {

    <T extends ConfigurationItem> void create(T... entities);

    <T extends ConfigurationItem> void createCollection(List<T> entities);

    boolean exists(String id);

    void delete(String... ids);

    <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters);

    void execute(ChangeSet changeSet);
}
