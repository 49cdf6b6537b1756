package com.torrotro.deployit.security;

import java.util.List;

public interface RoleService {

    List<Role> readRoleAssignments(String containerId);

    void writeRoleAssignments(String containerId, List<Role> roles);

    Role getRoleForRoleName(String roleName);
}
