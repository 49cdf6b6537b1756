package com.torrotro.xlrelease.service;

import org.springframework.stereotype.Component;

@Component
public class Users {

    /**
     * Whether the user is one of the server's own users, whose password the server keeps.
     */
    public boolean userExistsInRepository(String username) {
        throw new UnsupportedOperationException("issue [config]");
    }
}
