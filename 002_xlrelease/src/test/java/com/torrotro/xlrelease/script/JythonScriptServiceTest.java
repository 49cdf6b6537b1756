package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.security.sql.SqlUserService;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.actors.triggers.TriggerExecutionSupport.ReleaseTriggerResults;
import com.torrotro.xlrelease.builder.PhaseBuilder;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JythonScriptServiceTest {

    private final JythonScriptService scriptService = TestServer.bean(JythonScriptService.class);

    @Test
    void S16_preconditionsAndFacetChecksDecideWhetherTheTaskRuns() throws Exception {
        assertEquals("invalid", precondition(newTask("S16", "xlrelease.ScriptTask"), "result = False").split(":")[0]);
        assertEquals("valid", precondition(newTask("S16", "xlrelease.ScriptTask"), "result = True").split(":")[0]);
        String error = precondition(newTask("S16", "xlrelease.ScriptTask"), "result = 1 / 0");
        assertTrue(error.startsWith("exception") && error.contains("ZeroDivisionError"), error);

        assertEquals("valid", facetCheck(true, true).split(":")[0]);
        assertEquals("invalid", facetCheck(true, false).split(":")[0]);
    }

    @Test
    void S18_scriptValueProviderGivesTheVariableItsValues() {
        TestServer.loginAs("admin");
        assertEquals(List.of("v0", "v1", "admin"), valuesOf(storedRelease("S18", null, null)));
    }

    @Test
    void S19_releaseTriggerScriptGivesItsStateAndVariables() {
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
        assertEquals(List.of("v0", "v1", "s22"), valuesOf(storedRelease("S22", "s22", "secret")));
        assertEquals("admin", Permissions.getAuthenticatedUserName());

        Task task = newTask("S22", "xlrelease.ScriptTask");
        task.getRelease().setScriptUsername("s22");
        task.getRelease().setScriptUserPassword("wrong");
        String failure = precondition(task, "result = True");
        assertTrue(failure.startsWith("exception") && failure.contains("Bad credentials"), failure);
    }

    private Collection<Object> valuesOf(Release release) {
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
        release.setVariableValues(Map.of("choice", ""));
        release.getVariables().get(0).setId(release.getId() + "/Variable1");
        return TestServer.bean(SqlReleaseRepository.class).create(release, "Applications");
    }

    private String precondition(Task task, String script) throws Exception {
        task.setPrecondition(script);
        Outcome outcome = new Outcome();
        scriptService.executePrecondition(task, outcome.callback("valid"), outcome.callback("invalid"), outcome.callback("exception"));
        return outcome.await();
    }

    private String facetCheck(boolean... available) throws Exception {
        Task task = newTask("S16", "xlrelease.ScriptTask");
        for (boolean value : available) {
            Facet facet = Type.valueOf("test.CheckedFacet").getDescriptor().newInstance(task.getId() + "/Facet" + task.getFacets().size());
            facet.setProperty("available", value);
            task.getFacets().add(facet);
        }
        Outcome outcome = new Outcome();
        scriptService.executeFacetCheck(task, outcome.callback("valid"), outcome.callback("invalid"), outcome.callback("exception"));
        return outcome.await();
    }

    /**
     * A task of the type in a new release in progress (kept in memory).
     */
    static Task newTask(String name, String type) {
        String releaseId = "Applications/Release" + name + System.nanoTime();
        Task task = Task.fromType(type);
        task.setId(releaseId + "/Phase1/Task1");
        task.setTitle(name);
        task.setExecutionId(name + System.nanoTime());
        Release release = ReleaseBuilder.newRelease().withId(releaseId).withTitle(name)
                .withPhases(PhaseBuilder.newPhase().withId(releaseId + "/Phase1").withTasks(task).build()).build();
        release.linkChildren();
        return task;
    }

    /**
     * The callback that ran first: its name and the script's log.
     */
    static class Outcome {
        private final CompletableFuture<String> ended = new CompletableFuture<>();

        ScriptCallback callback(String name) {
            return new ScriptCallback() {
                @Override
                public void run() {
                    ended.complete(name + ": " + executionLog);
                }
            };
        }

        String await() throws Exception {
            return ended.get(30, TimeUnit.SECONDS);
        }
    }
}
