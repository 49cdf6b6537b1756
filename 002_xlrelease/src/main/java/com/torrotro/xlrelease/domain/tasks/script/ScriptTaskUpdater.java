/*
 * Extends the default task update with the script fields. The generic fields are copied first,
 * then the script text and the interpolation switch are copied from the updated task onto the
 * original.
 */
package com.torrotro.xlrelease.domain.tasks.script;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;

import org.springframework.stereotype.Component;

@Component
public class ScriptTaskUpdater extends DefaultTaskUpdater {
    @Override
    public Class<? extends Task> getTaskClass() {
        return ScriptTask.class;
    }

    @Override
    public Changes update(Task original, Task updated) {
        Changes changes = super.update(original, updated);
        // Both tasks are cast without a check, so only ScriptTask pairs may be routed here; any
        // other type throws ClassCastException.
        ScriptTask updatedScriptTask = (ScriptTask) updated;
        ScriptTask originalScriptTask = (ScriptTask) original;
        originalScriptTask.setScript(updatedScriptTask.getScript());
        originalScriptTask.setIgnoreScriptVariableInterpolation(updatedScriptTask.isScriptInterpolationOff());
        return changes;
    }

}
