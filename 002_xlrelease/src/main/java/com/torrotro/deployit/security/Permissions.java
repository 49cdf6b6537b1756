package com.torrotro.deployit.security;

import java.util.Collection;

import org.springframework.security.core.Authentication;

/**
 * The authentication of the current thread.
 */
public class Permissions {

    public static Authentication getAuthentication() {
        throw new UnsupportedOperationException("issue [server]");
    }

    public static String getAuthenticatedUserName() {
        throw new UnsupportedOperationException("issue [server]");
    }

    /**
     * The user name and the authorities of the authentication.
     */
    public static Collection<String> authenticationToPrincipals(Authentication authentication) {
        throw new UnsupportedOperationException("issue [server]");
    }
}
