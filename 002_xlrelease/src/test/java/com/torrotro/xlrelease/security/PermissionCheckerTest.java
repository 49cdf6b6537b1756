/*
 * Checks PermissionChecker on the running test server. Each test stores folders, teams and
 * releases whose ids carry a random suffix per instance, logs in as team members and expects each
 * check either to pass or to throw PermissionDeniedException. Every team's one member is the team
 * name plus that suffix, so each login stands for one team. The first test covers folder teams,
 * the task owner and the task team; the second covers an archived release that carries its own
 * teams.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.security.PermissionDeniedException;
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
import static org.junit.jupiter.api.Assertions.assertThrows;

public class PermissionCheckerTest {
    /**
     * A random UUID with its dashes removed, appended to every id and user name so that runs
     * against the same server share no data.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final PermissionChecker checker = TestServer.bean(PermissionChecker.class);

    @Test
    public void S21_folderTeamsTaskOwnerAndTaskTeam() {
        // task is only a prefix; the two task ids are formed by appending 1 and 2.
        String folderId = "Applications/Folder" + id, task = folderId + "/Release1/Phase1/Task";
        TestServer.bean(FolderPersistence.class).insert(folderId, "Applications", "{}");
        // Viewers gets release#view on the folder, while Ops gets no permissions and matters only
        // as the team of the second task.
        TestServer.bean(TeamService.class).saveTeamsToPlatform(folderId, new ArrayList<>(List.of(team("Viewers", "release#view"), team("Ops"))));
        Task owned = newTask().withId(task + "1").build(), ofTeam = newTask().withId(task + "2").build();
        owned.setOwner("owner" + id);
        ofTeam.setTeam("Ops");
        TestServer.bean(SqlReleaseRepository.class).create(newRelease().withId(folderId + "/Release1")
                .withPhases(newPhase().withId(folderId + "/Release1/Phase1").withTasks(owned, ofTeam).build()).build(), folderId);

        TestServer.loginAs("Viewers" + id);
        // A viewer may see the owned task but may not comment on it.
        checker.checkViewTask(owned);
        assertThrows(PermissionDeniedException.class, () -> checker.checkIsAllowedToCommentOnTask(task + "1"));
        TestServer.loginAs("Ops" + id);
        // Ops may comment on its own team's task but, with no folder permission, may not view the
        // release.
        checker.checkIsAllowedToCommentOnTask(task + "2");
        assertThrows(PermissionDeniedException.class, () -> checker.checkView(folderId + "/Release1"));
        TestServer.loginAs("owner" + id);
        // The owner may comment on the task they own but not on the Ops task.
        checker.checkIsAllowedToCommentOnTask(task + "1");
        assertThrows(PermissionDeniedException.class, () -> checker.checkIsAllowedToCommentOnTask(task + "2"));
    }

    @Test
    public void archivedReleaseIsSeenByItsOwnTeams() {
        String archivedId = "Applications/Release" + id;
        Release archived = newRelease().withId(archivedId).build();
        archived.setTeams(List.of(team("Viewers", "release#view")));
        // The archived release is stored as JSON directly in the archive with only a Viewers team,
        // and no folder teams are set up for it.
        TestServer.bean(ArchivedReleases.class).insertRelease(archivedId, new PasswordEncryptingCiConverter().toJson(archived));

        TestServer.loginAs("Viewers" + id);
        // Viewers may view the archived release but not comment on its tasks; Ops, which is not
        // among its teams, may not even view it.
        checker.checkView(archivedId);
        assertThrows(PermissionDeniedException.class, () -> checker.checkIsAllowedToCommentOnTask(archivedId + "/Phase1/Task1"));
        TestServer.loginAs("Ops" + id);
        assertThrows(PermissionDeniedException.class, () -> checker.checkView(archivedId));
    }

    /**
     * A team whose member is its name followed by the test's id.
     */
    private Team team(String name, String... permissions) {
        // The members and permissions are put in new ArrayLists, not immutable lists.
        Team team = new Team();
        team.setTeamName(name);
        team.setMembers(new ArrayList<>(List.of(name + id)));
        team.setPermissions(new ArrayList<>(List.of(permissions)));
        return team;
    }
}
