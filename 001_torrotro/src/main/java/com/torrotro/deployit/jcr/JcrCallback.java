/*
 * Work run against a JCR session that JcrTemplate supplies and saves afterward.
 */
package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface JcrCallback<T> {

    T doInJcr(Session session) throws RepositoryException;
}
