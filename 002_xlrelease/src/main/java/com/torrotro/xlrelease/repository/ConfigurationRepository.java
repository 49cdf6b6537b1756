/*
 * Contract for storing configurations by id and for finding them by type, title and folder;
 * SqlConfigurationRepository implements it.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Configuration;

import java.util.List;

public interface ConfigurationRepository {

    boolean exists(String id);

    Configuration read(String id);

    List<Configuration> findAllByTypeAndTitle(Type type, String title, String folderId, boolean folderOnly);

    void create(Configuration configuration);

    void update(Configuration configuration);

    void delete(String id);
}
