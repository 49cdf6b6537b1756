/*
 * Reads and replaces a container's rows of XL_ROLE_PERMISSIONS. Reading turns role ids into Role
 * objects from the role service. Only global roles and the container's own roles are known, so
 * rows for any other role are dropped from the result.
 */
package com.torrotro.xlplatform.security.sql;

import com.torrotro.deployit.security.PermissionEditor;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlplatform.repository.sql.Database;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The permissions that roles have on a container ("global" for the global ones). The roles are
 * those of the container, or the global roles.
 */
public class SqlPermissionEditor implements PermissionEditor {
    private RoleService roleService;
    private JdbcTemplate jdbcTemplate;

    public SqlPermissionEditor(Database database, RoleService roleService) {
        this.roleService = roleService;
        this.jdbcTemplate = new JdbcTemplate(database.getDataSource());
    }

    @Override
    public Map<Role, Set<Permission>> readPermissions(String containerId) {
        Map<String, Role> roles = new LinkedHashMap<>();
        // Global roles go in first. A container role with the same id then replaces the global one
        // in its original position in the LinkedHashMap.
        roleService.readRoleAssignments(SqlRoleService.GLOBAL).forEach(role -> roles.put(role.getId(), role));
        roleService.readRoleAssignments(containerId).forEach(role -> roles.put(role.getId(), role));
        Map<Role, Set<Permission>> permissions = new LinkedHashMap<>();
        jdbcTemplate.query("SELECT ROLE_ID, PERMISSION FROM XL_ROLE_PERMISSIONS WHERE CONTAINER_ID = ?", rs -> {
            Role role = roles.get(rs.getString(1));
            // Rows whose role is unknown are skipped. A role without matching rows gets no entry
            // at all, not an empty set.
            if (role != null) {
                // Each row adds one permission, found by its stored name, to the role's set. Two
                // rows for r1 with A and B give r1 → {A, B}.
                permissions.computeIfAbsent(role, r -> new HashSet<>()).add(Permission.find(rs.getString(2)));
            }
        }, containerId);
        return permissions;
    }

    /**
     * Replaces the permissions on the container with the given ones.
     */
    @Override
    public void editPermissions(String containerId, Map<Role, Set<Permission>> permissions) {
        // Delete first, then insert one row per role and permission. An empty map therefore clears
        // every permission on the container.
        jdbcTemplate.update("DELETE FROM XL_ROLE_PERMISSIONS WHERE CONTAINER_ID = ?", containerId);
        // Stores the role id and the permission name, the same values readPermissions maps back
        // through the role lookup and Permission.find.
        permissions.forEach((role, rolePermissions) -> rolePermissions.forEach(permission -> jdbcTemplate.update(
                "INSERT INTO XL_ROLE_PERMISSIONS (CONTAINER_ID, ROLE_ID, PERMISSION) VALUES (?, ?, ?)",
                containerId, role.getId(), permission.getPermissionName())));
    }
}
