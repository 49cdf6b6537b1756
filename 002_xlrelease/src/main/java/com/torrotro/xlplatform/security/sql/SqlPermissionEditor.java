package com.torrotro.xlplatform.security.sql;

import com.torrotro.deployit.security.PermissionEditor;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlplatform.repository.sql.Database;

import java.util.Map;
import java.util.Set;

public class SqlPermissionEditor implements PermissionEditor {
    private Database database;
    private RoleService roleService;

    public SqlPermissionEditor(Database database, RoleService roleService) {
        this.database = database;
        this.roleService = roleService;
    }

    @Override
    public Map<Role, Set<Permission>> readPermissions(String containerId) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public void editPermissions(String containerId, Map<Role, Set<Permission>> permissions) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
