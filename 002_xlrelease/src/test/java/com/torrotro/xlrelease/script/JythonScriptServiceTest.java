/*
 * Tests the Jython script service on the running test server by wrapping each task in a one-phase
 * release, storing that release as in progress, starting the task through the release actor
 * service and polling the stored task until it ends. The helpers form a chain: newTask builds the
 * unstored release, scriptTask and checkedTask add a script, a precondition and facets, start
 * stores the release and starts the task, and run also waits for an end status. reload and
 * comments read back what the server stored. The value-provider and trigger tests call the service
 * directly instead. Logins live in the Spring security context, which is cleared after every test.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.security.sql.SqlUserService;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.actors.triggers.TriggerExecutionSupport.ReleaseTriggerResults;
import com.torrotro.xlrelease.builder.PhaseBuilder;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.xlrelease.domain.PythonScript.DEFAULT_MAX_OUTPUT_PROPERTY_SIZE;
import static com.torrotro.xlrelease.script.DefaultScriptService.OUTPUT_TOO_LONG_MESSAGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JythonScriptServiceTest {

    /**
     * Looked up once per test instance from the shared test server; tests that run tasks reach the
     * service only through the actor service, never by calling this field.
     */
    private final JythonScriptService scriptService = TestServer.bean(JythonScriptService.class);

    @AfterEach
    void logout() {
        // TestServer.loginAs leaves an authentication in this thread's security context; clearing
        // it keeps the next test from running as that user.
        SecurityContextHolder.clearContext();
    }

    @Test
    void S14_scriptTaskWorksWithVariablesOutputAndTheTaskApi() throws Exception {
        // scriptTask sets name to world, so the first print gives "hello world" and ${name} is
        // replaced to give "interpolated=world". The script also writes the release variable
        // greeting and the global variable global.s14, and the asserts find each one in stored
        // state.
        Task task = run(scriptTask("print 'hello ' + releaseVariables['name']\nprint 'interpolated=${name}'\n"
                + "releaseVariables['greeting'] = 'hi ' + releaseVariables['name']\nglobalVariables['global.s14'] = 'set'"));
        assertEquals(TaskStatus.COMPLETED, task.getStatus());
        assertEquals("hi world", task.getRelease().getVariablesByKeys().get("greeting").getValue());
        assertEquals("set", TestServer.bean(VariableService.class).findGlobalVariablesOrEmpty().getVariablesByKeys().get("global.s14").getValue());
        assertTrue(comments(task).contains("hello world") && comments(task).contains("interpolated=world"), comments(task));

        // With interpolation switched off, ${name} is expected to be printed as written, and the
        // raised exception is expected to fail the task and show in the comments after that
        // output.
        ScriptTask notInterpolated = (ScriptTask) scriptTask("print 'before ${name}'\nraise Exception('boom')");
        notInterpolated.setIgnoreScriptVariableInterpolation(true);
        Task failed = run(notInterpolated);
        assertEquals(TaskStatus.FAILED, failed.getStatus());
        assertTrue(comments(failed).contains("before ${name}") && comments(failed).contains("Exception: boom"), comments(failed));

        // sys.exit(0) is expected to end the script as a success, so the raise after it never
        // runs.
        assertEquals(TaskStatus.COMPLETED, run(scriptTask("import sys\nsys.exit(0)\nraise Exception('not here')")).getStatus());

        // The task API call is made under the release's script user, so admin credentials go on
        // the release before it is stored; the title is "Task S14" because scriptTask always names
        // its task S14.
        Task withApi = scriptTask("print taskApi.getTask(task.getId()).getTitle()");
        withApi.getRelease().setScriptUsername("admin");
        withApi.getRelease().setScriptUserPassword("admin");
        assertTrue(comments(run(withApi)).contains("Task S14"));

        // start is used instead of run because this task need not reach an end status; the check
        // instead waits until the stored release, built with one phase, holds two.
        Task restarting = start(scriptTask("from com.torrotro.xlrelease.service import RestartPhasesException\n"
                + "from com.torrotro.xlrelease.repository import PhaseVersion\n"
                + "raise RestartPhasesException(release.id, release.phases[0].id, task.id, PhaseVersion.LATEST, False)"));
        assertTrue(waitFor(() -> reload(restarting).getRelease().getPhases().size() == 2), comments(reload(restarting)));
    }

    @Test
    void S15_customScriptTaskSetsItsOutputVariableAndSchedulesItsNextScript() throws Exception {
        // outputVariable runs the test.Echo task and reads the release variable out; with a limit
        // of 3, "abcdef" is expected to be cut to "abc" behind OUTPUT_TOO_LONG_MESSAGE.
        assertEquals("hello", outputVariable("hello", DEFAULT_MAX_OUTPUT_PROPERTY_SIZE));
        assertEquals(OUTPUT_TOO_LONG_MESSAGE + "abc", outputVariable("abcdef", 3));
        // The input poll is expected to come back as "poll done" rather than as the echoed input,
        // which is the case the test name ties to the next scheduled script.
        assertEquals("poll done", outputVariable("poll", DEFAULT_MAX_OUTPUT_PROPERTY_SIZE));
    }

    @Test
    void S16_preconditionsAndFacetChecksDecideWhetherTheTaskRuns() throws Exception {
        // The precondition's result decides the outcome: False skips the task, True lets it
        // complete, and a raised error fails it and puts the Python error name in the comments.
        assertEquals(TaskStatus.SKIPPED, run(checkedTask("result = False")).getStatus());
        assertEquals(TaskStatus.COMPLETED, run(checkedTask("result = True")).getStatus());
        Task error = run(checkedTask("result = 1 / 0"));
        assertEquals(TaskStatus.FAILED, error.getStatus());
        assertTrue(comments(error).contains("ZeroDivisionError"), comments(error));

        // Here there is no precondition and only facet flags: all facets available lets the task
        // complete, while one unavailable facet fails it.
        assertEquals(TaskStatus.COMPLETED, run(checkedTask(null, true, true)).getStatus());
        assertEquals(TaskStatus.FAILED, run(checkedTask(null, true, false)).getStatus());
    }

    @Test
    void S17_failureHandlerRecoversTheTaskOrIsStoppedAtItsTimeout() throws Exception {
        Task skipped = scriptTask("raise Exception('boom')");
        skipped.setTaskFailureHandlerEnabled(true);
        skipped.setTaskRecoverOp(TaskRecoverOp.SKIP_TASK);
        // run returns at the first end status, which may still be FAILED before the handler acts,
        // so the test waits again for SKIPPED.
        run(skipped);
        assertTrue(waitFor(() -> reload(skipped).getStatus() == TaskStatus.SKIPPED));

        Task handled = scriptTask("raise Exception('boom')");
        handled.setTaskFailureHandlerEnabled(true);
        handled.setTaskRecoverOp(TaskRecoverOp.RUN_SCRIPT);
        // The handler sleeps 20 seconds, far past the 2-second timeout named in the expected
        // comment, so it can only end by being interrupted.
        handled.setFailureHandler("import time\nprint 'handling'\ntime.sleep(20)");
        run(handled);
        assertTrue(waitFor(() -> comments(reload(handled)).contains("interrupted sleep")), comments(reload(handled)));
        assertTrue(comments(reload(handled)).contains("handling"));
        assertTrue(comments(reload(handled)).contains("was terminated due to timeout of [2] seconds"));
    }

    @Test
    void S18_scriptValueProviderGivesTheVariableItsValues() {
        TestServer.loginAs("admin");
        // The test.Values provider with prefix v is expected to give v0, v1 and then the user the
        // script ran as; this release has no script user, so that user is the logged-in admin.
        assertEquals(List.of("v0", "v1", "admin"), valuesOf(storedRelease("S18", null, null)));
    }

    @Test
    void S19_releaseTriggerScriptGivesItsStateAndVariables() {
        // A test.Poll trigger starting from state a is expected to move to state ax and to give
        // the variable commitId derived from that new state, c-ax.
        ReleaseTrigger trigger = Type.valueOf("test.Poll").getDescriptor().newInstance("Triggers/S19");
        trigger.setTriggerState("a");

        ReleaseTriggerResults results = scriptService.executeTrigger(trigger);

        assertEquals("ax", results.triggerState());
        assertEquals(Map.of("commitId", "c-ax"), results.variables());
    }

    @Test
    void S22_scriptsRunAsTheReleaseScriptUserAndTheCallerIsRestored() throws Exception {
        TestServer.bean(SqlUserService.class).create("s22", "secret");
        TestServer.loginAs("admin");
        // The last value s22 shows that the provider ran as the release's script user, and the
        // next assert shows that the caller is admin again afterwards.
        assertEquals(List.of("v0", "v1", "s22"), valuesOf(storedRelease("S22", "s22", "secret")));
        assertEquals("admin", Permissions.getAuthenticatedUserName());

        Task task = scriptTask("print 'ran'");
        task.getRelease().setScriptUsername("s22");
        // The user s22 exists but the password is wrong, so the task is expected to fail with Bad
        // credentials in its comments.
        task.getRelease().setScriptUserPassword("wrong");
        Task failed = run(task);
        assertEquals(TaskStatus.FAILED, failed.getStatus());
        assertTrue(comments(failed).contains("Bad credentials"), comments(failed));
    }

    private Collection<Object> valuesOf(Release release) {
        // Takes the release's first variable, so the release must have at least one; storedRelease
        // always gives it exactly one. The provider's id is nested under the variable's id.
        Variable variable = release.getVariables().get(0);
        ScriptValueProviderConfiguration provider = Type.valueOf("test.Values").getDescriptor().newInstance(variable.getId() + "/valueProvider");
        provider.setProperty("prefix", "v");
        variable.setValueProvider(provider);
        return scriptService.executeScriptValueProvider(provider);
    }

    /**
     * A stored release with one variable, run by the script user when one is given.
     */
    private static Release storedRelease(String name, String scriptUsername, String scriptUserPassword) {
        Release release = newTask(name, "xlrelease.ScriptTask").getRelease();
        release.setScriptUsername(scriptUsername);
        release.setScriptUserPassword(scriptUserPassword);
        // The single entry choice gives the release its one variable at index 0, and the next line
        // nests its id under the release id before the release is stored.
        release.setVariableValues(Map.of("choice", ""));
        release.getVariables().get(0).setId(release.getId() + "/Variable1");
        return TestServer.bean(SqlReleaseRepository.class).create(release, "Applications");
    }

    private String outputVariable(String message, int maxOutputPropertySize) throws Exception {
        CustomScriptTask task = (CustomScriptTask) newTask("S15", "test.Echo");
        task.getPythonScript().setProperty("message", message);
        // echo is bound to ${out}, so the task's output is expected in the release variable out,
        // which is read back after a check that the task completed.
        task.getPythonScript().setProperty("echo", "${out}");
        task.getPythonScript().setMaxOutputPropertySize(maxOutputPropertySize);
        Task ended = run(task);
        assertEquals(TaskStatus.COMPLETED, ended.getStatus(), comments(ended));
        return (String) ended.getRelease().getVariablesByKeys().get("out").getValue();
    }

    private static Task scriptTask(String script) {
        ScriptTask task = (ScriptTask) newTask("S14", "xlrelease.ScriptTask");
        task.setScript(script);
        // Every script task gets the title S14 and a release variable name=world, which the S14
        // scripts print.
        task.getRelease().setVariableValues(Map.of("name", "world"));
        return task;
    }

    /**
     * Stores the task's release in progress, starts the task and waits until it has ended.
     */
    private static Task run(Task task) throws Exception {
        // start returns at once, so this polls the stored task until it reaches COMPLETED, SKIPPED
        // or FAILED and then returns a fresh copy of it.
        start(task);
        assertTrue(waitFor(() -> List.of(TaskStatus.COMPLETED, TaskStatus.SKIPPED, TaskStatus.FAILED).contains(reload(task).getStatus())));
        return reload(task);
    }

    private static Task start(Task task) {
        Release release = task.getRelease();
        // The release, its first phase and the task are set to states from which the actor will
        // start the task, before anything is stored.
        release.setStatus(ReleaseStatus.IN_PROGRESS);
        release.getPhases().get(0).setStatus(PhaseStatus.IN_PROGRESS);
        task.setStatus(TaskStatus.PENDING);
        // Runs before create, so the variables are stored with the ids that fixUpVariableIds
        // settles from the release id.
        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), TestServer.bean(CiIdService.class));
        TestServer.bean(SqlReleaseRepository.class).create(release, "Applications");
        TestServer.bean(ReleaseActorService.class).startTask(task.getId(), null);
        // Returns the same in-memory task without reloading it; callers use reload to see its
        // later status.
        return task;
    }

    private static Task reload(Task task) {
        // Reads the task again from storage, so status and comments reflect what the server
        // changed rather than the in-memory object.
        return TestServer.bean(TaskRepository.class).findById(task.getId());
    }

    private static String comments(Task task) {
        // Joins all comment texts with newlines, so one contains call can match text from any
        // comment.
        return task.getComments().stream().map(Comment::getText).collect(Collectors.joining("\n"));
    }

    /**
     * Whether the condition holds within 30 seconds.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 tries 100 ms apart make about 30 seconds. The condition is tested before each sleep,
        // so a condition that already holds returns at once. Returning false instead of throwing
        // lets the caller's assertTrue report its own message.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static Task checkedTask(String precondition, boolean... facetsAvailable) {
        Task task = scriptTask("print 'ran'");
        task.setPrecondition(precondition);
        // Passing no flags turns attribute checks off and adds no facets; each flag adds one
        // test.CheckedFacet whose id ends in the current facet count, for example /Facet0 and then
        // /Facet1.
        task.setCheckAttributes(facetsAvailable.length > 0);
        for (boolean available : facetsAvailable) {
            Facet facet = Type.valueOf("test.CheckedFacet").getDescriptor().newInstance(task.getId() + "/Facet" + task.getFacets().size());
            facet.setProperty("available", available);
            task.getFacets().add(facet);
        }
        return task;
    }

    /**
     * A task of the type in a new release, not stored yet.
     */
    private static Task newTask(String name, String type) {
        // The nanoTime suffix gives each release its own id, so releases stored in the same test
        // server do not collide.
        String releaseId = "Applications/Release" + name + System.nanoTime();
        Task task = Task.fromType(type);
        task.setId(releaseId + "/Phase1/Task1");
        task.setTitle("Task " + name);
        Release release = ReleaseBuilder.newRelease().withId(releaseId).withTitle(name)
                .withPhases(PhaseBuilder.newPhase().withId(releaseId + "/Phase1").withTasks(task).build()).build();
        // Callers reach the release only through task.getRelease(), so the children are linked
        // before the task is returned.
        release.linkChildren();
        return task;
    }
}
