/*
 * Reads a JCR node into a configuration item through NodeReader, with a fixed set of extra
 * arguments.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class NodeReaderBridge {

    public static <T extends ConfigurationItem> T read(Session session, Node node) throws RepositoryException {
        // Passes Integer.MAX_VALUE, null and the shared PasswordEncrypter instance; the cast is
        // unchecked, so the caller's chosen T must match what NodeReader builds.
        return (T) NodeReader.read(session, node, Integer.MAX_VALUE, null, PasswordEncrypter.getInstance());
    }
}
