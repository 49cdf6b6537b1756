package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Reads what DtoWriter writes, resolving role names against the given roles.
 */
public class DtoReader {

    public Map<Role, Set<Permission>> readRolePermissions(Map<String, Set<String>> rolePermissions, Collection<Role> roles) {
        throw new UnsupportedOperationException("issue [migrator]");
    }
}
