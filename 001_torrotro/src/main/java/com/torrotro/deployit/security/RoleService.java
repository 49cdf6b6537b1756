package com.torrotro.deployit.security;

import java.security.Principal;
import java.util.List;

public interface RoleService {

    List<Role> readRoleAssignments(String containerId);

    void writeRoleAssignments(String containerId, List<Role> roles);

    Role getRoleForRoleName(String roleName);

    List<Role> getRolesFor(String username);

    /**
     * The roles of an authenticated principal (a Spring Security Authentication): those of its
     * user name and of its authorities.
     */
    List<Role> getRolesFor(Principal principal);
}
