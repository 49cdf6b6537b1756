package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.xlplatform.repository.sql.SqlRepositoryMetadataService;
import com.torrotro.xlplatform.security.sql.SqlUserService;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Initializes the repository at first start, the admin user included: a repository without an id
 * gets one, and the admin user is created with the password of the server configuration when it
 * does not exist.
 */
@Component
public class RepositoryInitializer {
    private static final Logger logger = LoggerFactory.getLogger(RepositoryInitializer.class);

    private final ServerConfiguration serverConfiguration;
    private final SqlUserService userService;
    private final SqlRepositoryMetadataService metadataService;

    @Autowired
    public RepositoryInitializer(ServerConfiguration serverConfiguration, SqlUserService userService, SqlRepositoryMetadataService metadataService) {
        this.serverConfiguration = serverConfiguration;
        this.userService = userService;
        this.metadataService = metadataService;
    }

    public void initializeComponents() {
        if (!metadataService.queryRepositoryId().isPresent()) {
            metadataService.saveRepositoryId(UUID.randomUUID().toString());
        }
        try {
            userService.read(PermissionEnforcer.ADMIN_USERNAME);
        } catch (NotFoundException e) {
            logger.info("Creating the admin user");
            userService.create(PermissionEnforcer.ADMIN_USERNAME, serverConfiguration.getAdminPassword());
        }
    }
}
