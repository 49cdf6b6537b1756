/*
 * Keeps, in memory, the latest time each username was active; each call replaces the earlier time.
 */
package com.torrotro.xlrelease.service;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Records when a user was last active.
 */
@Service
public class UserLastActiveActorService {

    /**
     * ConcurrentHashMap lets many request threads update it at once, but it rejects a null
     * username.
     */
    private final Map<String, Date> lastActive = new ConcurrentHashMap<>();

    public void updateLastActive(String username) {
        lastActive.put(username, new Date());
    }
}
