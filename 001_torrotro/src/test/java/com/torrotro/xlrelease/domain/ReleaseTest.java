/*
 * Tests a release with three phases: Phase1 holds a plain task, Phase2 a task group with a nested
 * task of the same title, and Phase3 is empty. The tests cover finding tasks, inserting and moving
 * phases, permissions of an archived release, and setting variable values. JUnit builds a new
 * instance for each test method, so the fields are rebuilt and changes to phases or variables do
 * not carry over between tests.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.Role;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ReleaseTest {

    private static final String R = "Applications/Release1";

    private final Task deploy = newTask().withId(R + "/Phase1/Task1").withTitle("Deploy").build();
    /**
     * Its id lies under the group's id, one level deeper than a plain task.
     */
    private final Task grouped = newTask().withId(R + "/Phase2/Task2/Task1").withTitle("Deploy").build();
    private final TaskGroup group = new TaskGroup();
    private final Release release = newRelease().withId(R).withPhases(
            newPhase().withId(R + "/Phase1").withTitle("Test").withTasks(deploy).build(),
            newPhase().withId(R + "/Phase2").withTitle("Prod").withTasks(group).build(),
            newPhase().withId(R + "/Phase3").withTitle("Done").build()).build();

    {
        // The instance initializer runs after the field initializers above, so the group is
        // already inside Phase2 when its id and child task are set.
        group.setId(R + "/Phase2/Task2");
        group.setTasks(List.of(grouped));
    }

    @Test
    public void findsTasksByIdAndByPhaseAndTaskTitle() {
        assertSame(grouped, release.getTask(R + "/Phase2/Task2/Task1"));
        // The nested task reports the release as its own, even though it sits inside the group.
        assertSame(release, grouped.getRelease());
        // An unknown task id throws NotFoundException.
        assertThrows(NotFoundException.class, () -> release.getTask(R + "/Phase1/Task9"));
        // A null phase title searches all phases and finds both tasks titled Deploy in phase
        // order; giving "Prod" limits the search to Phase2.
        assertEquals(List.of(deploy, grouped), release.getTasksByTitle(null, "Deploy"));
        assertEquals(List.of(grouped), release.getTasksByTitle("Prod", "Deploy"));
    }

    @Test
    public void insertsAndMovesPlannedPhases() {
        Phase below = newPhase().withId(R + "/Phase4").build();
        // Phase4 is inserted right after Phase1, so it is at index 1 and is linked to the release.
        release.addBelow(R + "/Phase1", below);
        assertSame(below, release.getPhase(1));
        assertSame(release, below.getRelease());

        // movePhase returns the moved phase; moving from index 1 to 3 puts Phase4 last of the
        // four.
        assertSame(below, release.movePhase(1, 3));
        assertEquals(R + "/Phase4", release.getPhase(3).getId());

        release.getPhase(0).setStatus(PhaseStatus.COMPLETED);
        // With the phase at index 0 completed, moving another phase to index 0, in front of it, is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> release.movePhase(2, 0));
    }

    @Test
    public void anArchivedReleaseGivesThePermissionsOfTheTeamsOfAUser() {
        Team byMember = new Team();
        byMember.setMembers(List.of("alice"));
        byMember.setPermissions(List.of("release#view"));
        Team byRole = new Team();
        byRole.setRoles(List.of("ops"));
        byRole.setPermissions(List.of("release#edit"));
        release.setTeams(List.of(byMember, byRole));
        // Permissions are then worked out from the team lists set just above.
        release.setArchived(true);

        // alice matches by membership alone, so she gets only the view permission.
        assertEquals(Set.of("release#view"), release.getPermissions(List.of("alice"), List.of()));
        // bob is not a member, but he holds the role named ops, so he gets the edit permission of
        // the role-based team.
        assertEquals(Set.of("release#edit"), release.getPermissions(List.of("bob"), List.of(new Role("1", "ops"))));
        // A role named dev matches no team, which gives an empty set.
        assertTrue(release.getPermissions(List.of("bob"), List.of(new Role("2", "dev"))).isEmpty());
    }

    @Test
    public void setsVariableValuesAndAddsMissingVariables() {
        StringVariable host = new StringVariable();
        host.setKey("host");
        release.getVariables().add(host);

        // Keys are given as ${key} placeholders and reach the existing host variable.
        release.setVariableValues(Map.of("${host}", "db1"));
        // No secret variable exists yet, so one is added, and it is of the password kind.
        release.setPasswordVariableValues(Map.of("${secret}", "s3cr3t"));

        assertEquals("db1", host.getValue());
        assertInstanceOf(PasswordStringVariable.class, release.getVariablesByKeys().get("secret"));
        // The map of string values is keyed by placeholder and includes the password variable's
        // value.
        assertEquals(Map.of("${host}", "db1", "${secret}", "s3cr3t"), release.getAllStringVariableValues());
    }
}
