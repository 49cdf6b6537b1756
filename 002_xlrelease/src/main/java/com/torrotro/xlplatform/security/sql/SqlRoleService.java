package com.torrotro.xlplatform.security.sql;

import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlplatform.repository.sql.Database;

import java.security.Principal;
import java.util.List;

public class SqlRoleService implements RoleService {
    private Database database;

    public SqlRoleService(Database database) {
        this.database = database;
    }

    /**
     * The global roles.
     */
    public List<Role> getRoles() {
        throw new UnsupportedOperationException("issue [sql]");
    }

    /**
     * Replaces the global roles and their principals.
     */
    public void writeRoleAssignments(List<Role> roles) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public List<Role> readRoleAssignments(String containerId) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public void writeRoleAssignments(String containerId, List<Role> roles) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public Role getRoleForRoleName(String roleName) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public List<Role> getRolesFor(String username) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public List<Role> getRolesFor(Principal principal) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
