package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.ScriptHelper;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.ScriptCallback;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.script.UnsupportedScriptService;
import com.torrotro.xlrelease.user.User;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Consumer;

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

    public void executeFailureHandler(T task) {
        scriptServiceFor(task).executeFailureHandler(task);
    }

    /**
     * The service that accepts the task's script file, else the one of the unsupported engine.
     */
    protected ScriptService scriptServiceFor(T task) {
        String script = task instanceof CustomScriptTask ? ((CustomScriptTask) task).getScriptPath() : ScriptHelper.getScriptLocation(task);
        ScriptService unsupported = null;
        for (ScriptService service : scriptServices) {
            if (service.accepts(script)) {
                return service;
            }
            if (UnsupportedScriptService.UNSUPPORTED_ENGINE.equals(service.engine())) {
                unsupported = service;
            }
        }
        return unsupported;
    }

    protected ScriptCallback onSuccess(T task) {
        return callback(task, log -> releaseActorService.completeTask(task.getId(), null));
    }

    protected ScriptCallback onFailure(T task) {
        return callback(task, log -> releaseActorService.failTaskManually(task.getId(), log));
    }

    /**
     * Executes the task once its precondition returned True and, when it checks its attributes,
     * every facet script did. A precondition that is not True skips the task; an error, or a facet
     * that is not available, fails it.
     */
    public void run(T task) {
        if (task.getPrecondition() != null && !task.getPrecondition().isBlank()) {
            scriptServiceFor(task).executePrecondition(task, callback(task, log -> checkFacetsAndExecute(task)),
                    callback(task, log -> releaseActorService.skipTask(task.getId(), log, User.SYSTEM)), onFailure(task));
        } else {
            checkFacetsAndExecute(task);
        }
    }

    private void checkFacetsAndExecute(T task) {
        if (task.isCheckAttributes() && task.getFacets().stream().anyMatch(facet -> facet.hasProperty(ScriptHelper.SCRIPT_LOCATION))) {
            scriptServiceFor(task).executeFacetCheck(task, callback(task, log -> execute(task)), onFailure(task), onFailure(task));
        } else {
            execute(task);
        }
    }

    private ScriptCallback callback(T task, Consumer<String> action) {
        return new ScriptCallback() {
            @Override
            public void run() {
                if (isStillExecuting(task)) {
                    action.accept(executionLog);
                }
            }
        };
    }

    /**
     * False once the task was aborted or runs again.
     */
    private boolean isStillExecuting(T task) {
        return Objects.equals(task.getExecutionId(), taskRepository.findById(task.getId()).getExecutionId());
    }
}
