/*
 * Keeps teams of folders and releases as platform roles and permissions: each team becomes a role
 * assignment through RoleService and a permission set through PermissionEditor. create, update and
 * delete read a container's stored teams, change the list and write the whole list back through
 * saveTeamsToPlatform, which validates it and then replaces all role assignments of that
 * container. Reading converts roles back into teams, rebuilding ids from the container id and the
 * role id. Effective teams come from walking up parent containers until one has teams, while
 * archived releases take their teams from the release object.
 */
package com.torrotro.xlrelease.repository.jcr;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.PermissionEditor;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.repository.Ids.ROOT_FOLDER_ID;
import static com.torrotro.xlrelease.repository.Ids.getName;
import static com.torrotro.xlrelease.repository.Ids.getParentId;
import static com.torrotro.xlrelease.repository.Ids.isNullId;
import static com.torrotro.xlrelease.repository.Ids.isRoot;
import static com.torrotro.xlrelease.security.XLReleasePermissions.DUMMY;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptySet;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

public class JcrTeamRepository {

    private static final Logger logger = LoggerFactory.getLogger(JcrTeamRepository.class);
    /**
     * Prepended to the last id segment to form the role id, e.g. team "Folder1/Team5" becomes role
     * "Team$Team5"; stripped again when reading.
     */
    private static final String PLATFORM_PREFIX = "Team$";

    private CiIdService ciIdService;
    private PermissionEditor permissionEditor;
    private RoleService roleService;

    public JcrTeamRepository(CiIdService ciIdService, PermissionEditor permissionEditor, RoleService roleService) {
        this.ciIdService = ciIdService;
        this.permissionEditor = permissionEditor;
        this.roleService = roleService;
    }


    /**
     * An id is generated only when the team has none; the team is appended to the stored list and
     * the full list is rewritten, so a name already in use fails validation.
     */
    public Team create(String containerId, Team team) {
        if (isNullId(team.getId())) {
            team.setId(ciIdService.getUniqueId(Type.valueOf(Team.class), containerId));
        }
        final List<Team> currentTeams = new ArrayList<>(getStoredTeams(containerId));
        currentTeams.add(team);

        saveTeamsToPlatform(containerId, currentTeams);

        return team;
    }

    public void delete(String teamId) {
        // The container is the parent of the team id; if no stored team matches, the list is
        // written back unchanged.
        final String containerId = getParentId(teamId);
        final List<Team> currentTeams = new ArrayList<>(getStoredTeams(containerId));
        currentTeams.stream()
                .filter(team -> Objects.equals(team.getId(), teamId))
                .findAny()
                .ifPresent(currentTeams::remove);

        saveTeamsToPlatform(containerId, currentTeams);
    }

    public Team update(Team teamToUpdate) {
        final String containerId = getParentId(teamToUpdate.getId());
        final List<Team> currentTeams = new ArrayList<>(getStoredTeams(containerId));
        // Teams are matched by id; when none matches, teamToUpdate is not added and the stored
        // list is saved as it was.
        final List<Team> teamUpdatedList = currentTeams.stream()
                .map(team -> Objects.equals(team.getId(), teamToUpdate.getId()) ? teamToUpdate : team)
                .collect(toList());

        saveTeamsToPlatform(containerId, teamUpdatedList);

        return teamToUpdate;
    }


    public List<Team> saveTeamsToPlatform(Release release) {
        return saveTeamsToPlatform(release.getId(), release.getTeams());
    }

    public List<Team> saveTeamsToPlatform(String containerId, List<Team> teams) {
        // An empty list skips validation and clears every role assignment of the container, which
        // deleteTeamsFromPlatform relies on.
        if (!teams.isEmpty()) {
            final Optional<Team> anInheritedTeam = teams.stream()
                    .filter(team -> !isNullId(team.getId()) && !Objects.equals(containerId, getParentId(team.getId())))
                    .findAny();
            anInheritedTeam.ifPresent(team -> checkArgument(false, "Cannot save team %s as it does not belong to %s", team, containerId));

            // A set of names smaller than the list means repeats, e.g. names A, B, A give 2
            // against 3 teams.
            final int numberOfUniqueTeamNames = teams.stream().map(Team::getTeamName).collect(Collectors.toSet()).size();
            checkArgument(teams.size() == numberOfUniqueTeamNames, "Cannot save teams %s in %s with duplicates names", teams, containerId);

            // Mutates the caller's team objects: any team with an empty permission list is given
            // the DUMMY permission name.
            teams.stream()
                    .filter(team -> team.getPermissions().isEmpty())
                    .forEach(team -> team.getPermissions().add(DUMMY.getPermissionName()));
        }

        return saveTeamsToPlatformWithNoValidation(containerId, teams);
    }

