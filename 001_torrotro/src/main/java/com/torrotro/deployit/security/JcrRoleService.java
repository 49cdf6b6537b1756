/*
 * Stores role assignments as JCR nodes, one container node per area and container id, and offers
 * the static path helpers that JcrPermissionEditor reuses. Lookups by role name or by user work on
 * the global roles only, and they read those roles again from the session on each call. Writing a
 * container replaces all of its role nodes.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.repository.NodeReader;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The roles stored in JCR: the global roles (those of the container "global"), and those of each
 * container. The roles of a container are the nodes under "/roles/&lt;container id&gt;", one per
 * role, named after its id, with its name, its global roles and its principals.
 */
public class JcrRoleService implements RoleService {

    public static final String GLOBAL = "global";

    private final JcrTemplate jcrTemplate;

    public JcrRoleService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    /**
     * The global container's roles; getRoleForRoleName and both getRolesFor methods build on this.
     */
    public List<Role> readRoleAssignments() {
        return readRoleAssignments(GLOBAL);
    }

    @Override
    public List<Role> readRoleAssignments(String containerId) {
        return jcrTemplate.execute(session -> {
            List<Role> roles = new ArrayList<>();
            String path = containerPath("roles", containerId);
            if (session.nodeExists(path)) {
                for (Node node : JcrUtils.getChildNodes(session.getNode(path))) {
                    // Each child must have a "name" property; the role's id comes from the
                    // unescaped node name.
                    Role role = new Role(Text.unescapeIllegalJcrChars(node.getName()), node.getProperty("name").getString());
                    role.setRoles(strings(node, "roles"));
                    role.setPrincipals(strings(node, "principals"));
                    roles.add(role);
                }
            }
            return roles;
        });
    }

    @Override
    public void writeRoleAssignments(String containerId, List<Role> roles) {
        jcrTemplate.execute(session -> {
            Node container = emptyContainer(session, "roles", containerId);
            for (Role role : roles) {
                Node node = container.addNode(Text.escapeIllegalJcrChars(role.getId()));
                node.setProperty("name", role.getName());
                node.setProperty("roles", role.getRoles().toArray(new String[0]));
                node.setProperty("principals", role.getPrincipals().toArray(new String[0]));
            }
            return null;
        });
    }

    @Override
    public Role getRoleForRoleName(String roleName) {
        // Names are matched exactly and only among the global roles; if several roles share a
        // name, the first one stored is returned.
        return readRoleAssignments().stream().filter(role -> role.getName().equals(roleName)).findFirst()
                .orElseThrow(() -> new NotFoundException("Role [%s] does not exist", roleName));
    }

    @Override
    public List<Role> getRolesFor(String username) {
        // A user gets a global role only when it is listed verbatim among the role's principals;
        // container roles are not searched.
        return readRoleAssignments().stream().filter(role -> role.getPrincipals().contains(username)).collect(Collectors.toList());
    }

    @Override
    public List<Role> getRolesFor(Principal principal) {
        // Only the principal's name is looked up.
        return getRolesFor(principal.getName());
    }

    /**
     * For example, containerPath("roles", "global") gives "/roles/global"; escaping keeps an id
     * that holds characters such as '/' as one path segment.
     */
    static String containerPath(String area, String containerId) {
        return "/" + area + "/" + Text.escapeIllegalJcrChars(containerId);
    }

    /**
     * The node of the container in the area, created anew without its former children.
     */
    static Node emptyContainer(Session session, String area, String containerId) throws RepositoryException {
        String path = containerPath(area, containerId);
        // Removing the whole node before recreating it drops the children of roles that are absent
        // from the new list.
        if (session.nodeExists(path)) {
            session.removeItem(path);
        }
        // This also creates a missing area node such as "/roles".
        return JcrUtils.getOrCreateByPath(path, "nt:unstructured", session);
    }

    static List<String> strings(Node node, String property) throws RepositoryException {
        // Gives a fresh mutable list when the property is absent, so callers may add to it.
        return node.hasProperty(property) ? NodeReader.strings(node.getProperty(property)) : new ArrayList<>();
    }
}
