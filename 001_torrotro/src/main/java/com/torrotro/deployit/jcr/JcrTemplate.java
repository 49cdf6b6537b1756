package com.torrotro.deployit.jcr;

import com.torrotro.deployit.exception.NotFoundException;

import javax.jcr.Credentials;
import javax.jcr.PathNotFoundException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Runs callbacks in a session of the repository, logged in with the given credentials. What a
 * callback changes is saved when it returns, and dropped when it throws.
 */
public class JcrTemplate {

    private final Repository repository;
    private final Credentials credentials;

    public JcrTemplate(Repository repository, Credentials credentials) {
        this.repository = repository;
        this.credentials = credentials;
    }

    public <T> T execute(JcrCallback<T> callback) {
        Session session = null;
        try {
            session = repository.login(credentials);
            T result = callback.doInJcr(session);
            session.save();
            return result;
        } catch (PathNotFoundException e) {
            throw new NotFoundException("Repository item not found: " + e.getMessage(), e);
        } catch (RepositoryException e) {
            throw new IllegalStateException("Repository operation failed: " + e.getMessage(), e);
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }
}
