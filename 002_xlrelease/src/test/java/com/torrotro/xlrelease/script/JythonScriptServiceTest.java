package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.actors.triggers.TriggerExecutionSupport.ReleaseTriggerResults;
import com.torrotro.xlrelease.domain.ReleaseTrigger;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JythonScriptServiceTest {

    private final JythonScriptService scriptService = TestServer.bean(JythonScriptService.class);

    @Test
    void S19_releaseTriggerScriptGivesItsStateAndVariables() {
        ReleaseTrigger trigger = Type.valueOf("test.Poll").getDescriptor().newInstance("Triggers/S19");
        trigger.setTriggerState("a");

        ReleaseTriggerResults results = scriptService.executeTrigger(trigger);

        assertEquals("ax", results.triggerState());
        assertEquals(Map.of("commitId", "c-ax"), results.variables());
    }
}
