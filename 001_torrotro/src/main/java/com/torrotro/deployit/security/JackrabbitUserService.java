package com.torrotro.deployit.security;

import com.torrotro.deployit.jcr.JcrTemplate;

import java.util.List;

/**
 * The users of Jackrabbit's user manager.
 */
public class JackrabbitUserService implements UserService {

    private final JcrTemplate jcrTemplate;

    public JackrabbitUserService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    public List<String> listUsernames() {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public void modifyPassword(String username, String newPassword, String oldPassword) {
        throw new UnsupportedOperationException("issue [jcr]");
    }
}
