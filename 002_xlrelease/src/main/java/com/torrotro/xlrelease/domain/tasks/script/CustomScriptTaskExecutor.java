/*
 * Executes custom script tasks through the base executor's script-service lookup, and replaces the
 * success callback so a task can run in several steps. After each successful script the stored
 * task is read again. If it holds a next script, a scheduler thread waits the interval and runs
 * that script through execute. Otherwise the base success callback completes the task with the
 * script's log. Failure handling is the base one.
 */
package com.torrotro.xlrelease.domain.tasks.script;

import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.tasks.BaseScriptTaskExecutor;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.ScriptCallback;
import com.torrotro.xlrelease.script.ScriptService;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs custom script tasks; a script that schedules a next script has it run after its interval
 * (in seconds) instead of ending the task.
 */
@Component
public class CustomScriptTaskExecutor extends BaseScriptTaskExecutor<CustomScriptTask> {

    /**
     * Runs executeNextScript away from the callback's thread; the interval sleep happens on the
     * scheduler's thread.
     */
    private final Scheduler scheduler;

    @Autowired
    public CustomScriptTaskExecutor(TaskRepository taskRepository, ReleaseActorService releaseActorService, Collection<? extends ScriptService> scriptServices,
                                    Scheduler scheduler) {
        super(taskRepository, releaseActorService, scriptServices);
        this.scheduler = scheduler;
    }

    @Override
    public Class<? extends CustomScriptTask> getTaskClass() {
        return CustomScriptTask.class;
    }

    @Override
    public void execute(CustomScriptTask task) {
        scriptServiceFor(task).executeCustomScriptTask(task, onSuccess(task), onFailure(task));
    }

    @Override
    protected ScriptCallback onSuccess(CustomScriptTask task) {
        ScriptCallback endTask = super.onSuccess(task);
        return new ScriptCallback() {
            @Override
            public void run() {
                // The task is read again from the repository, because the object passed in holds
                // the state from before the script ran.
                CustomScriptTask saved = (CustomScriptTask) taskRepository.findById(task.getId());
                if (saved.hasNextScriptToExecute()) {
                    scheduler.execute(() -> executeNextScript(saved));
                } else {
                    // The log is copied onto the base callback because that callback hands its own
                    // executionLog field to the action. It still checks that this run is the
                    // current one before completing the task.
                    endTask.setExecutionLog(executionLog);
                    endTask.run();
                }
            }
        };
    }

    /**
     * Runs the next script after the interval, unless the run was aborted or replaced meanwhile.
     */
    private void executeNextScript(CustomScriptTask task) {
        try {
            // A null interval means no wait. For example, an interval of 5 sleeps five seconds
            // before the repository is read again.
            TimeUnit.SECONDS.sleep(task.getInterval() == null ? 0 : task.getInterval());
        } catch (InterruptedException e) {
            // Restores the interrupt flag and drops the next script, leaving the task as it is.
            Thread.currentThread().interrupt();
            return;
        }
        CustomScriptTask current = (CustomScriptTask) taskRepository.findById(task.getId());
        // Compares the execution id that was saved when this step was scheduled, so a task that
        // was aborted, restarted or finished meanwhile does not run the script.
        if (current.isInProgress() && current.isStillExecutingScript(task.getExecutionId())) {
            execute(current);
        }
    }
}
