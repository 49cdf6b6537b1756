package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.ScriptCallback;
import com.torrotro.xlrelease.script.ScriptService;

import java.util.Collection;

/**
 * Runs the automated tasks of one task class through the script service of their script's
 * engine; the callbacks end the task.
 */
public abstract class BaseScriptTaskExecutor<T extends Task> {

    protected TaskRepository taskRepository;
    protected ReleaseActorService releaseActorService;
    protected Collection<? extends ScriptService> scriptServices;

    public BaseScriptTaskExecutor(TaskRepository taskRepository, ReleaseActorService releaseActorService, Collection<? extends ScriptService> scriptServices) {
        this.taskRepository = taskRepository;
        this.releaseActorService = releaseActorService;
        this.scriptServices = scriptServices;
    }

    public abstract Class<? extends T> getTaskClass();

    public abstract void execute(T task);

    protected ScriptService scriptServiceFor(T task) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    protected ScriptCallback onSuccess(T task) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    protected ScriptCallback onFailure(T task) {
        throw new UnsupportedOperationException("issue [engine]");
    }
}
