package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Reads a configuration item, and its children down to the given depth, from its JCR node.
 */
public class NodeReader {

    public static ConfigurationItem read(Session session, Node node, int depth, WorkDir workDir, PasswordEncrypter passwordEncrypter) throws RepositoryException {
        throw new UnsupportedOperationException("issue [jcr]");
    }
}
