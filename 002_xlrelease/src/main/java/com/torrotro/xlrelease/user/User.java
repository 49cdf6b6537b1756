package com.torrotro.xlrelease.user;

import com.torrotro.deployit.security.Permissions;

/**
 * Who does an action: the logged-in user, or the server itself.
 */
public class User {
    public static final User AUTHENTICATED_USER = new User(null);
    public static final User SYSTEM = new User("SYSTEM");
    public static final User LOG_OUTPUT = new User(null);

    private final String name;

    private User(String name) {
        this.name = name;
    }

    /**
     * The name of the user of the current thread, for the logged-in user and script output.
     */
    public String getName() {
        return name != null ? name : Permissions.getAuthenticatedUserName();
    }
}
