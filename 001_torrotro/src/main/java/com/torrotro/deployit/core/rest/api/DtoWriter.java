package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.Permission;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Writes security data in the form that the REST API exchanges: roles by name, permissions by
 * permission name.
 */
public class DtoWriter {

    public Map<String, Set<String>> writeRolePermissions(Map<Role, Set<Permission>> permissions) {
        Map<String, Set<String>> rolePermissions = new LinkedHashMap<>();
        permissions.forEach((role, rolePermission) -> rolePermissions.put(role.getName(),
                rolePermission.stream().map(Permission::getPermissionName).collect(Collectors.toSet())));
        return rolePermissions;
    }
}
