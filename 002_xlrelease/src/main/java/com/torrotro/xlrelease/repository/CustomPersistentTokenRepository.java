package com.torrotro.xlrelease.repository;

import org.springframework.stereotype.Repository;

/**
 * Persistent login tokens of users.
 */
@Repository
public class CustomPersistentTokenRepository {

    public void removeUserTokens(String username) {
        throw new UnsupportedOperationException("issue [config]");
    }
}
