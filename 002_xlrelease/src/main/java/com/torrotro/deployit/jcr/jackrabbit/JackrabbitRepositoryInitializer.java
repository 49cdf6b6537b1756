/*
 * Prepares a repository in one admin session callback. It registers the namespace when its prefix
 * is absent. It registers the configuration-item node type, an orderable subtype of
 * nt:unstructured, when it is missing. It writes each root directory that has no node yet. Every
 * step checks before it writes, so running init again on a prepared repository writes nothing.
 */
package com.torrotro.deployit.jcr.jackrabbit;

import com.torrotro.deployit.XlpJcrRepositoryConfig;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.NodeWriter;
import com.torrotro.deployit.repository.core.Directory;

import javax.jcr.NamespaceRegistry;
import javax.jcr.Repository;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.NodeTypeTemplate;
import java.util.Arrays;

import static com.torrotro.deployit.repository.NodeReader.NODE_TYPE;

/**
 * Prepares a repository for the platform: the "deployit" namespace, the node type of configuration
 * items and the root directories that the items' ids start with. Jackrabbit creates the admin user
 * itself. A repository that has them is left as it is.
 */
public class JackrabbitRepositoryInitializer {

    private static final String NAMESPACE_URI = "http://www.torrotro.com/deployit/1.0";
    /**
     * Listed parent before child, so "Configuration" already exists when "Configuration/Custom"
     * and its siblings are written.
     */
    private static final String[] ROOTS = {"Applications", "Configuration", "Configuration/Custom", "Configuration/Calendar",
            "Configuration/Users", "Configuration/variables", "Configuration/settings", "Configuration/reports", "Configuration/mail"};

    private final XlpJcrRepositoryConfig repositoryConfig;

    public JackrabbitRepositoryInitializer(XlpJcrRepositoryConfig repositoryConfig) {
        this.repositoryConfig = repositoryConfig;
    }

    public void init(Repository repository) {
        // The callback runs inside a session opened with the admin credentials. Its result is not
        // used, so it returns null.
        new JcrTemplate(repository, XlpJcrRepositoryConfig.jcrAdminCredentials().creds()).execute(session -> {
            NamespaceRegistry namespaces = session.getWorkspace().getNamespaceRegistry();
            // Only the prefix is checked. A repository that already has the "deployit" prefix is
            // left alone.
            if (!Arrays.asList(namespaces.getPrefixes()).contains("deployit")) {
                namespaces.registerNamespace("deployit", NAMESPACE_URI);
            }
            NodeTypeManager nodeTypes = session.getWorkspace().getNodeTypeManager();
            if (!nodeTypes.hasNodeType(NODE_TYPE)) {
                NodeTypeTemplate nodeType = nodeTypes.createNodeTypeTemplate();
                nodeType.setName(NODE_TYPE);
                nodeType.setDeclaredSuperTypeNames(new String[]{"nt:unstructured"});
                nodeType.setOrderableChildNodes(true);
                // false means an existing type is not updated. The hasNodeType check keeps this
                // call from running for a type that is already there.
                nodeTypes.registerNodeType(nodeType, false);
            }
            NodeWriter writer = new NodeWriter(session, null);
            for (String root : ROOTS) {
                // Existence is checked on the node path derived from the directory id, because ids
                // and repository paths differ.
                if (!session.nodeExists(JcrPathHelper.getAbsolutePathFromId(root))) {
                    // Creates a Directory instance with the root as its id through the type's
                    // descriptor, then writes it as a new node.
                    writer.write(Type.valueOf(Directory.class).getDescriptor().newInstance(root));
                }
            }
            return null;
        });
    }
}
