/*
 * Gathers the id, name, members, roles and permissions of a team through setters, and toTeam
 * builds a new Team from them. The three lists start empty, so lists that are never set give empty
 * lists, not null. A setter given null replaces that default with null.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Team;

import java.util.ArrayList;
import java.util.List;

/**
 * A team as the UI edits it.
 */
public class TeamView {

    private String id;
    private String teamName;
    private List<String> members = new ArrayList<>();
    private List<String> roles = new ArrayList<>();
    private List<String> permissions = new ArrayList<>();

    /**
     * Passes the view's lists to the team's setters; each call makes a new Team.
     */
    public Team toTeam() {
        Team team = new Team();
        team.setId(id);
        team.setTeamName(teamName);
        team.setMembers(members);
        team.setRoles(roles);
        team.setPermissions(permissions);
        return team;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
