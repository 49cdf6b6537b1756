package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.exception.NotFoundException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named permission; every permission that is created can be found by its name.
 */
public class Permission {

    private static final Map<String, Permission> PERMISSIONS = new ConcurrentHashMap<>();

    private final String permissionName;

    public Permission(String permissionName) {
        this.permissionName = permissionName;
        PERMISSIONS.put(permissionName, this);
    }

    public static Permission find(String permissionName) {
        Permission permission = PERMISSIONS.get(permissionName);
        if (permission == null) {
            throw new NotFoundException("Permission [%s] does not exist", permissionName);
        }
        return permission;
    }

    public String getPermissionName() {
        return permissionName;
    }

    /**
     * Every permission can be granted globally ("global"); those of folders, templates and
     * releases also on a folder or a release.
     */
    public boolean isApplicableTo(String containerId) {
        return "global".equals(containerId) || permissionName.startsWith("folder#")
                || permissionName.startsWith("template#") || permissionName.startsWith("release#");
    }

    @Override
    public String toString() {
        return permissionName;
    }
}
