/*
 * Service layer over ConfigurationRepository for Configuration objects: existence checks, lookup,
 * listing, search by type and title (optionally limited to a folder), and create, update and
 * delete. New ids come from CiIdService. Before create and update, CiHelper fixes up internal
 * references. Searches by type reject types that do not derive from Configuration, and descriptor
 * listing leaves out virtual types.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SharedConfigurationService {

    private CiIdService ciIdService;

    private ConfigurationRepository configurationRepository;

    @Autowired
    public SharedConfigurationService(CiIdService ciIdService,
                                      ConfigurationRepository configurationRepository) {
        this.ciIdService = ciIdService;
        this.configurationRepository = configurationRepository;
    }

    @Timed
    public boolean exists(String configurationInstanceId) {
        return configurationRepository.exists(configurationInstanceId);
    }

    @Timed
    public Configuration findById(String configurationInstanceId) {
        return configurationRepository.read(configurationInstanceId);
    }

    @Timed
    public List<Configuration> findAll() {
        // Searches by the base Configuration type with no title or folder filter, so it needs no
        // type check.
        return configurationRepository.findAllByTypeAndTitle(Type.valueOf(Configuration.class), null, null, false);
    }

    @Timed
    public List<Configuration> searchByTypeAndTitle(Type configurationType, String title) {
        checkIsConfigurationType(configurationType);
        // Same as the four-argument search with no folder and folderOnly false.
        return configurationRepository.findAllByTypeAndTitle(configurationType, title, null, false);
    }

    @Timed
    public List<Configuration> searchByTypeAndTitle(Type configurationType, String title, String folderId, boolean folderOnly) {
        checkIsConfigurationType(configurationType);
        return configurationRepository.findAllByTypeAndTitle(configurationType, title, folderId, folderOnly);
    }

    @Timed
    public List<Descriptor> findAllConfigurationDescriptors() {
        Type configurationType = Type.valueOf(Configuration.class);
        Collection<Type> allTypes = DescriptorRegistry.getSubtypes(configurationType);

        // Virtual descriptors are dropped, so only the descriptors of non-virtual Configuration
        // subtypes are returned.
        return allTypes.stream()
                .filter(type -> !type.getDescriptor().isVirtual())
                .map(Type::getDescriptor)
                .collect(Collectors.toList());
    }

    @Timed
    public Configuration update(String configurationInstanceId, Configuration configuration) {
        // The id argument replaces any id in the body. The same object is then returned, not one
        // read back from the repository.
        configuration.setId(configurationInstanceId);
        CiHelper.fixUpInternalReferences(configuration);
        configurationRepository.update(configuration);
        return configuration;
    }

    @Timed
    public Configuration create(Configuration configuration) {
        // Always assigns a fresh id under the custom configuration root, replacing any id the
        // caller set.
        String id = getUniqueId(Ids.CUSTOM_CONFIGURATION_ROOT);
        configuration.setId(id);
        CiHelper.fixUpInternalReferences(configuration);
        configurationRepository.create(configuration);
        return configuration;
    }

    @Timed
    public void delete(String configurationInstanceId) {
        configurationRepository.delete(configurationInstanceId);
    }

    private String getUniqueId(String parentId) {
        return ciIdService.getUniqueId(Type.valueOf(Configuration.class), parentId);
    }

    /**
     * Keeps an existing id. Only an id that Ids.isNullId accepts is replaced, by a new id
     * generated under containerId rather than the custom root.
     */
    public void generateIdIfNecessary(String containerId, Configuration configuration) {
        if (Ids.isNullId(configuration.getId())) {
            configuration.setId(ciIdService.getUniqueId(Type.valueOf(Configuration.class), containerId));
        }
    }

    protected void checkIsConfigurationType(Type configurationType) {
        // instanceOf accepts Configuration itself and its subtypes. Any other type raises
        // IllegalArgumentException naming that type.
        boolean typeIsConfiguration = configurationType.instanceOf(Type.valueOf(Configuration.class));
        if (!typeIsConfiguration) {
            throw new IllegalArgumentException(String.format("Type '%s' is not a Configuration type", configurationType));
        }
    }

}
