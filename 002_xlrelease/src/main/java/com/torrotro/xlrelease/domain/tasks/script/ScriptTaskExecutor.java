/*
 * Runs script tasks. execute asks the base executor for the script service that matches the task.
 * It hands that service the task together with success and failure callbacks built by the base
 * class, and those callbacks report the outcome back.
 */
package com.torrotro.xlrelease.domain.tasks.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.tasks.BaseScriptTaskExecutor;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.ScriptService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScriptTaskExecutor extends BaseScriptTaskExecutor<ScriptTask> {

    @Autowired
    public ScriptTaskExecutor(TaskRepository taskRepository, ReleaseActorService releaseActorService, Collection<? extends ScriptService> scriptServices) {
        super(taskRepository, releaseActorService, scriptServices);
    }


    @Override
    public Class<? extends ScriptTask> getTaskClass() { return ScriptTask.class; }

    @Override
    public void execute(ScriptTask task) {
        // The callbacks are built per call from this task, so the chosen service reports
        // completion or failure for exactly this task.
        scriptServiceFor(task).executeScriptTask(task, onSuccess(task), onFailure(task));
    }
}
