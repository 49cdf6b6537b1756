package com.torrotro.deployit.jcr;

import javax.jcr.Credentials;
import javax.jcr.Repository;

/**
 * Runs callbacks in a session of the repository, logged in with the given credentials.
 */
public class JcrTemplate {

    private final Repository repository;
    private final Credentials credentials;

    public JcrTemplate(Repository repository, Credentials credentials) {
        this.repository = repository;
        this.credentials = credentials;
    }

    public <T> T execute(JcrCallback<T> callback) {
        throw new UnsupportedOperationException("issue [jcr]");
    }
}
