/*
 * Drives task lifecycles through the task and gate REST endpoints, on releases written directly
 * through the repository. create gives each release a unique id and prefixes every phase and task
 * id with it. For an IN_PROGRESS release it also marks the first task of the first phase as
 * running, so a test begins with a live task. post sends an action, takes the id from the 200
 * response and returns that task's status re-read through status. The tests check how tasks change
 * state, how the release follows them, and which operations are refused.
 */
package com.torrotro.xlrelease.api.v1;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.domain.calendar.Blackout;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.service.CalendarService;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static com.torrotro.xlrelease.TestServer.admin;
import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TaskJobsTest {

    private static JsonNode json(HttpResponse<String> response, int status) throws Exception {
        // The status is asserted before the body is parsed, so a failed call reports the server's
        // message.
        assertEquals(status, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    private static String id(HttpResponse<String> response) throws Exception {
        return json(response, 200).get("id").asText();
    }

    private static String status(String taskId) throws Exception {
        return json(admin("GET", "/api/v1/tasks/" + taskId, null), 200).get("status").asText();
    }

    private static String post(String path, String body) throws Exception {
        // The status is fetched in a separate GET after the action, so it also reflects any
        // transitions the action started.
        return status(id(admin("POST", "/api/v1/tasks/" + path, body)));
    }

    /**
     * A stored release whose phases and tasks have their ids under it; one in progress runs the
     * first task of its first phase.
     */
    private static Release create(ReleaseStatus status, Phase... phases) {
        Release release = newRelease().withId("Applications/Release" + UUID.randomUUID().toString().replace("-", ""))
                .withTitle("release").withStatus(status).withPhases(phases).build();
        for (Phase phase : phases) {
            // Callers pass short ids such as "Phase1/Task1", and these become
            // "<releaseId>/Phase1/Task1". Later lines call getId() on task objects they built, so
            // they rely on this rewrite reaching those same objects.
            phase.setId(release.getId() + "/" + phase.getId());
            phase.getAllTasks().forEach(task -> task.setId(release.getId() + "/" + task.getId()));
        }
        // Only the first task of the first phase is set running, and every other task keeps the
        // status it was built with.
        if (status == ReleaseStatus.IN_PROGRESS) {
            phases[0].setStatus(PhaseStatus.IN_PROGRESS);
            phases[0].getTasks().get(0).setStatus(TaskStatus.IN_PROGRESS);
        }
        return TestServer.bean(SqlReleaseRepository.class).create(release, null);
    }

    private static Task task(String id, String title) {
        return newTask().withId(id).withTitle(title).build();
    }

    @Test
    public void S01_tasksAreEditedThroughTheTaskApi() throws Exception {
        // The template has two empty phases, so new tasks are added to the first and a copy goes
        // into the second.
        Release template = create(ReleaseStatus.TEMPLATE, newPhase().withId("Phase1").build(), newPhase().withId("Phase2").build());
        String phase1 = template.getPhase(0).getId();

        // The "${version}" in the description is what makes "version" the first entry of the
        // task's variables list.
        String manual = id(admin("POST", "/api/v1/tasks/" + phase1 + "/tasks", "{\"type\":\"xlrelease.Task\",\"title\":\"manual\",\"description\":\"${version}\"}"));
        String script = id(admin("POST", "/api/v1/tasks/" + phase1 + "/tasks", "{\"type\":\"xlrelease.ScriptTask\",\"title\":\"script\",\"script\":\"print(1)\"}"));
        assertEquals("manual", json(admin("GET", "/api/v1/tasks/" + manual, null), 200).get("title").asText());
        assertEquals("version", json(admin("GET", "/api/v1/tasks/" + manual + "/variables", null), 200).get(0).get("key").asText());

        JsonNode updated = json(admin("PUT", "/api/v1/tasks/" + script, "{\"type\":\"xlrelease.ScriptTask\",\"title\":\"deploy\",\"script\":\"print(2)\"}"), 200);
        assertEquals("print(2)", updated.get("script").asText());
        // Changing the type keeps the title "manual" while the type becomes the gate type.
        JsonNode changed = json(admin("POST", "/api/v1/tasks/" + manual + "/changeType?targetType=xlrelease.GateTask", null), 200);
        assertEquals("xlrelease.GateTask", changed.get("type").asText());
        assertEquals("manual", changed.get("title").asText());

        // The copy lands at position 0 of the second phase and gets a new id generated under that
        // phase.
        String copy = id(admin("POST", "/api/v1/tasks/" + script + "/copy?targetContainerId=" + template.getPhase(1).getId() + "&targetPosition=0", null));
        assertTrue(copy.startsWith(template.getPhase(1).getId() + "/Task"));
        // Two tasks are titled "deploy": the renamed script task and its copy.
        assertEquals(2, json(admin("GET", "/api/v1/tasks/byTitle?taskTitle=deploy&releaseId=" + template.getId(), null), 200).size());
        assertEquals(204, admin("DELETE", "/api/v1/tasks/" + copy, null).statusCode());
        assertEquals(404, admin("GET", "/api/v1/tasks/" + copy, null).statusCode());
    }

    @Test
    public void S02_tasksOfARunningReleaseEndAndTheReleaseGoesOn() throws Exception {
        UserInputTask input = new UserInputTask();
        input.setId("Phase1/Task3");
        Task pending = task("Phase2/Task4", "later");
        // This task is scheduled one hour ahead, so when Phase2 is reached it is still PENDING
        // instead of starting.
        pending.setScheduledStartDate(new Date(System.currentTimeMillis() + 3600_000));
        Release release = create(ReleaseStatus.IN_PROGRESS, newPhase().withId("Phase1").withTasks(task("Phase1/Task1", "first"), task("Phase1/Task2", "second"), input).build(),
                newPhase().withId("Phase2").withTasks(pending, task("Phase2/Task5", "last")).build());
        // The variable is marked as requiring a value and is attached to both the release and the
        // input task, which is why completing that task is refused until a value is supplied.
        StringVariable answer = new StringVariable();
        answer.setId(release.getId() + "/Variable1");
        answer.setKey("answer");
        answer.setRequiresValue(true);
        release.getVariables().add(answer);
        input.getVariables().add(answer);
        // The release was already stored by create, so the added variable needs a separate update.
        TestServer.bean(SqlReleaseRepository.class).update(release);
        String first = release.getId() + "/Phase1/Task1", second = release.getId() + "/Phase1/Task2", last = release.getId() + "/Phase2/Task5";

        // A task not yet reached becomes COMPLETED_IN_ADVANCE when completed early, and reopening
        // it returns it to PLANNED.
        assertEquals("COMPLETED_IN_ADVANCE", post(second + "/complete", "{\"comment\":\"early\"}"));
        assertEquals("PLANNED", post(second + "/reopen", "{\"comment\":\"not yet\"}"));
        // Completing the running first task moves execution on, so the reopened second task is now
        // IN_PROGRESS.
        assertEquals("COMPLETED", post(first + "/complete", "{\"comment\":\"done\"}"));
        assertEquals("done", json(admin("GET", "/api/v1/tasks/" + first, null), 200).get("comments").get(0).get("text").asText());
        assertEquals("IN_PROGRESS", status(second));

        // Failing a task fails the whole release. Retry restarts the task, and skipping it lets
        // the release return to IN_PROGRESS.
        assertEquals("FAILED", post(second + "/fail", "{\"comment\":\"broken\"}"));
        assertEquals(ReleaseStatus.FAILED, TestServer.bean(SqlReleaseRepository.class).findById(release.getId()).getStatus());
        assertEquals("IN_PROGRESS", post(second + "/retry", "{\"comment\":\"again\"}"));
        assertEquals("SKIPPED", post(second + "/skip", "{\"comment\":\"not needed\"}"));
        assertEquals(ReleaseStatus.IN_PROGRESS, TestServer.bean(SqlReleaseRepository.class).findById(release.getId()).getStatus());

        assertEquals("WAITING_FOR_INPUT", status(input.getId()));
        // The input task refuses completion with 400 until start supplies the required variable,
        // here with the value "42".
        assertEquals(400, admin("POST", "/api/v1/tasks/" + input.getId() + "/complete", "{\"comment\":\"done\"}").statusCode());
        assertEquals("IN_PROGRESS", post(input.getId() + "/start", "{\"variables\": [{\"type\": \"xlrelease.StringVariable\", \"key\": \"answer\", \"value\": \"42\"}]}"));
        assertEquals("COMPLETED", post(input.getId() + "/complete", "{\"comment\":\"answered\"}"));

        assertEquals("PENDING", status(pending.getId()));
        // startNow starts the task before its scheduled time of one hour ahead.
        assertEquals("IN_PROGRESS", post(pending.getId() + "/startNow", "{\"comment\":\"now\"}"));
        assertEquals("someone", json(admin("POST", "/api/v1/tasks/" + pending.getId() + "/assign/someone", null), 200).get("owner").asText());
        assertEquals(204, admin("PUT", "/api/v1/tasks/" + pending.getId() + "/lock", null).statusCode());
        assertTrue(json(admin("GET", "/api/v1/tasks/" + pending.getId(), null), 200).get("locked").asBoolean());
        assertEquals(204, admin("DELETE", "/api/v1/tasks/" + pending.getId() + "/lock", null).statusCode());
        assertFalse(json(admin("GET", "/api/v1/tasks/" + pending.getId(), null), 200).get("locked").asBoolean());

        // The status returned here is not checked. Completing the last task afterwards completes
        // Phase2 and the release.
        post(pending.getId() + "/complete", "{\"comment\":\"done\"}");
        assertEquals("COMPLETED", post(last + "/complete", "{\"comment\":\"done\"}"));
        Release completed = TestServer.bean(SqlReleaseRepository.class).findById(release.getId());
        assertEquals(ReleaseStatus.COMPLETED, completed.getStatus());
        assertEquals(PhaseStatus.COMPLETED, completed.getPhase(1).getStatus());
    }

    @Test
    public void S04_aGateCompletesWithItsConditionsCheckedAndItsDependencyCompleted() throws Exception {
        GateTask gateTask = new GateTask();
        gateTask.setId("Phase1/Task1");
        // The gate is the running task of its release, and the second task waits behind it.
        Release release = create(ReleaseStatus.IN_PROGRESS, newPhase().withId("Phase1").withTasks(gateTask, task("Phase1/Task2", "next")).build());
        // A separate running release serves as the gate's dependency target, and its only task is
        // completed near the end of the test.
        Release other = create(ReleaseStatus.IN_PROGRESS, newPhase().withId("Phase1").withTasks(task("Phase1/Task1", "other")).build());
        String gate = release.getPhase(0).getTasks().get(0).getId();

        // The first condition is created through the gates endpoint with no body, and the other
        // two through the task API. The third is then deleted again.
        String first = json(admin("POST", "/gates/" + gate + "/conditions", null), 200).get("id").asText();
        String second = id(admin("POST", "/api/v1/tasks/" + gate + "/conditions", "{\"title\":\"tested\"}"));
        String third = id(admin("POST", "/api/v1/tasks/" + gate + "/conditions", "{\"title\":\"unused\"}"));
        assertEquals(204, admin("DELETE", "/gates/conditions/" + third, null).statusCode());
        String candidates = admin("GET", "/gates/" + gate + "/dependency-target-candidates", null).body();
        // The candidates list the other release but not the gate's own release.
        assertTrue(candidates.contains(other.getId()) && !candidates.contains(release.getId()));
        // The title is "release" because create gives every release that title.
        assertEquals("release", json(admin("GET", "/gates/" + gate + "/dependency-target-candidates/" + other.getId(), null), 200).get("title").asText());
        String dependency = json(admin("POST", "/gates/" + gate + "/dependencies", "{\"targetId\":\"" + other.getId() + "\"}"), 200).get("id").asText();
        // The path segment is the percent-encoded form of "${other}", which adds a variable-based
        // dependency that is deleted right after through the task API.
        String variable = id(admin("POST", "/api/v1/tasks/" + gate + "/dependencies/%24%7Bother%7D", null));
        assertEquals(204, admin("DELETE", "/api/v1/tasks/" + variable, null).statusCode());
        assertTrue(admin("GET", "/api/v1/tasks/" + gate, null).body().contains(dependency));

        assertTrue(json(admin("PUT", "/gates/conditions/" + first, "{\"title\":\"approved\",\"checked\":true}"), 200).get("checked").asBoolean());
        json(admin("POST", "/api/v1/tasks/" + second, "{\"title\":\"tested\",\"checked\":true}"), 200);
        // With both conditions checked, the gate still waits on its dependency and stays
        // IN_PROGRESS.
        assertEquals("IN_PROGRESS", status(gate));
        post(other.getPhase(0).getTasks().get(0).getId() + "/complete", "{\"comment\":\"done\"}");
        // Once the other release's only task is completed, the gate completes and the next task in
        // its phase starts.
        assertEquals("COMPLETED", status(gate));
        assertEquals("IN_PROGRESS", status(release.getPhase(0).getTasks().get(1).getId()));
    }

    @Test
    public void S20_aTaskOfAnUnsupportedScriptEngineFails() throws Exception {
        // This task is built from its type name and placed second, so it runs only after the first
        // task is completed.
        Task groovy = Task.fromType("test.GroovyScript");
        groovy.setId("Phase1/Task2");
        Release release = create(ReleaseStatus.IN_PROGRESS, newPhase().withId("Phase1").withTasks(task("Phase1/Task1", "first"), groovy).build());
        post(release.getId() + "/Phase1/Task1/complete", "{\"comment\":\"done\"}");
        // The task runs asynchronously, so this polls up to 100 times at 100 ms, about 10 seconds.
        // It stops early once the status is FAILED, and on timeout it falls through to the
        // assertions.
        for (int i = 0; i < 100 && !status(groovy.getId()).equals("FAILED"); i++) {
            Thread.sleep(100);
        }
        assertTrue(admin("GET", "/api/v1/tasks/" + groovy.getId(), null).body().contains("unsupported script engine"));
        assertEquals(ReleaseStatus.FAILED, TestServer.bean(SqlReleaseRepository.class).findById(release.getId()).getStatus());
    }

    @Test
    public void groupsRunTheirTasksInOrderAndTasksDoneInAdvanceScheduledOrInABlackoutWaitForTheirTurn() throws Exception {
        TaskGroup group = new TaskGroup();
        group.setId("Phase1/Task2");
        // The group holds two child tasks, and the second one is skipped before the group is
        // reached.
        group.setTasks(new ArrayList<>(List.of(task("Phase1/Task2/Task3", "grouped"), task("Phase1/Task2/Task4", "skipped early"))));
        Task scheduled = task("Phase1/Task5", "scheduled");
        // The scheduled task becomes due two seconds from now, which is inside the 5-second
        // polling window below.
        scheduled.setScheduledStartDate(new Date(System.currentTimeMillis() + 2000));
        Task delayed = task("Phase1/Task6", "delayed");
        delayed.setDelayDuringBlackout(true);
        Release release = create(ReleaseStatus.IN_PROGRESS, newPhase().withId("Phase1").withTasks(task("Phase1/Task1", "first"), group, scheduled, delayed).build());
        String first = release.getId() + "/Phase1/Task1", grouped = group.getId() + "/Task3";

        // Skipping a task before it is reached gives SKIPPED_IN_ADVANCE, which becomes SKIPPED
        // when the group reaches it.
        assertEquals("SKIPPED_IN_ADVANCE", post(group.getId() + "/Task4/skip", "{\"comment\":\"not needed\"}"));
        post(first + "/complete", "{\"comment\":\"done\"}");
        // Completing the first task starts the group and its first child together.
        assertEquals("IN_PROGRESS", status(group.getId()));
        assertEquals("IN_PROGRESS", status(grouped));
        post(grouped + "/complete", "{\"comment\":\"done\"}");
        assertEquals("SKIPPED", status(group.getId() + "/Task4"));
        assertEquals("COMPLETED", status(group.getId()));
        assertEquals("PENDING", status(scheduled.getId()));
        // This polls up to 50 times at 100 ms, about 5 seconds, while the task is still PENDING.
        for (int i = 0; i < 50 && status(scheduled.getId()).equals("PENDING"); i++) {
            Thread.sleep(100);
        }
        assertEquals("IN_PROGRESS", status(scheduled.getId()));

        Blackout blackout = new Blackout();
        // The blackout runs from now for 60 seconds, so the delayed task is reached inside it.
        blackout.setStartDate(new Date());
        blackout.setEndDate(new Date(System.currentTimeMillis() + 60_000));
        TestServer.bean(CalendarService.class).addBlackout(blackout);
        post(scheduled.getId() + "/complete", "{\"comment\":\"done\"}");
        // Because the task is flagged to delay during a blackout, it is marked as postponed
        // instead of starting, and startNow overrides that.
        assertTrue(json(admin("GET", "/api/v1/tasks/" + delayed.getId(), null), 200).get("postponedDueToBlackout").asBoolean());
        assertEquals("IN_PROGRESS", post(delayed.getId() + "/startNow", "{\"comment\":\"now\"}"));
    }

    @Test
    public void operationsRefuseTasksInTheWrongState() throws Exception {
        Release release = create(ReleaseStatus.IN_PROGRESS, newPhase().withId("Phase1").withTasks(task("Phase1/Task1", "active"), task("Phase1/Task2", "planned")).build());
        Release other = create(ReleaseStatus.IN_PROGRESS, newPhase().withId("Phase1").withTasks(task("Phase1/Task1", "other")).build());
        String active = release.getId() + "/Phase1/Task1", planned = release.getId() + "/Phase1/Task2";

        // Each call is refused with 400 because of the task's or target's current state: the
        // running task cannot be deleted, retried or reopened.
        assertEquals(400, admin("DELETE", "/api/v1/tasks/" + active, null).statusCode());
        assertEquals(400, admin("POST", "/api/v1/tasks/" + active + "/retry", "{\"comment\":\"again\"}").statusCode());
        assertEquals(400, admin("POST", "/api/v1/tasks/" + active + "/reopen", "{\"comment\":\"again\"}").statusCode());
        // The planned task cannot be started now, copied into another running release, or changed
        // into a phase type.
        assertEquals(400, admin("POST", "/api/v1/tasks/" + planned + "/startNow", "{\"comment\":\"now\"}").statusCode());
        assertEquals(400, admin("POST", "/api/v1/tasks/" + planned + "/copy?targetContainerId=" + other.getPhase(0).getId() + "&targetPosition=0", null).statusCode());
        assertEquals(400, admin("POST", "/api/v1/tasks/" + planned + "/changeType?targetType=xlrelease.Phase", null).statusCode());
    }
}
