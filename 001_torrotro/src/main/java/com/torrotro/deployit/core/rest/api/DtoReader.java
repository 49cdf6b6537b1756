/*
 * Turns role-name to permission-name maps back into Role and Permission objects, keeping the
 * input's key order.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads what DtoWriter writes, resolving role names against the given roles.
 */
public class DtoReader {

    public Map<Role, Set<Permission>> readRolePermissions(Map<String, Set<String>> rolePermissions, Collection<Role> roles) {
        Map<Role, Set<Permission>> permissions = new LinkedHashMap<>();
        rolePermissions.forEach((roleName, permissionNames) -> {
            // Each name is matched by a linear scan of roles, and the first match wins. An unknown
            // name throws NotFoundException (HTTP 404) and abandons the whole read.
            Role role = roles.stream().filter(candidate -> candidate.getName().equals(roleName)).findFirst()
                    .orElseThrow(() -> new NotFoundException("Role [%s] not found", roleName));
            // Names are mapped through Permission::find, and duplicates collapse in the resulting
            // set.
            permissions.put(role, permissionNames.stream().map(Permission::find).collect(Collectors.toSet()));
        });
        return permissions;
    }
}
