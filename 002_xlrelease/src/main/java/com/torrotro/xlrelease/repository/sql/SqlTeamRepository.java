package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.security.PermissionEditor;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.repository.jcr.JcrTeamRepository;

import java.util.List;

/**
 * Teams as the SQL roles and permissions of their folder or release, converted as the JCR team
 * repository does. Teams must have their ids before they are saved. A folder or release with
 * teams is secured.
 */
public class SqlTeamRepository extends JcrTeamRepository implements TeamRepository {
    private SecuredCis securedCis;

    public SqlTeamRepository(PermissionEditor permissionEditor, RoleService roleService, SecuredCis securedCis) {
        super(null, permissionEditor, roleService);
        this.securedCis = securedCis;
    }

    @Override
    public List<Team> saveTeamsToPlatform(String containerId, List<Team> teams) {
        List<Team> saved = super.saveTeamsToPlatform(containerId, teams);
        securedCis.setSecured(containerId, !teams.isEmpty());
        return saved;
    }
}
