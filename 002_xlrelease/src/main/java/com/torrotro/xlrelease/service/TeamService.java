/*
 * Works out which teams apply to a release or folder, and stores team lists. getEffectiveTeams
 * takes a container's stored teams and climbs to the parent when there are none. For a release
 * that exists only in the archive, the stored teams are read from the archive.
 * decorateWithEffectiveTeams puts the result on a release object. saveTeamsToPlatform gives new
 * teams ids under their container before the team repository stores them.
 */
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
import org.springframework.util.StringUtils;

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

    /**
     * A null or empty name returns empty without any lookup. Otherwise the result is any effective
     * team whose name equals teamName exactly, so case must match.
     */
    public Optional<Team> findTeamByName(String releaseId, String teamName) {
        if (StringUtils.isEmpty(teamName)) {
            return Optional.empty();
        }
        return findTeamsByNames(releaseId, List.of(teamName)).findAny();
    }

    public Stream<Team> findTeamsByNames(String releaseId, List<String> teamNames) {
        // The effective teams are read at once; the filter runs lazily. A team appears once
        // however often its name repeats in teamNames, and names that match no team are ignored.
        return getEffectiveTeams(releaseId).stream().filter(team -> teamNames.contains(team.getTeamName()));
    }

    public List<Team> getEffectiveTeams(String containerId) {
        // For example, a release with no teams inside a folder with two teams gives the folder's
        // two teams. If no container up the chain has teams, the empty list of the last container
        // checked is returned.
        final List<Team> teams = getStoredTeams(containerId);
        // Walks up through the parent folders until one has teams; the root folder has none.
        if (teams.isEmpty() && !Ids.isNullId(containerId) && !Ids.isRoot(containerId)) {
            return getEffectiveTeams(Ids.getParentId(containerId));
        }
        return teams;
    }

    /**
     * Only the release's own teams are read here, not through getStoredTeams. An empty list makes
     * the release take its parent folder's effective teams.
     */
    public void decorateWithEffectiveTeams(Release release) {
        // An archived release keeps the teams it was archived with.
        final List<Team> teams = release.isArchived() ? release.getTeams() : teamRepository.getStoredTeams(release.getId());
        release.setTeams(teams.isEmpty() ? getEffectiveTeams(Ids.getParentId(release.getId())) : teams);
    }

    private List<Team> getStoredTeams(String containerId) {
        // The repository is asked first, so the archive is read only for a release id that the
        // repository does not have. Ids that are not release ids always go to the repository.
        if (Ids.isReleaseId(containerId) && !releaseRepository.exists(containerId) && archivingService.exists(containerId)) {
            return archivingService.getRelease(containerId).getTeams();
        }
        return teamRepository.getStoredTeams(containerId);
    }

    /**
     * Gives the teams without an id one in the container, then stores them as the container's
     * teams.
     */
    public List<Team> saveTeamsToPlatform(String containerId, List<Team> teams) {
        // Ids are set on the passed Team objects themselves, so the caller's list changes. Teams
        // that already have an id keep it.
        teams.stream().filter(team -> Ids.isNullId(team.getId()))
                .forEach(team -> team.setId(ciIdService.getUniqueId(Type.valueOf(Team.class), containerId)));
        return teamRepository.saveTeamsToPlatform(containerId, teams);
    }

    public List<Team> saveTeamsToPlatform(Release release) {
        return saveTeamsToPlatform(release.getId(), release.getTeams());
    }
}
