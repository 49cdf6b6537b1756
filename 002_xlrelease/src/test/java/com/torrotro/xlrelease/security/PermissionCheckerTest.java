package com.torrotro.xlrelease.security;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.xlplatform.security.sql.SqlUserService;
import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.db.ArchivedReleases;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.persistence.FolderPersistence;
import com.torrotro.xlrelease.service.TeamService;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class PermissionCheckerTest {
    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final String folderId = "Applications/Folder" + id;
    private final String releaseId = folderId + "/Release" + id;
    private final PermissionChecker checker = TestServer.bean(PermissionChecker.class);

    @Test
    public void S21_folderTeamGivesItsPermissionsOnly() {
        createRelease();
        TestServer.bean(SqlUserService.class).create("viewer" + id, "pw");
        TestServer.bean(SqlUserService.class).create("stranger" + id, "pw");

        String task = "/api/v1/tasks/" + releaseId + "/Phase1/Task1";
        assertEquals(200, TestServer.request("GET", task, null, "viewer" + id, "pw").statusCode());
        assertEquals(403, TestServer.request("GET", task, null, "stranger" + id, "pw").statusCode());
        assertEquals(403, TestServer.request("POST", task + "/comment", "{\"comment\":\"hi\"}", "viewer" + id, "pw").statusCode());
    }

    @Test
    public void taskOwnerAndTaskTeamMayWorkOnTheirTasksOnly() {
        createRelease();
        TestServer.loginAs("owner" + id);
        checker.checkIsAllowedToCommentOnTask(releaseId + "/Phase1/Task1");
        assertThrows(PermissionDeniedException.class, () -> checker.checkIsAllowedToCommentOnTask(releaseId + "/Phase1/Task2"));
        TestServer.loginAs("ops" + id);
        checker.checkIsAllowedToCommentOnTask(releaseId + "/Phase1/Task2");
        assertThrows(PermissionDeniedException.class, () -> checker.checkView(releaseId));
    }

    @Test
    public void archivedReleaseIsSeenByItsOwnTeams() {
        String archivedId = "Applications/Release" + id;
        Release archived = newRelease().withId(archivedId).withTitle("Archived").build();
        archived.setTeams(List.of(team(archivedId, "Viewers", "viewer" + id, XLReleasePermissions.VIEW_RELEASE.getPermissionName())));
        TestServer.bean(ArchivedReleases.class).insertRelease(archivedId, new PasswordEncryptingCiConverter().toJson(archived));

        TestServer.loginAs("viewer" + id);
        checker.checkView(archivedId);
        assertThrows(PermissionDeniedException.class, () -> checker.checkIsAllowedToCommentOnTask(archivedId + "/Phase1/Task1"));
        TestServer.loginAs("stranger" + id);
        assertThrows(PermissionDeniedException.class, () -> checker.checkView(archivedId));
    }

    /**
     * A release in a new folder whose teams are Viewers (release view) and Ops (no permission); its
     * first task has an owner, its second the team Ops.
     */
    private void createRelease() {
        TestServer.bean(FolderPersistence.class).insert(folderId, "Applications", "{}");
        TestServer.bean(TeamService.class).saveTeamsToPlatform(folderId, new ArrayList<>(List.of(
                team(null, "Viewers", "viewer" + id, XLReleasePermissions.VIEW_RELEASE.getPermissionName()), team(null, "Ops", "ops" + id))));
        Task owned = newTask().withId(releaseId + "/Phase1/Task1").build();
        owned.setOwner("owner" + id);
        Task ofTeam = newTask().withId(releaseId + "/Phase1/Task2").build();
        ofTeam.setTeam("Ops");
        TestServer.bean(SqlReleaseRepository.class).create(newRelease().withId(releaseId).withTitle("S21")
                .withPhases(newPhase().withId(releaseId + "/Phase1").withTasks(owned, ofTeam).build()).build(), folderId);
    }

    private static Team team(String containerId, String name, String member, String... permissions) {
        Team team = new Team();
        team.setId(containerId == null ? null : containerId + "/Team" + name);
        team.setTeamName(name);
        team.setMembers(new ArrayList<>(List.of(member)));
        team.setPermissions(new ArrayList<>(List.of(permissions)));
        return team;
    }
}
