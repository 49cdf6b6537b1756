package com.torrotro.deployit.security;

import com.torrotro.deployit.jcr.JcrTemplate;

import java.security.Principal;
import java.util.List;

/**
 * The roles stored in JCR: the global roles, and those of each container.
 */
public class JcrRoleService implements RoleService {

    private final JcrTemplate jcrTemplate;

    public JcrRoleService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    public List<Role> readRoleAssignments() {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public List<Role> readRoleAssignments(String containerId) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public void writeRoleAssignments(String containerId, List<Role> roles) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public Role getRoleForRoleName(String roleName) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public List<Role> getRolesFor(String username) {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    @Override
    public List<Role> getRolesFor(Principal principal) {
        throw new UnsupportedOperationException("issue [jcr]");
    }
}
