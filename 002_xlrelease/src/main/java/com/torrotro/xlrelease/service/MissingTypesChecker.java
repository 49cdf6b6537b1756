/*
 * Deletes stored configurations whose type the DescriptorRegistry does not know, and logs a
 * warning for each one. cleanup reads the id and type of every stored configuration from
 * ConfigurationPersistence, then deletes the unknown ones by id, one row at a time.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.repository.sql.persistence.ConfigurationPersistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Deals at start with stored items whose type is no longer defined: configurations of a type that
 * no synthetic.xml defines any more are removed.
 */
@Component
public class MissingTypesChecker {
    private static final Logger logger = LoggerFactory.getLogger(MissingTypesChecker.class);

    private final ConfigurationPersistence configurationPersistence;

    @Autowired
    public MissingTypesChecker(ConfigurationPersistence configurationPersistence) {
        this.configurationPersistence = configurationPersistence;
    }

    public void cleanup() {
        // Rows are maps keyed by the column names TYPE and ID. The whole list is returned before
        // the stream starts, so the deletes do not disturb the scan.
        configurationPersistence.findIdsAndTypes().stream()
                .filter(row -> !DescriptorRegistry.exists(Type.valueOf((String) row.get("TYPE"))))
                .forEach(row -> {
                    logger.warn("Removing configuration [{}]: its type [{}] is not defined", row.get("ID"), row.get("TYPE"));
                    // Each delete is a separate call, so a failure on one row stops the ones after
                    // it, and the rows already deleted stay deleted.
                    configurationPersistence.delete((String) row.get("ID"));
                });
    }
}
