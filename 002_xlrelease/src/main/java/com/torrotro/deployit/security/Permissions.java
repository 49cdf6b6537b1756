/*
 * Reads the current thread's authentication from the security context. It turns that into a user
 * name, or into the principal strings that role checks compare against.
 */
package com.torrotro.deployit.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The authentication of the current thread.
 */
public class Permissions {

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    public static String getAuthenticatedUserName() {
        Authentication authentication = getAuthentication();
        // Returns null when no one is authenticated on this thread, instead of failing.
        return authentication == null ? null : authentication.getName();
    }

    /**
     * The user name and the authorities of the authentication.
     */
    public static Collection<String> authenticationToPrincipals(Authentication authentication) {
        // The authentication must not be null. Its name comes first, then each authority in the
        // order the authentication gives them, with duplicates kept.
        List<String> principals = new ArrayList<>();
        principals.add(authentication.getName());
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            principals.add(authority.getAuthority());
        }
        return principals;
    }
}
