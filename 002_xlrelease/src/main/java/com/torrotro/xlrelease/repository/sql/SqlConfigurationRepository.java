/*
 * Stores configurations as rows holding type, title, folder id and JSON content, and rebuilds them
 * from the content through SqlRepositoryAdapter. findAllByTypeAndTitle fetches the rows for a type
 * and its subtypes, then filters them by title and folder in memory. createOrUpdate accepts any
 * BaseConfiguration and fills title and folder only when the item has those properties.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.sql.persistence.ConfigurationPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.TaskPersistence;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Configurations in SQL, with their type, title and folder.
 */
public class SqlConfigurationRepository implements ConfigurationRepository {
    private ConfigurationPersistence configurationPersistence;
    private TaskPersistence taskPersistence;
    private SqlRepositoryAdapter repositoryAdapter;

    public SqlConfigurationRepository(ConfigurationPersistence configurationPersistence, TaskPersistence taskPersistence,
                                      SqlRepositoryAdapter repositoryAdapter) {
        this.configurationPersistence = configurationPersistence;
        this.taskPersistence = taskPersistence;
        this.repositoryAdapter = repositoryAdapter;
    }

    @Override
    public boolean exists(String id) {
        return configurationPersistence.exists(id);
    }

    @Override
    public Configuration read(String id) {
        // deserialize returns null for null content, so a missing row becomes a NotFoundException.
        Configuration configuration = repositoryAdapter.deserialize(configurationPersistence.findContent(id));
        if (configuration == null) {
            throw new NotFoundException("Configuration [%s] not found", id);
        }
        return configuration;
    }

    /**
     * The configurations of the type or its subtypes whose title contains the given one (any
     * title when null): all of them without a folder; with a folder, those of that folder only, or
     * also those of its parent folders and the global ones.
     */
    @Override
    public List<Configuration> findAllByTypeAndTitle(Type type, String title, String folderId, boolean folderOnly) {
        // The list is copied because List.of is immutable and the subtype strings are appended to
        // it.
        List<String> types = new ArrayList<>(List.of(type.toString()));
        DescriptorRegistry.getSubtypes(type).forEach(subtype -> types.add(subtype.toString()));
        // The title match is a case-insensitive substring test: "jen" matches "Jenkins Server".
        // Rows with a null TITLE are dropped whenever a title is given.
        return configurationPersistence.findByTypes(types).stream()
                .filter(row -> title == null || row.get("TITLE") != null && ((String) row.get("TITLE")).toLowerCase().contains(title.toLowerCase()))
                .filter(row -> folderId == null || inFolder((String) row.get("FOLDER_ID"), folderId, folderOnly))
                .map(row -> repositoryAdapter.<Configuration>deserialize((String) row.get("CONTENT")))
                .collect(Collectors.toList());
    }

    private static boolean inFolder(String configurationFolderId, String folderId, boolean folderOnly) {
        // With folderOnly, only an exact folder match counts. Otherwise a row with no folder
        // counts as global, and so does a row whose folder id is a prefix of folderId: a row in
        // "F1" matches folderId "F1/F2".
        return folderOnly ? folderId.equals(configurationFolderId) : configurationFolderId == null || folderId.startsWith(configurationFolderId);
    }

    @Override
    public void create(Configuration configuration) {
        // The row columns come from the configuration's own getters, so they stay in step with its
        // serialized content.
        configurationPersistence.insert(configuration.getId(), configuration.getType().toString(), configuration.getTitle(),
                configuration.getFolderId(), repositoryAdapter.serialize(configuration));
    }

    @Override
    public void update(Configuration configuration) {
        configurationPersistence.update(configuration.getId(), configuration.getType().toString(), configuration.getTitle(),
                configuration.getFolderId(), repositoryAdapter.serialize(configuration));
    }

    @Override
    public void delete(String id) {
        configurationPersistence.delete(id);
    }

    /**
     * Stores any configuration item (settings, task access, a global variable, ...), replacing the
     * one stored with the same id.
     */
    public void createOrUpdate(BaseConfiguration configuration) {
        // Items without these properties are stored with a null title and folder. Such rows never
        // pass a title filter and count as global in a folder filter that is not folderOnly.
        String title = configuration.hasProperty("title") ? configuration.getProperty("title") : null;
        String folderId = configuration.hasProperty("folderId") ? configuration.getProperty("folderId") : null;
        String content = repositoryAdapter.serialize(configuration);
        // Insert or update is chosen by checking for the row first.
        if (exists(configuration.getId())) {
            configurationPersistence.update(configuration.getId(), configuration.getType().toString(), title, folderId, content);
        } else {
            configurationPersistence.insert(configuration.getId(), configuration.getType().toString(), title, folderId, content);
        }
    }
}
