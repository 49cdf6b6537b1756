package com.torrotro.xlrelease.repository;

import org.springframework.security.web.authentication.rememberme.InMemoryTokenRepositoryImpl;
import org.springframework.stereotype.Repository;

/**
 * Persistent login tokens of users.
 */
@Repository
public class CustomPersistentTokenRepository extends InMemoryTokenRepositoryImpl {
}
