package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Decides whether a user holds permissions, globally or on a secured item (by its security uid),
 * from the roles of the user and the permissions of those roles. An admin holds every permission.
 */
@Component
public class PermissionEnforcer {
    public static final String ADMIN_USERNAME = "admin";
    private static final String GLOBAL = "global";

    private final RoleService roleService;
    private final PermissionEditor permissionEditor;

    @Autowired
    public PermissionEnforcer(RoleService roleService, PermissionEditor permissionEditor) {
        this.roleService = roleService;
        this.permissionEditor = permissionEditor;
    }

    public boolean hasLoggedInUserPermission(Permission... permissions) {
        return hasPermission(Permissions.getAuthentication(), permissions);
    }

    public boolean hasLoggedInUserPermission(Permission permission, String onConfigurationItem) {
        return hasLoggedInUserPermission(Collections.singletonList(permission), onConfigurationItem);
    }

    public boolean hasLoggedInUserPermission(List<Permission> permissions, String onConfigurationItem) {
        Authentication auth = Permissions.getAuthentication();
        return isAdmin(auth) || hasRolePermission(auth, permissions, onConfigurationItem);
    }

    /**
     * The admin user, or a user whose roles have the admin permission.
     */
    public boolean isAdmin(Authentication auth) {
        return auth != null && (ADMIN_USERNAME.equals(auth.getName())
                || hasRolePermission(auth, Collections.singletonList(PlatformPermissions.ADMIN), GLOBAL));
    }

    public boolean isCurrentUserAdmin() {
        return isAdmin(Permissions.getAuthentication());
    }

    public boolean hasPermission(Authentication authentication, Permission... permissions) {
        return isAdmin(authentication) || hasRolePermission(authentication, Arrays.asList(permissions), GLOBAL);
    }

    /**
     * Whether a role of the container, or a global role, that the user has holds one of the
     * permissions there. The user has a role when one of its principals is a principal of the
     * role, or when the role has a global role of the user as member.
     */
    private boolean hasRolePermission(Authentication auth, List<Permission> permissions, String containerId) {
        if (auth == null) {
            return false;
        }
        Collection<String> principals = Permissions.authenticationToPrincipals(auth);
        Set<String> userRoles = roleService.getRolesFor(auth).stream().map(Role::getName).collect(Collectors.toSet());
        return permissionEditor.readPermissions(containerId).entrySet().stream()
                .filter(entry -> !Collections.disjoint(entry.getValue(), permissions))
                .map(Map.Entry::getKey)
                .anyMatch(role -> !Collections.disjoint(role.getPrincipals(), principals) || !Collections.disjoint(role.getRoles(), userRoles));
    }
}
