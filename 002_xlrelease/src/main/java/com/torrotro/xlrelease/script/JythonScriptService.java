/*
 * Plugs Jython into the default script service. It names the engine, claims .py files and supplies
 * the two callbacks that end a failure handler run. The execution work is done by the superclass,
 * with the injected JythonScriptExecutor and the password encrypter singleton. After a handler
 * succeeds, recoverCallback acts only on the skip-task recover operation; after a handler fails,
 * the fallback callback does nothing.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.user.User;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The script service of Jython (.py) scripts.
 */
@Component
public class JythonScriptService extends DefaultScriptService {

    public static final String ENGINE = "jython";

    /**
     * Uses the password encrypter of the server's key.
     */
    @Autowired
    public JythonScriptService(Scheduler scheduler, ReleaseActorService releaseActorService, ScriptLifeCycle scriptLifeCycle,
                               JythonScriptExecutor scriptExecutor, AuthenticationService authenticationService, ReleaseService releaseService,
                               VariableService variableService, PermissionChecker permissions, CiIdService ciIdService,
                               CommentService commentService, XlrConfig xlrConfig, XLReleaseEventBus eventBus, TaskRepository taskRepository,
                               ServerConfiguration serverConfiguration) {
        // The encrypter passed up is PasswordEncrypter.getInstance() rather than an injected bean;
        // every other dependency goes straight to the superclass.
        super(scheduler, releaseActorService, scriptLifeCycle, scriptExecutor, authenticationService, releaseService, variableService,
                permissions, ciIdService, commentService, xlrConfig, PasswordEncrypter.getInstance(), eventBus, taskRepository, serverConfiguration);
    }

    @Override
    public String engine() {
        return ENGINE;
    }

    @Override
    public boolean accepts(String filename) {
        // A null filename gives false instead of an exception, and the match is case-sensitive, so
        // script.PY is not accepted.
        return filename != null && filename.endsWith(".py");
    }

    /**
     * Skips the failed task when that is its recover operation; after a failure handler script the
     * task stays as the script left it.
     */
    @Override
    public ScriptCallback recoverCallback(Task task) {
        return new ScriptCallback() {
            @Override
            public void run() {
                // Any recover operation other than SKIP_TASK leaves the task untouched here.
                if (task.getTaskRecoverOp() == TaskRecoverOp.SKIP_TASK) {
                    // The skip runs as the system user and passes on the execution log that was
                    // set on this callback.
                    releaseActorService.skipTask(task.getId(), executionLog, User.SYSTEM);
                }
            }
        };
    }

    /**
     * A failing failure handler leaves the task failed; its output and error are in the task's
     * script output comment.
     */
    @Override
    public Function<Exception, ScriptCallback> fallbackCallback(Task task) {
        // The exception is ignored and run() does nothing, so no state changes after a failing
        // handler.
        return exception -> new ScriptCallback() {
            @Override
            public void run() {
            }
        };
    }
}
