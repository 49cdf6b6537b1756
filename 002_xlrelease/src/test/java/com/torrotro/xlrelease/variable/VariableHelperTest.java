package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.service.SqlCiIdService;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class VariableHelperTest {

    @Test
    public void replacesKnownVariablesAndCollectsTheOthers() {
        Set<String> unresolved = new HashSet<>();
        assertEquals("deploy app to ${env}", VariableHelper.replaceAll("deploy ${name} to ${env}", Map.of("${name}", "app"), unresolved, false));
        assertEquals(Set.of("env"), unresolved);
        assertThrows(IllegalArgumentException.class, () -> VariableHelper.replaceAll("${env}", Map.of(), new HashSet<>(), true));
        assertTrue(VariableHelper.containsOnlyVariable("${env}"));
        assertFalse(VariableHelper.containsOnlyVariable("to ${env}"));
    }

    @Test
    public void newVariablesOfAPhaseAreAddedOnceWithIdsUnderTheRelease() {
        LocalBooter.boot();
        Phase phase = newPhase().withId("Applications/Release1/Phase1").withTitle("${stage}")
                .withTasks(newTask().withId("Applications/Release1/Phase1/Task1").withTitle("to ${env}").withDescription("${stage} ${env}").build()).build();
        Release release = newRelease().withId("Applications/Release1").withPhases(phase).build();
        StringVariable env = new StringVariable();
        env.setKey("env");
        release.getVariables().add(env);

        VariablePersistenceHelper.scanAndBuildNewVariables(release, phase, new SqlCiIdService());

        assertEquals(List.of("env", "stage"), List.copyOf(release.getVariablesByKeys().keySet()));
        assertTrue(release.getVariables().get(1).getId().startsWith("Applications/Release1/Variable"));
    }
}
