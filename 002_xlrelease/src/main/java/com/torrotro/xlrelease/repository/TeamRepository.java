/*
 * Declares how teams are read and saved as lists, keyed by a container id.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Team;

import java.util.List;

public interface TeamRepository {

    List<Team> getStoredTeams(String containerId);

    List<Team> saveTeamsToPlatform(String containerId, List<Team> teams);
}
