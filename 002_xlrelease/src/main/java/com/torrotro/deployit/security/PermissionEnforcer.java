package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Decides whether a user holds permissions, globally or on a secured item (by its security uid),
 * from the roles of the user and the permissions of those roles. An admin holds every permission.
 */
@Component
public class PermissionEnforcer {

    private final RoleService roleService;
    private final PermissionEditor permissionEditor;

    @Autowired
    public PermissionEnforcer(RoleService roleService, PermissionEditor permissionEditor) {
        this.roleService = roleService;
        this.permissionEditor = permissionEditor;
    }

    public boolean hasLoggedInUserPermission(Permission... permissions) {
        throw new UnsupportedOperationException("issue [server]");
    }

    public boolean hasLoggedInUserPermission(Permission permission, String onConfigurationItem) {
        throw new UnsupportedOperationException("issue [server]");
    }

    public boolean hasLoggedInUserPermission(List<Permission> permissions, String onConfigurationItem) {
        throw new UnsupportedOperationException("issue [server]");
    }

    public boolean isAdmin(Authentication auth) {
        throw new UnsupportedOperationException("issue [server]");
    }

    public boolean isCurrentUserAdmin() {
        throw new UnsupportedOperationException("issue [server]");
    }

    public boolean hasPermission(Authentication authentication, Permission... permissions) {
        throw new UnsupportedOperationException("issue [server]");
    }
}
