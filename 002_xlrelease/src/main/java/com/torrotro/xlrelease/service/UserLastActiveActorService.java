package com.torrotro.xlrelease.service;

import org.springframework.stereotype.Service;

/**
 * Records when a user was last active.
 */
@Service
public class UserLastActiveActorService {

    public void updateLastActive(String username) {
        throw new UnsupportedOperationException("issue [scripts]");
    }
}
