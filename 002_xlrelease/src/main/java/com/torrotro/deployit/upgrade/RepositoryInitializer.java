package com.torrotro.deployit.upgrade;

import org.springframework.stereotype.Component;

/**
 * Initializes the repository at first start, the admin user included.
 */
@Component
public class RepositoryInitializer {

    public void initializeComponents() {
        throw new UnsupportedOperationException("issue [server]");
    }
}
