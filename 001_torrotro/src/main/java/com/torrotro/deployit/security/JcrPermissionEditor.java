/*
 * Reads and writes the permission sets that roles hold in a container, using JcrRoleService's path
 * helpers so both classes share one node layout. Reading first collects the known roles from the
 * role service, global ones and then the container's, and keeps only the permission nodes whose
 * name matches one of them. Writing throws away the container's node and rebuilds it from the
 * given map, so each edit replaces every stored permission of that container.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.security.permission.Permission;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;

import javax.jcr.Node;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static com.torrotro.deployit.security.JcrRoleService.GLOBAL;
import static com.torrotro.deployit.security.JcrRoleService.containerPath;
import static com.torrotro.deployit.security.JcrRoleService.emptyContainer;
import static com.torrotro.deployit.security.JcrRoleService.strings;

/**
 * The permissions of roles stored in JCR, globally ("global") and per container: the nodes under
 * "/permissions/&lt;container id&gt;", one per role, named after its id, with its permissions. The
 * roles are those of the container and the global roles; the permissions of a role that no longer
 * exists are not read.
 */
public class JcrPermissionEditor implements PermissionEditor {

    private final JcrTemplate jcrTemplate;
    private final RoleService roleService;

    public JcrPermissionEditor(JcrTemplate jcrTemplate, RoleService roleService) {
        this.jcrTemplate = jcrTemplate;
        this.roleService = roleService;
    }

    @Override
    public Map<Role, Set<Permission>> readPermissions(String containerId) {
        Map<String, Role> roles = new HashMap<>();
        // Container roles are put after global ones, so when both share an id, the container's
        // Role wins the map entry.
        roleService.readRoleAssignments(GLOBAL).forEach(role -> roles.put(role.getId(), role));
        roleService.readRoleAssignments(containerId).forEach(role -> roles.put(role.getId(), role));
        return jcrTemplate.execute(session -> {
            // A LinkedHashMap keeps the order of the nodes, and each set keeps the stored order of
            // the permission names.
            Map<Role, Set<Permission>> permissions = new LinkedHashMap<>();
            String path = containerPath("permissions", containerId);
            if (session.nodeExists(path)) {
                for (Node node : JcrUtils.getChildNodes(session.getNode(path))) {
                    // Node names are escaped ids, and unescaping reverses editPermissions; a name
                    // that matches no role is skipped.
                    Role role = roles.get(Text.unescapeIllegalJcrChars(node.getName()));
                    if (role != null) {
                        Set<Permission> rolePermissions = new LinkedHashSet<>();
                        // Permission.find throws NotFoundException for a name that no Permission
                        // was created with, and that fails the whole read.
                        strings(node, "permissions").forEach(name -> rolePermissions.add(Permission.find(name)));
                        permissions.put(role, rolePermissions);
                    }
                }
            }
            return permissions;
        });
    }

    @Override
    public void editPermissions(String containerId, Map<Role, Set<Permission>> permissions) {
        jcrTemplate.execute(session -> {
            // An empty map still leaves an empty container node, which reads back as no
            // permissions.
            Node container = emptyContainer(session, "permissions", containerId);
            for (Map.Entry<Role, Set<Permission>> entry : permissions.entrySet()) {
                container.addNode(Text.escapeIllegalJcrChars(entry.getKey().getId()))
                        .setProperty("permissions", entry.getValue().stream().map(Permission::getPermissionName).toArray(String[]::new));
            }
            return null;
        });
    }
}
