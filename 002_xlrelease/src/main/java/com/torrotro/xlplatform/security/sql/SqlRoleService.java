/*
 * Stores role assignments per container in two tables. XL_ROLES has one row per role, and
 * XL_ROLE_MEMBERS has one row per member with either PRINCIPAL or MEMBER_ROLE filled. Reading
 * lists the container's roles by name and then runs two member queries per role. Writing deletes
 * every row of the container and inserts the given roles again. getRoles, the one-argument write
 * and both lookups use the "global" container, so each lookup reads the whole global role set.
 */
package com.torrotro.xlplatform.security.sql;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlplatform.repository.sql.Database;
import org.springframework.jdbc.core.JdbcTemplate;

import java.security.Principal;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Roles in SQL: the global roles in the container "global", the teams of a folder or release in
 * that folder or release. A role has principals (users) and, for a team, global roles as members.
 */
public class SqlRoleService implements RoleService {

    public static final String GLOBAL = "global";

    private JdbcTemplate jdbcTemplate;

    public SqlRoleService(Database database) {
        this.jdbcTemplate = new JdbcTemplate(database.getDataSource());
    }

    public List<Role> getRoles() {
        return readRoleAssignments(GLOBAL);
    }

    public void writeRoleAssignments(List<Role> roles) {
        writeRoleAssignments(GLOBAL, roles);
    }

    @Override
    public List<Role> readRoleAssignments(String containerId) {
        // Column 1 (ID) and column 2 (NAME) go to the Role constructor in that order. The sort by
        // name decides which role getRoleForRoleName returns first.
        List<Role> roles = jdbcTemplate.query("SELECT ID, NAME FROM XL_ROLES WHERE CONTAINER_ID = ? ORDER BY NAME",
                (rs, i) -> new Role(rs.getString(1), rs.getString(2)), containerId);
        for (Role role : roles) {
            // Each role costs two more queries, so a container with 5 roles issues 11 queries in
            // all.
            role.setPrincipals(members(containerId, role, "PRINCIPAL"));
            role.setRoles(members(containerId, role, "MEMBER_ROLE"));
        }
        return roles;
    }

    private List<String> members(String containerId, Role role, String column) {
        // The column name is joined into the SQL text because a placeholder can't stand for a
        // column. Its only callers pass the two fixed names. The IS NOT NULL filter keeps
        // principal rows out of the member-role list and the reverse, since each member row fills
        // only one of the two columns.
        return jdbcTemplate.queryForList("SELECT " + column + " FROM XL_ROLE_MEMBERS WHERE CONTAINER_ID = ? AND ROLE_ID = ? AND "
                + column + " IS NOT NULL", String.class, containerId, role.getId());
    }

    /**
     * Replaces the roles of the container with the given ones.
     */
    @Override
    public void writeRoleAssignments(String containerId, List<Role> roles) {
        // Member rows are deleted before their roles. Together the two deletes make the write a
        // full replace, so a role left out of the list disappears with its members.
        jdbcTemplate.update("DELETE FROM XL_ROLE_MEMBERS WHERE CONTAINER_ID = ?", containerId);
        jdbcTemplate.update("DELETE FROM XL_ROLES WHERE CONTAINER_ID = ?", containerId);
        for (Role role : roles) {
            jdbcTemplate.update("INSERT INTO XL_ROLES (CONTAINER_ID, ID, NAME) VALUES (?, ?, ?)", containerId, role.getId(), role.getName());
            role.getPrincipals().forEach(principal -> jdbcTemplate.update(
                    "INSERT INTO XL_ROLE_MEMBERS (CONTAINER_ID, ROLE_ID, PRINCIPAL) VALUES (?, ?, ?)", containerId, role.getId(), principal));
            role.getRoles().forEach(memberRole -> jdbcTemplate.update(
                    "INSERT INTO XL_ROLE_MEMBERS (CONTAINER_ID, ROLE_ID, MEMBER_ROLE) VALUES (?, ?, ?)", containerId, role.getId(), memberRole));
        }
    }

    @Override
    public Role getRoleForRoleName(String roleName) {
        // The name match is exact and case-sensitive.
        return getRoles().stream().filter(role -> role.getName().equals(roleName)).findFirst()
                .orElseThrow(() -> new NotFoundException("Role [%s] not found", roleName));
    }

    /**
     * The global roles of which the user is a principal.
     */
    @Override
    public List<Role> getRolesFor(String username) {
        return getRoles().stream().filter(role -> role.getPrincipals().contains(username)).collect(Collectors.toList());
    }

    @Override
    public List<Role> getRolesFor(Principal principal) {
        return getRolesFor(principal.getName());
    }
}