    public void deleteTeamsFromPlatform(String containerId) {
        saveTeamsToPlatform(containerId, emptyList());
    }

    List<Team> saveTeamsToPlatformWithNoValidation(String containerId, List<Team> teams) {
        teams.forEach(team -> {
            // Teams here may arrive without ids, for example from a release's team list, so ids
            // are generated under the container.
            if (isNullId(team.getId())) {
                team.setId(ciIdService.getUniqueId(Type.valueOf(Team.class), containerId));
            }
            // Role names the role service cannot find are dropped from the team before it is
            // converted.
            removeMissingRoles(team);
        });

        // LinkedHashMap keeps the teams in their given order
        final Map<Team, Role> xlr2platformRoles = teams.stream()
                .collect(toMap(Function.identity(), this::convertToPlatformRole, throwingMerger, LinkedHashMap::new));
        saveTeamPermissions(xlr2platformRoles, containerId);

        return teams;
    }

    public void decorateWithEffectiveTeams(Release release) {
        final List<Team> teams = getEffectiveTeams(release);
        release.setTeams(teams);
    }

    public void decorateWithStoredTeams(Release release) {
        final List<Team> teams = getStoredTeams(release);
        release.setTeams(teams);
    }


    /**
     * Recurses to the parent while the container has no teams, stopping at ROOT_FOLDER_ID; for
     * "Folder1/Folder2" with no teams, Folder1 is tried next.
     */
    public List<Team> getEffectiveTeams(String containerId) {
        final List<Team> containerTeams = getStoredTeams(containerId);

        if (containerTeams.isEmpty() && !ROOT_FOLDER_ID.equals(containerId)) {
            return getEffectiveTeams(getParentId(containerId));
        } else {
            return containerTeams;
        }
    }

    public List<Team> getEffectiveTeams(Release release) {
        // A release's own teams win; only when it has none are its parent folder's effective teams
        // used.
        final List<Team> releaseTeams = getStoredTeams(release);

        if (releaseTeams.isEmpty()) {
            final String parentFolderId = getParentId(release.getId());
            return getEffectiveTeams(parentFolderId);
        } else {
            return releaseTeams;
        }
    }

    private List<Team> getStoredTeams(Release release) {
        // Archived releases carry their teams on the object, so the platform is not queried.
        if (release.isArchived()) {
            return release.getTeams();
        }
        return getTeamsOfCiInPlatform(release.getId());
    }

    private List<Team> getStoredTeamsOfRelease(String releaseId) {
        return getTeamsOfCiInPlatform(releaseId);
    }

    public List<Team> getStoredTeams(String containerId) {
        // A null or root id yields a new empty list, which callers such as create may append to.
        if (isNullId(containerId) || isRoot(containerId)) {
            return new ArrayList<>();
        }
        if (Ids.isReleaseId(containerId)) {
            return getStoredTeamsOfRelease(containerId);
        } else {
            return getTeamsOfCiInPlatform(containerId);
        }
    }

    private List<Team> getTeamsOfCiInPlatform(String containerId) {
        // Permissions are read once for the container and looked up per role; a role without an
        // entry gets no permissions.
        final Map<Role, Set<Permission>> permissionsByTeam = permissionEditor.readPermissions(containerId);
        return roleService.readRoleAssignments(containerId).stream()
                .map(platformTeam -> convertToTeam(containerId, platformTeam, permissionsByTeam.getOrDefault(platformTeam, emptySet())))
                .collect(Collectors.toList());
    }

