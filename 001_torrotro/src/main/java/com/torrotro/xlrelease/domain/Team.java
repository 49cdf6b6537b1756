package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.security.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER_TEAMS;

/**
 * A team of a folder or a release: its members and global roles, and the permissions that they
 * get there.
 */
public class Team extends BaseConfigurationItem {

    private String teamName;
    private List<String> members = new ArrayList<>();
    private List<String> roles = new ArrayList<>();
    private List<String> permissions = new ArrayList<>();

    public boolean hasMember(String username) {
        return members.contains(username);
    }

    public boolean hasAnyRole(List<Role> roles) {
        return roles.stream().anyMatch(role -> this.roles.contains(role.getName()));
    }

    /**
     * The owners of a folder manage its security.
     */
    public boolean isFolderOwnerTeam() {
        return permissions.contains(EDIT_FOLDER_SECURITY.getPermissionName());
    }

    /**
     * The admins of a folder manage its teams.
     */
    public boolean isFolderAdminTeam() {
        return permissions.contains(EDIT_FOLDER_TEAMS.getPermissionName());
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * Teams are equal when they have the same id and content, so a changed team is not equal to
     * the stored one.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Team && Objects.equals(getId(), ((Team) o).getId()) && Objects.equals(teamName, ((Team) o).teamName)
                && Objects.equals(members, ((Team) o).members) && Objects.equals(roles, ((Team) o).roles)
                && Objects.equals(permissions, ((Team) o).permissions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), teamName);
    }
}
