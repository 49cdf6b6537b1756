/*
 * Rejects every script request for an engine that has no implementation. Each task-related call
 * registers the task's execution id with the ScriptLifeCycle, then schedules a job that logs a
 * warning, reports it through the matching failure callback, and unregisters the id. A
 * value-provider request returns an empty list, and accepts always returns false, so this service
 * never claims a file.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UnsupportedScriptService implements ScriptService {
    private static final Logger logger = LoggerFactory.getLogger(UnsupportedScriptService.class);
    /**
     * The value returned by engine(), which identifies this service among the ScriptService
     * implementations.
     */
    public static final String UNSUPPORTED_ENGINE = "unsupported_engine";

    private Scheduler scheduler;
    private ScriptLifeCycle scriptLifeCycle;

    @Autowired
    public UnsupportedScriptService(Scheduler scheduler, ScriptLifeCycle scriptLifeCycle) {
        this.scheduler = scheduler;
        this.scriptLifeCycle = scriptLifeCycle;
    }

    @Override
    public void executeScriptTask(ResolvableScriptTask task, ScriptCallback onSuccess, ScriptCallback onFailure) {
        failScriptTask(task, onFailure);
    }

    @Override
    public void executeCustomScriptTask(CustomScriptTask task, ScriptCallback onSuccess, ScriptCallback onFailure) {
        failScriptTask(task, onFailure);
    }

    @Override
    public void executePrecondition(Task task, ScriptCallback preconditionValidCallback, ScriptCallback preconditionInvalidCallback, ScriptCallback preconditionExceptionCallback) {
        // Both precondition checks report through the exception callback, not the invalid one, so
        // the result is treated as an error rather than a false condition.
        failScriptTask(task, preconditionExceptionCallback);
    }

    @Override
    public void executeFacetCheck(Task task, ScriptCallback preconditionValidCallback, ScriptCallback preconditionInvalidCallback, ScriptCallback preconditionExceptionCallback) {
        failScriptTask(task, preconditionExceptionCallback);
    }

    @Override
    public void executeFailureHandler(Task task) {
        // A null callback means onException only logs the warning; there is no callback for it to
        // run.
        failScriptTask(task, null);
    }

    @Override
    public Collection<Object> executeScriptValueProvider(ScriptValueProviderConfiguration valueProviderConfiguration) {
        return Collections.emptyList();
    }

    @Override
    public String engine() {
        return UNSUPPORTED_ENGINE;
    }

    @Override
    public boolean accepts(String filename) {
        return false;
    }

    private void failScriptTask(Task task, ScriptCallback scriptCallback) {
        // Registration happens before scheduling, so the execution counts as active from this
        // point until the scheduled job has reported the failure.
        scriptLifeCycle.register(task.getExecutionId());
        scheduler.execute(() -> {
            onException(task.getId(), scriptCallback);
            // Runs after onException, which catches callback failures, so the id is unregistered
            // even when the callback throws.
            scriptLifeCycle.unregister(task.getExecutionId());
        });
    }

    private void onException(String taskId, ScriptCallback onFailure) {
        String errorMsg = String.format("Unable to execute '%s', unsupported script engine", taskId);
        logger.warn(errorMsg);
        // failure handlers have no callback to notify
        if (onFailure == null) {
            return;
        }
        // The message is stored as the execution log before run(), so the callback has it
        // available when it runs. Exceptions from the callback are logged and swallowed so the
        // scheduled job can still unregister the execution.
        try {
            onFailure.setExecutionLog(errorMsg);
            onFailure.run();
        } catch (Exception e) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, e);
        }
    }
}