    public Optional<Team> findTeamByName(String containerId, String teamName) {
        // A null or empty name finds nothing; otherwise the search covers effective teams, so a
        // team inherited from an ancestor folder can match.
        if (StringUtils.isEmpty(teamName)) {
            return Optional.empty();
        }
        return getEffectiveTeams(containerId).stream()
                .filter(team -> teamName.equals(team.getTeamName()))
                .findAny();
    }

    public List<Team> findTeamsByNames(String containerId, Collection<String> teamNames) {
        return getEffectiveTeams(containerId).stream()
                .filter(team -> teamNames.contains(team.getTeamName()))
                .collect(Collectors.toList());

    }

    public void decorateWithEffectiveTeams(Collection<Release> releases) {
        releases.forEach(this::decorateWithEffectiveTeams);
    }

    // private generic conversions methods

    private Team convertToTeam(String containerId, Role platformRole, Set<Permission> permissions) {
        // The team id is rebuilt from the container, e.g. container "Folder1" and role
        // "Team$Team5" give "Folder1/Team5".
        final Team team = Type.valueOf(Team.class).getDescriptor().newInstance(platformTeamIdToTeamId(containerId, platformRole.getId()));
        team.setRoles(platformRole.getRoles());
        team.setMembers(platformRole.getPrincipals());
        team.setTeamName(platformRole.getName());
        team.setPermissions(
                permissions.stream()
                        .map(Permission::getPermissionName)
                        .collect(toList())
        );
        return team;
    }

    private Role convertToPlatformRole(Team team) {
        // The team name becomes the role name, so it must be present.
        checkArgument(!StringUtils.isEmpty(team.getTeamName()), "Team name is missing in team " + team.getId());
        final Role platformRole = new Role(teamIdToPlatformTeamId(team.getId()), team.getTeamName());
        platformRole.setRoles(team.getRoles());
        platformRole.setPrincipals(team.getMembers());
        return platformRole;
    }

    private String teamIdToPlatformTeamId(String id) {
        return PLATFORM_PREFIX + getName(id);
    }

    private String platformTeamIdToTeamId(String containerId, String id) {
        // replace removes every occurrence of the prefix in the id, not just a leading one.
        return containerId + "/" + id.replace(PLATFORM_PREFIX, "");
    }

    private void saveTeamPermissions(Map<Team, Role> xlr2platformRoles, String containerId) {
        // Role assignments are written first, then the stored permissions are read and each team's
        // role entry is overwritten; entries for other roles stay as read.
        roleService.writeRoleAssignments(containerId, new ArrayList<>(xlr2platformRoles.values()));

        final Map<Role, Set<Permission>> permissionsMap = permissionEditor.readPermissions(containerId);

        xlr2platformRoles.forEach((xlrTeam, platformTeam) -> {
            final List<String> permissions = xlrTeam.getPermissions();
            // Each permission name is resolved with Permission::find before writing.
            Set<Permission> platformPermissions = permissions.stream().map(Permission::find).collect(Collectors.toSet());
            permissionsMap.put(platformTeam, platformPermissions);
        });
        permissionEditor.editPermissions(containerId, permissionsMap);
    }

    private void removeMissingRoles(Team team) {
        // Each role is checked by lookup; the missing ones are removed from the team's own role
        // list, and a warning is logged.
        List<String> nonExistingRoles = team.getRoles().stream().filter(role -> !roleExists(role)).collect(Collectors.toList());
        if (!nonExistingRoles.isEmpty()) {
            logger.warn(String.format("The following role(s) do not exist: %s. They were removed from the team %s (%s).", nonExistingRoles, team.getTeamName(), team.getId()));
            team.getRoles().removeAll(nonExistingRoles);
        }
    }

    private boolean roleExists(String role) {
        boolean exists = true;
        // Only NotFoundException counts as a missing role; any other exception propagates to the
        // caller.
        try {
            roleService.getRoleForRoleName(role);
        } catch (NotFoundException e) {
            // role is missing
            exists = false;
        }
        return exists;
    }

    private static BinaryOperator<Role> throwingMerger = (u, v) -> {
        throw new IllegalStateException(String.format("Duplicate key %s", u));
    };

}
