package com.torrotro.deployit.security;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Map;
import java.util.Set;

/**
 * The permissions of roles stored in JCR, globally ("global") and per container.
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
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public void editPermissions(String containerId, Map<Role, Set<Permission>> permissions) {
        throw new UnsupportedOperationException("issue [jcr]");
    }
}
