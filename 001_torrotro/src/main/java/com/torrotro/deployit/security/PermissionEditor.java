/*
 * Reads and replaces the permissions that each role holds within one container, found by container
 * id.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;

import java.util.Map;
import java.util.Set;

public interface PermissionEditor {

    Map<Role, Set<Permission>> readPermissions(String containerId);

    void editPermissions(String containerId, Map<Role, Set<Permission>> permissions);
}
