package com.torrotro.xlrelease.user;

/**
 * Who does an action: the logged-in user, or the server itself.
 */
public class User {
    public static final User AUTHENTICATED_USER = new User();
    public static final User SYSTEM = new User();
    public static final User LOG_OUTPUT = new User();

    public String getName() {
        throw new UnsupportedOperationException("issue [server]");
    }
}
