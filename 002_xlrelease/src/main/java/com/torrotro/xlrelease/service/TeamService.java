package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TeamRepository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Teams of releases and folders. Effective teams of a container are its own teams, or those it
 * inherits from its parent folders.
 */
@Service
public class TeamService {
    private TeamRepository teamRepository;
    private ReleaseRepository releaseRepository;
    private ArchivingService archivingService;
    private SecuredCis securedCis;
    private XLReleaseEventBus eventBus;
    private CiIdService ciIdService;

    @Autowired
    public TeamService(TeamRepository teamRepository, ReleaseRepository releaseRepository, ArchivingService archivingService,
                       SecuredCis securedCis, XLReleaseEventBus eventBus, CiIdService ciIdService) {
        this.teamRepository = teamRepository;
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
        this.securedCis = securedCis;
        this.eventBus = eventBus;
        this.ciIdService = ciIdService;
    }

    public Optional<Team> findTeamByName(String releaseId, String teamName) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public Stream<Team> findTeamsByNames(String releaseId, List<String> teamNames) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public List<Team> getEffectiveTeams(String containerId) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public void decorateWithEffectiveTeams(Release release) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    /**
     * Stores the teams of the container as roles and permissions of the platform.
     */
    /**
     * Gives the teams without an id one in the container, then stores them as the container's
     * teams.
     */
    public List<Team> saveTeamsToPlatform(String containerId, List<Team> teams) {
        teams.stream().filter(team -> Ids.isNullId(team.getId()))
                .forEach(team -> team.setId(ciIdService.getUniqueId(Type.valueOf(Team.class), containerId)));
        return teamRepository.saveTeamsToPlatform(containerId, teams);
    }

    public List<Team> saveTeamsToPlatform(Release release) {
        return saveTeamsToPlatform(release.getId(), release.getTeams());
    }
}
