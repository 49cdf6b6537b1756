package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.security.PermissionEditor;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TeamRepository;

import java.util.List;

/**
 * Teams stored as roles and permissions of the platform on the secured CI of their container.
 */
public class SqlTeamRepository implements TeamRepository {
    private PermissionEditor permissionEditor;
    private RoleService roleService;
    private SecuredCis securedCis;

    public SqlTeamRepository(PermissionEditor permissionEditor, RoleService roleService, SecuredCis securedCis) {
        this.permissionEditor = permissionEditor;
        this.roleService = roleService;
        this.securedCis = securedCis;
    }

    @Override
    public List<Team> getStoredTeams(String containerId) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public List<Team> saveTeamsToPlatform(String containerId, List<Team> teams) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
