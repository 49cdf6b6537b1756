package com.torrotro.xlrelease.service;

import org.springframework.stereotype.Component;

@Component
public class UserInfoResolver {

    /**
     * The full name of the user's profile, or the username when the profile has none.
     */
    public String getFullNameOrUsernameOf(String username) {
        throw new UnsupportedOperationException("issue [files]");
    }
}
