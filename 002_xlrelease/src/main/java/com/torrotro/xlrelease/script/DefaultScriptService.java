/*
 * Runs the Jython scripts of release automation: script tasks, custom script tasks, preconditions,
 * facet checks, failure handlers, release triggers and script value providers. Task-bound runs
 * register the execution id with scriptLifeCycle and hand a job to the scheduler. On the worker
 * thread the job registers an output writer on the thread-local executionLog, logs in the script
 * user, builds an XlrScriptContext and evaluates the script through scriptExecutor. It then sends
 * results to releaseActorService and runs one callback, and in finally it logs out, removes the
 * writer and unregisters. saveScriptResults and saveCustomScriptResults load the task again, turn
 * script output into property values and variable changes, store the task and publish the
 * resulting operations. The executionLog writer and the MDC keys are per thread, so registering
 * and removing them must happen on the thread that runs the script.
 */
package com.torrotro.xlrelease.script;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plumbing.ExecutionOutputWriter;
import com.torrotro.deployit.plumbing.PollingExecutionOutputHandler;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.OverthereExecutionOutputHandler;
import com.torrotro.platform.script.jython.JythonSupport$;
import com.torrotro.platform.script.jython.ThreadLocalWriterDecorator;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.actors.triggers.TriggerExecutionSupport;
import com.torrotro.xlrelease.actors.triggers.TriggerExecutionSupport$;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.ScriptHelper;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.ReleaseVariablesUpdateOperation;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperation;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.RestartPhasesException;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.python.core.PyException;
import org.python.core.PyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;

/**
 * Recovery callbacks used by executeFailureHandler (recoverCallback, fallbackCallback) are not
 * declared in this class and reach it through its supertypes.
 */
public abstract class DefaultScriptService implements ScriptService, ExecuteRecoverCallback {
    /**
     * getClass() makes log lines carry the concrete subclass name, not this abstract class.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * MDC key holding the task id while a task script runs; removeWriter clears it on the same
     * thread.
     */
    private static final String MDC_KEY_TASK = "task";
    /**
     * MDC key holding the trigger id during executeTrigger; removeWriter clears it as well, so
     * both keys are dropped whichever one was set.
     */
    private static final String MDC_KEY_TRIGGER = "trigger";

    /**
     * Prepended by truncateValue to a cut-off output value, so a truncated value is longer than
     * the size limit by the length of this text.
     */
    public static final String OUTPUT_TOO_LONG_MESSAGE = "This value was too long and has been cut off at the end. ";
    /**
     * Built in the constructor; it takes the variable snapshots before a run and later diffs them
     * against what the script left behind.
     */
    private final ScriptVariables scriptVariables;

    protected Scheduler scheduler;
    protected ReleaseActorService releaseActorService;
    protected ScriptLifeCycle scriptLifeCycle;
    protected ScriptExecutor scriptExecutor;
    /**
     * One shared decorator that holds a separate writer per thread; each run registers its own
     * writer and reads the collected output through toString before closing it.
     */
    protected ThreadLocalWriterDecorator executionLog = JythonSupport$.MODULE$.outWriterDecorator();
    protected AuthenticationService authenticationService;
    private ReleaseService releaseService;
    protected PermissionChecker permissions;
    protected CiIdService ciIdService;
    protected CommentService commentService;
    protected XlrConfig xlrConfig;
    private XLReleaseEventBus eventBus;
    protected TaskRepository taskRepository;
    protected ServerConfiguration serverConfiguration;

    /**
     * variableService and passwordEncrypter are not kept in fields; they serve only to build
     * scriptVariables.
     */
    protected DefaultScriptService(Scheduler scheduler, ReleaseActorService releaseActorService, ScriptLifeCycle scriptLifeCycle,
                                ScriptExecutor scriptExecutor,
                                AuthenticationService authenticationService, ReleaseService releaseService,
                                VariableService variableService, PermissionChecker permissions, CiIdService ciIdService,
                                CommentService commentService, XlrConfig xlrConfig, PasswordEncrypter passwordEncrypter,
                                XLReleaseEventBus eventBus, TaskRepository taskRepository, ServerConfiguration serverConfiguration) {
        this.scheduler = scheduler;
        this.releaseActorService = releaseActorService;
        this.scriptLifeCycle = scriptLifeCycle;
        this.scriptExecutor = scriptExecutor;
        this.authenticationService = authenticationService;
        this.releaseService = releaseService;
        this.permissions = permissions;
        this.ciIdService = ciIdService;
        this.commentService = commentService;
        this.xlrConfig = xlrConfig;
        this.eventBus = eventBus;
        this.taskRepository = taskRepository;

        this.scriptVariables = new ScriptVariables(variableService, passwordEncrypter, ciIdService, eventBus);
        this.serverConfiguration = serverConfiguration;
    }

    @Override
    public void executeScriptTask(final ResolvableScriptTask task, final ScriptCallback onSuccess, final ScriptCallback onFailure) {
        // Registered on the calling thread before scheduling, and unregistered in the job's
        // finally block, so the execution id is known even while the job is still waiting in the
        // queue.
        scriptLifeCycle.register(task.getExecutionId());
        final Runnable runnable = () -> {
            // Must run inside the job because executionLog and MDC are thread local; registering
            // on the caller thread would attach the writer to the wrong thread.
            registerWriterForTask(task);
            XlrScriptContext scriptContext = null;
            // Variable snapshots taken before the script runs; ScriptTaskResults carries them next
            // to the new values so later code can tell what the script changed.
            Map<String, Variable> previousReleaseVariables = scriptVariables.initialReleaseVariables(task.getRelease());
            Map<String, Variable> previousGlobalVariables = scriptVariables.initialGlobalVariables();

            try {
                // Login happens inside the try so that the finally block logs the script user out
                // on every path, including a failed login.
                authenticationService.loginScriptUser(task);

                scriptContext = prepareScriptTaskContext(task, executionLog);

                // Unless interpolation is off, variable references in the script text are replaced
                // by the release's string variable values before evaluation.
                String script = task.isScriptInterpolationOff() ? task.getScript()
                        : VariableHelper.replaceAll(task.getScript(), task.getRelease().getAllStringVariableValues(), new HashSet<>(), false);
                // Script tasks are evaluated with policy permission checks on, unlike custom
                // script tasks.
                executeScript(script, scriptContext, task, true);

                // Results are saved before the success callback, so variable changes are handed
                // over before the task is reported as done.
                releaseActorService.saveScriptResults(task.getId(), new ScriptTaskResults(ScriptServiceHelper.extractReleaseVariables(scriptContext),
                        ScriptServiceHelper.extractGlobalVariables(scriptContext), previousReleaseVariables, previousGlobalVariables));

                runScriptCallback(executionLog, onSuccess, task.getId());
            } catch (ScriptException exception) {
                // Results are saved on a script error too, so variable changes made before the
                // error are not lost; scriptContext is set here because evaluation had started.
                try {
                    releaseActorService.saveScriptResults(task.getId(), new ScriptTaskResults(ScriptServiceHelper.extractReleaseVariables(scriptContext),
                            ScriptServiceHelper.extractGlobalVariables(scriptContext), previousReleaseVariables, previousGlobalVariables));
                    // A script that ends with sys.exit(0) raises an exception but counts as
                    // success.
                    if (isSystemExit0(exception)) {
                        runScriptCallback(executionLog, onSuccess, task.getId());
                    } else if (isRestartPhasesException(exception)) {
                        // The root cause is cast here; isRestartPhasesException has just checked
                        // that it is a RestartPhasesException.
                        onRestartPhasesException((RestartPhasesException) ExceptionUtils.getRootCause(exception), executionLog, onFailure, task);
                    } else {
                        onScriptException(exception, executionLog, onFailure, task.getId());
                    }
                } catch (Exception resultsException) {
                    // When saving results fails, the failure callback gets the original script
                    // exception text as the log prefix, followed by the saving error.
                    onException(resultsException, executionLog, onFailure, task.getId(), exception.toString() + "\n", "Exception saving script results of script task '{}':");
                    return;
                }
            } catch (Exception exception) {
                // Any non-script error, such as a login or context failure, fails the task with
                // the exception text added to the log.
                onException(exception, executionLog, onFailure, task.getId(), "Exception during execution:\n", "Unexpected exception during execution of script task '{}':");
            } finally {
                // Cleanup order: log out first, then close and drop the writer and MDC keys, then
                // unregister the execution id.
                authenticationService.logoutScriptUser();
                removeWriter();
                scriptLifeCycle.unregister(task.getExecutionId());
            }
        };
        scheduler.execute(runnable);
    }

    @Override
    public void executeCustomScriptTask(final CustomScriptTask task, final ScriptCallback onSuccess, final ScriptCallback onFailure) {
        // Registered before fixVariableMapping, which runs on the calling thread and may write the
        // task to the repository.
        scriptLifeCycle.register(task.getExecutionId());

        fixVariableMapping(task);

        final Runnable runnable = () -> {
            registerWriterForTask(task);

            String script;
            XlrScriptContext scriptContext = null;
            try {
                // The script is loaded before login; on an IOException the early return is outside
                // the later try/finally, so the writer and registration are cleaned up by hand and
                // there is no logout because no login happened.
                script = task.getPythonScript().getScript();
            } catch (IOException exception) {
                onException(exception, executionLog, onFailure, task.getId(), "Exception while loading script:\n", "Error while loading script on task '{}':");
                removeWriter();
                scriptLifeCycle.unregister(task.getExecutionId());
                return;
            }

            try {
                authenticationService.loginScriptUser(task);

                scriptContext = prepareCustomScriptTaskContext(task, executionLog);

                // Custom script tasks run without policy permission checks and without text
                // interpolation of the script.
                executeScript(script, scriptContext, task, false);
                // Status line, next script path and interval are read from the task after the
                // script has run and travel with the execution id, which saveCustomScriptResults
                // uses to drop results of an aborted run.
                releaseActorService.saveCustomScriptResults(task.getId(), new CustomScriptTaskResults(ScriptServiceHelper.extractTransitionalAndOutputPropertyValues(task, scriptContext),
                        task.getExecutionId(), task.getStatusLine(), task.getNextScriptPath(), task.getInterval()));
                runScriptCallback(executionLog, onSuccess, task.getId());
            } catch (ScriptException exception) {
                try {
                    // Unlike plain script tasks, results are saved only for sys.exit(0); any other
                    // script error saves nothing and fails the task.
                    if (isSystemExit0(exception)) {
                        releaseActorService.saveCustomScriptResults(task.getId(), new CustomScriptTaskResults(ScriptServiceHelper.extractTransitionalAndOutputPropertyValues(task, scriptContext),
                                task.getExecutionId(), task.getStatusLine(), task.getNextScriptPath(), task.getInterval()));
                        runScriptCallback(executionLog, onSuccess, task.getId());
                    } else if (isRestartPhasesException(exception)) {
                        onRestartPhasesException((RestartPhasesException) ExceptionUtils.getRootCause(exception), executionLog, onFailure, task);
                    } else {
                        onScriptException(exception, executionLog, onFailure, task.getId());
                    }
                } catch (Exception resultsException) {
                    // The failure callback gets the original script exception text followed by the
                    // error that occurred while saving.
                    onException(resultsException, executionLog, onFailure, task.getId(), exception.toString() + "\n", "Exception saving script results of custom script task '{}':");
                    return;
                }
            } catch (Exception exception) {
                onException(exception, executionLog, onFailure, task.getId(), "Exception during execution:\n", "Unexpected exception during execution of task '{}':");
            } finally {
                authenticationService.logoutScriptUser();
                removeWriter();
                scriptLifeCycle.unregister(task.getExecutionId());
            }
        };
        scheduler.execute(runnable);
    }

    /*
     Adds pre 5.0 variable mappings: an output property whose value consists only of a variable
     (like ${mongodb.host}) and that has no variable mapping yet gets the mapping
     pythonScript.<property>=<variable>. The task is saved when a mapping was added.
     */
    private void fixVariableMapping(CustomScriptTask task) {
        Collection<PropertyDescriptor> outputProperties = task.getPythonScript().getOutputProperties();
        boolean updated = false;
        for (PropertyDescriptor propertyDescriptor : outputProperties) {
            String propertyName = propertyDescriptor.getName();
            String fqPropertyName = "pythonScript." + propertyName;
            Object propertyValue = task.getPythonScript().getProperty(propertyName);
            // A mapping that already exists for the property is never overwritten, and only String
            // values are considered.
            if (propertyValue instanceof String && VariableHelper.containsOnlyVariable((String) propertyValue) && !task.getVariableMapping().containsKey(fqPropertyName)) {
                logger.debug("adding variable pre 5.0 [{}] with value [{}]", fqPropertyName, propertyValue);
                task.getVariableMapping().put(fqPropertyName, (String) propertyValue);
                updated = true;
            }
        }
        // The task is written only when at least one mapping was added, so most runs cause no
        // repository update here.
        if (updated) {
            taskRepository.update(task);
        }
    }


    /**
     * Runs synchronously on the calling thread and returns the trigger's results; any error is
     * logged and rethrown wrapped in a RuntimeException.
     */
    public TriggerExecutionSupport.ReleaseTriggerResults executeTrigger(final ReleaseTrigger releaseTrigger) {
        try {
            // The trigger MDC key is cleared by removeWriter inside executeScriptWithWriter once
            // the script finishes.
            MDC.put(MDC_KEY_TRIGGER, releaseTrigger.getId());
            XlrScriptContext scriptContext = makeScriptContext(releaseTrigger);
            String script = releaseTrigger.getScript();

            executeScriptWithWriter(script, scriptContext);

            // Results come from the context after evaluation: the values of the trigger type's
            // variables-category properties and its triggerState.
            return extractReleaseTriggerResults(scriptContext, releaseTrigger.getType());
        } catch (Exception e) {
            logger.error("Exception during trigger execution: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Default form: no policy permission checks and evaluation without the API.
     */
    public void executeScriptWithWriter(String script, XlrScriptContext scriptContext) {
        executeScriptWithWriter(script, scriptContext, false, false);
    }

    /**
     * Synchronous evaluation whose output goes only to the debug log; unlike task runs, nothing is
     * polled into task comments.
     */
    public void executeScriptWithWriter(String script, XlrScriptContext scriptContext, boolean checkPolicyPermissions, boolean withApi) {
        try {
            registerWriterWithHandlers(OutputHandler.debug(logger));

            if (withApi) {
                executeScriptWithApi(script, scriptContext, checkPolicyPermissions);
            } else {
                executeScript(script, scriptContext, checkPolicyPermissions);
            }
        } catch (Exception ex) {
            logger.error("Exception during script execution: ", ex);
            throw new RuntimeException(ex);
        } finally {
            removeWriter();
        }
    }

    @Override
    public void executePrecondition(final Task task, final ScriptCallback preconditionValidCallback,
                                    final ScriptCallback preconditionInvalidCallback,
                                    final ScriptCallback preconditionExceptionCallback) {
        // Same register/schedule/unregister pattern as script tasks, but one of three callbacks
        // decides the outcome instead of success or failure.
        scriptLifeCycle.register(task.getExecutionId());
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                registerWriterForTask(task);
                // The precondition text is evaluated as is, without variable interpolation.
                String script = task.getPrecondition();

                try {
                    authenticationService.loginScriptUser(task);

                    XlrScriptContext scriptContext = prepareScriptTaskContext(task, executionLog);

                    final Object statementResult = executeScript(script, scriptContext, task, true);
                    // A script can answer either through its last statement's value or by
                    // assigning a global named result.
                    final Object resultVariable = scriptContext.getAttribute("result");

                    // Neither channel produced a value, which counts as an error rather than an
                    // invalid precondition.
                    if (statementResult == null && resultVariable == null) {
                        executionLog.append("Precondition did not return anything\n");
                        preconditionExceptionCallback.setExecutionLog(executionLog.toString());
                        // Output is copied into the callback before the writer is closed, and the
                        // callback runs only after closing so the handlers have flushed.
                        closeWriter();
                        preconditionExceptionCallback.run();

                    } else if (isTrue(statementResult) || isTrue(resultVariable)) {
                        executionLog.append("Precondition is valid (returned True)\n");
                        preconditionValidCallback.setExecutionLog(executionLog.toString());
                        closeWriter();
                        preconditionValidCallback.run();
                    } else {
                        executionLog.append("Precondition is invalid (returned a value that is not True)\n");
                        preconditionInvalidCallback.setExecutionLog(executionLog.toString());
                        closeWriter();
                        preconditionInvalidCallback.run();
                    }

                } catch (Exception exception) {
                    onException(exception, executionLog, preconditionExceptionCallback, task.getId(), "Exception during execution:\n", "Unexpected exception during precondition check of script task '{}':");
                } finally {
                    authenticationService.logoutScriptUser();
                    removeWriter();
                    scriptLifeCycle.unregister(task.getExecutionId());
                }

            }

            // Only a Boolean true counts; null and other types give false.
            private boolean isTrue(Object preconditionResult) {
                return preconditionResult instanceof Boolean && (Boolean) preconditionResult;
            }
        });
    }

    @Override
    public void executeFacetCheck(final Task task, final ScriptCallback validCallback, final ScriptCallback invalidCallback, final ScriptCallback exceptionCallback) {
        scriptLifeCycle.register(task.getExecutionId());
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                registerWriterForTask(task);
                try {
                    // Only facets that have a scriptLocation property take part; the others are
                    // ignored.
                    List<Facet> facetsWithScript = task.getFacets().stream().filter(f -> f.hasProperty("scriptLocation")).collect(Collectors.toList());
                    // With no matching facet the flag stays false and none of the three callbacks
                    // runs.
                    boolean executeSuccessful = false;
                    for (Facet facetWithScript: facetsWithScript) {
                        String script = ScriptHelper.getScript(facetWithScript);

                        // Login and a fresh context happen on every iteration, so each facet
                        // script sees its own context with currentFacet set to that facet.
                        authenticationService.loginScriptUser(task);

                        XlrScriptContext scriptContext = prepareScriptTaskContext(task, executionLog);
                        // The facet is visible to the script as a global.
                        scriptContext.setAttribute("currentFacet", facetWithScript, ScriptContext.ENGINE_SCOPE);
                        final Object statementResult = executeScript(script, scriptContext, task, true);
                        final Object resultVariable = scriptContext.getAttribute("result");

                        // The first facet that returns nothing ends the loop through the exception
                        // callback, and later facets are not run.
                        if (statementResult == null && resultVariable == null) {
                            executionLog.append("Environment is not available: script did not return anything\n");
                            exceptionCallback.setExecutionLog(executionLog.toString());
                            closeWriter();
                            exceptionCallback.run();
                            executeSuccessful = false;
                            break;
                        } else if (isTrue(statementResult) || isTrue(resultVariable)) {
                            // A facet that returns True lets the loop go on; the valid callback
                            // runs only after every matching facet has returned True.
                            executeSuccessful = true;
                        } else {
                            // A facet returning anything but Boolean true ends the loop through
                            // the invalid callback.
                            executionLog.append("Environment is not available: script returned a value that is not True\n");
                            invalidCallback.setExecutionLog(executionLog.toString());
                            closeWriter();
                            invalidCallback.run();
                            executeSuccessful = false;
                            break;
                        }
                    }
                    if (executeSuccessful) {
                        executionLog.append("Environment is available: script is valid (returned True)\n");
                        validCallback.setExecutionLog(executionLog.toString());
                        closeWriter();
                        validCallback.run();
                    }
                } catch (Exception exception) {
                    onException(exception, executionLog, exceptionCallback, task.getId(), "Exception during execution:\n", "Unexpected exception during attribute check of task '{}':");
                } finally {
                    authenticationService.logoutScriptUser();
                    removeWriter();
                    scriptLifeCycle.unregister(task.getExecutionId());
                }
            }

            // Same test as the precondition check: only a Boolean true counts.
            private boolean isTrue(Object result) {
                return result instanceof Boolean && (Boolean) result;
            }
        });
    }

    /**
     * Runs synchronously on the calling thread; the release is found from the variable's id and
     * the script user is logged in for that release.
     */
    @Override
    public Collection<Object> executeScriptValueProvider(ScriptValueProviderConfiguration valueProviderConfiguration) {
        Variable variable = valueProviderConfiguration.getVariable();
        String releaseId = Ids.releaseIdFrom(variable.getId());
        Release release = releaseService.findById(releaseId);
        authenticationService.loginScriptUser(release);
        XlrScriptContext scriptContext = prepareScriptValueProviderContext(release, valueProviderConfiguration);

        // The script location is resolved by Spring's DefaultResourceLoader and read as UTF-8
        // text.
        DefaultResourceLoader loader = new DefaultResourceLoader();
        Resource resource = loader.getResource(valueProviderConfiguration.getScript());
        Collection<Object> res = null;
        try (InputStream is = resource.getInputStream()) {
            String script = StreamUtils.copyToString(is, StandardCharsets.UTF_8);
            // Evaluated with the API and with policy permission checks on.
            executeScriptWithApi(script, scriptContext, true);
            // The script's answer is whatever it stored as the value provider result in the
            // context.
            res = scriptContext.getValueProviderResult();
        } catch (Exception e) {
            // Any failure is only logged, so the caller receives null instead of an exception.
            logger.error("unknown exception: ", e);
        } finally {
            authenticationService.logoutScriptUser();
        }
        return res;
    }

    /**
     * The handler is submitted, not executed, so that a second scheduled job can hold its Future
     * and enforce a timeout.
     */
    @Override
    public void executeFailureHandler(final Task task) {
        scriptLifeCycle.register(task.getExecutionId());
        final ScriptCallback callback = recoverCallback(task);
        final Future<?> future = scheduler.submit(() -> {
            registerWriterForTask(task);
            XlrScriptContext scriptContext = null;

            // Snapshots are taken before the handler runs, as for script tasks, so the saved
            // results can be diffed.
            Map<String, Variable> previousReleaseVariables = scriptVariables.initialReleaseVariables(task.getRelease());
            Map<String, Variable> previousGlobalVariables = scriptVariables.initialGlobalVariables();

            try {
                authenticationService.loginScriptUser(task);
                scriptContext = prepareScriptTaskContext(task, executionLog);

                String script = task.getFailureHandler();
                // The handler script runs only when all the conditions of isScriptRunnable hold;
                // otherwise nothing is evaluated and no results are saved.
                if (isScriptRunnable(task, script)) {
                    executeScript(script, scriptContext, task, true);

                    releaseActorService.saveScriptResults(task.getId(),
                            new ScriptTaskResults(ScriptServiceHelper.extractReleaseVariables(scriptContext),
                                    ScriptServiceHelper.extractGlobalVariables(scriptContext), previousReleaseVariables,
                                    previousGlobalVariables));
                }

                // The recover callback depends only on the failure handler being enabled, so it
                // also runs when the script itself was skipped.
                if (task.isFailureHandlerEnabled()) {
                    runScriptCallback(executionLog, callback, task.getId());
                }
            } catch (ScriptException exception) {
                logger.warn("ScriptException: ", exception);
                try {
                    releaseActorService.saveScriptResults(task.getId(), new ScriptTaskResults(ScriptServiceHelper.extractReleaseVariables(scriptContext),
                            ScriptServiceHelper.extractGlobalVariables(scriptContext), previousReleaseVariables, previousGlobalVariables));
                    if (isSystemExit0(exception)) {
                        runScriptCallback(executionLog, callback, task.getId());
                    } else {
                        // fallbackCallback turns the exception into the callback that reports the
                        // failed handler.
                        onScriptException(exception, executionLog, fallbackCallback(task).apply(exception), task.getId());
                    }
                } catch (Exception resultsException) {
                    // The callback gets the original script exception text as the log prefix,
                    // followed by the error raised while saving.
                    onException(resultsException, executionLog, fallbackCallback(task).apply(exception), task.getId(), exception.toString() + "\n", "Exception saving script results of task '{}':");
                    return;
                }
            } catch (Exception exception) {
                logger.warn("unknown exception: ", exception);
                onException(exception, executionLog, fallbackCallback(task).apply(exception), task.getId(), "Exception during execution:\n", "Unexpected exception during execution of failure handler for task '{}':");
            } finally {
                authenticationService.logoutScriptUser();
                removeWriter();
                scriptLifeCycle.unregister(task.getExecutionId());
            }
        });

        // Watchdog job: it waits for the handler up to the configured timeout and occupies a
        // scheduler thread while waiting; with a 300 second timeout it blocks for at most 300
        // seconds.
        scheduler.execute(() -> {
            long failureHandlerTimeoutSeconds = xlrConfig.timeoutSettings().failureHandlerTimeout().toSeconds();
            try {
                // The handler job catches its own exceptions, so the usual way into the catch is a
                // timeout or an interruption of this wait.
                future.get(failureHandlerTimeoutSeconds, TimeUnit.SECONDS);
            } catch (Exception e) {
                // cancel(true) interrupts the handler's thread; the message is logged and also
                // added as a comment on the task.
                future.cancel(true);
                String message = String.format(
                        "Failure handler of task [%s] with script execution [%s] was terminated due to timeout of [%s] seconds. " +
                                "Consider to increase 'xl.timeouts.failureHandlerTimeout' property",
                        task.getId(), task.getExecutionId(), failureHandlerTimeoutSeconds);
                logger.warn(message);
                releaseActorService.addCommentToTask(task.getId(), message);
            }
        });

    }

    /**
     * Requires all four: a non-blank script, both failure handler flags enabled and the task's
     * recover operation set to RUN_SCRIPT; a blank script alone makes it false.
     */
    private boolean isScriptRunnable(Task task, String script) {
        return Strings.isNotBlank(script) &&
                task.isTaskFailureHandlerEnabled() && task.isFailureHandlerEnabled() &&
                TaskRecoverOp.RUN_SCRIPT == task.getTaskRecoverOp();
    }

    /**
     * The release goes through EncryptionHelper.decrypt before its variables are copied in;
     * release and global variables are passed through the permission checker, then the API and
     * script logger are added.
     */
    XlrScriptContext prepareScriptTaskContext(Task task, Writer log) {
        EncryptionHelper.decrypt(task.getRelease());

        XlrScriptContext scriptContext = makeScriptContext(log);
        scriptContext.addDomainObjects(task);

        scriptContext.addReleaseVariables(task.getRelease(), permissions, scriptVariables.releaseVariables(task.getRelease()));
        scriptContext.addGlobalVariables(permissions, scriptVariables.globalVariables());
        scriptContext.addApi();
        scriptContext.addScriptLogger();

        return scriptContext;
    }

    /**
     * A custom script context gets no release or global variables and no script logger, only the
     * task's domain objects, its script properties and the API.
     */
    XlrScriptContext prepareCustomScriptTaskContext(CustomScriptTask task, Writer log) {
        EncryptionHelper.decrypt(task.getRelease());
        EncryptionHelper.decrypt(task.getPythonScript());

        XlrScriptContext scriptContext = makeCustomScriptContext(log, task);
        scriptContext.addDomainObjects(task);

        scriptContext.addApi();
        return scriptContext;
    }

    /**
     * This context has no writer set, so the value provider's output is not collected by
     * executionLog.
     */
    XlrScriptContext prepareScriptValueProviderContext(Release release, ScriptValueProviderConfiguration configuration) {
        EncryptionHelper.decrypt(release);
        EncryptionHelper.decrypt(configuration);

        XlrScriptContext scriptContext = new XlrScriptContext();
        // The script reads the release and the value provider configuration as globals.
        scriptContext.setAttribute("release", release, ScriptContext.ENGINE_SCOPE);
        scriptContext.setAttribute("_valueProvider", configuration, ScriptContext.ENGINE_SCOPE);
        // The same permission-filtered release and global variables as task scripts get, so a
        // value provider can read them too.
        scriptContext.addReleaseVariables(release, permissions, scriptVariables.releaseVariables(release));
        scriptContext.addGlobalVariables(permissions, scriptVariables.globalVariables());
        scriptContext.addApi();
        scriptContext.addScriptLogger();
        return scriptContext;
    }

    /**
     * Attaches two output handlers to the current thread: one writes to the debug log, the other
     * polls the collected output into the task's comment through a TruncatingCommentUpdater
     * bounded by the task's maximum comment size.
     */
    private void registerWriterForTask(Task task) {
        String taskId = task.getId();
        MDC.put(MDC_KEY_TASK, taskId);

        int maxCommentSize = task.getMaxCommentSize();
        TruncatingCommentUpdater commentUpdater = new TruncatingCommentUpdater(releaseActorService, taskId, maxCommentSize);
        // The configured polling interval in milliseconds is passed twice to the polling handler.
        long pollingInterval = xlrConfig.durations_scriptOutputPollingInterval().toMillis();

        registerWriterWithHandlers(
                OutputHandler.debug(logger),
                PollingExecutionOutputHandler.pollingHandler(scheduler, commentUpdater, true, pollingInterval, pollingInterval));
    }

    private void registerWriterWithHandlers(OverthereExecutionOutputHandler... handlers) {
        // Each registration starts from a new StringWriter, so output from an earlier run on the
        // same thread is not carried over.
        executionLog.registerWriter(new ExecutionOutputWriter(new StringWriter(), handlers));
    }

    // Close the writer without removing it
    private void closeWriter() {
        // Callers close before running a callback so that buffered output reaches the handlers;
        // removeWriter closes again later.
        try {
            executionLog.getWriter().close();
        } catch (IOException e) {
            logger.warn("Error closing script output logger", e);
        }
    }

    // Close and remove the writer and MDC
    private void removeWriter() {
        // A failure to close is only logged, so the writer and MDC keys are still removed.
        try {
            executionLog.getWriter().close();
        } catch (IOException exception) {
            logger.warn("Error closing script output logger", exception);
        }
        executionLog.removeWriter();
        MDC.remove(MDC_KEY_TASK);
        MDC.remove(MDC_KEY_TRIGGER);
    }

    /**
     * Every property declared by the trigger type's descriptor is exposed to the script, after
     * EncryptionHelper.decrypt has been applied to the trigger.
     */
    XlrScriptContext makeScriptContext(ReleaseTrigger releaseTrigger) {
        EncryptionHelper.decrypt(releaseTrigger);
        XlrScriptContext scriptContext = makeScriptContext(executionLog);
        scriptContext.addProperties(releaseTrigger, releaseTrigger.getType().getDescriptor().getPropertyDescriptors());
        return scriptContext;
    }

    /**
     * Jython signals sys.exit through a PyException; sys.exit(0) has type SystemExit and text
     * containing "SystemExit: 0", while sys.exit(1) gives "SystemExit: 1" and returns false.
     */
    boolean isSystemExit0(ScriptException exception) {
        // Causes that are not Jython exceptions, such as a wrapped Java exception, are never
        // treated as an exit.
        if (!(exception.getCause() instanceof PyException)) {
            return false;
        }
        PyException pyException = (PyException) exception.getCause();
        return ((PyType) pyException.type).getName().equals("SystemExit") && pyException.toString().contains("SystemExit: 0");
    }

    private XlrScriptContext makeScriptContext(Writer output) {
        XlrScriptContext context = new XlrScriptContext();
        context.setWriter(output);
        return context;
    }

    /**
     * Inputs and transitional properties are always exposed; when another script is still to be
     * executed, the output properties are added as well and the task's schedule is reset.
     */
    private XlrScriptContext makeCustomScriptContext(Writer executionLog, CustomScriptTask task) {
        XlrScriptContext scriptContext = makeScriptContext(executionLog);
        PythonScript pythonScript = task.getPythonScript();
        List<PropertyDescriptor> ctxProperties = Stream.concat(pythonScript.getInputProperties().stream(), pythonScript.getTransitionalProperties().stream()).collect(Collectors.toList());
        if (task.hasNextScriptToExecute()) {
            ctxProperties.addAll(pythonScript.getOutputProperties());
            task.resetSchedule();
        }
        // The script path is kept only for the debug message that executeScript writes after
        // evaluation.
        scriptContext.setScriptPathForLog(task.getScriptPath());
        scriptContext.addProperties(pythonScript, ctxProperties);
        // Transitional and output properties are bound so that their values can be read back from
        // the context once the script ends.
        scriptContext.addPropertyBindings(pythonScript.getTransitionalAndOutputProperties());
        return scriptContext;
    }

    /**
     * Builds the trigger results from the context: each variables-category property becomes an
     * entry, null when the script never set it, and triggerState must be a String or the cast
     * fails.
     */
    TriggerExecutionSupport.ReleaseTriggerResults extractReleaseTriggerResults(XlrScriptContext scriptContext, Type releaseTriggerType) {
        Map<String, Object> scriptVariables = Maps.newHashMap();
        String triggerState = null;
        for (PropertyDescriptor propertyDescriptor : releaseTriggerType.getDescriptor().getPropertyDescriptors()) {
            if (Objects.equal(propertyDescriptor.getCategory(), "variables")) {
                // For example a variables-category property named commitId ends up as the key
                // commitId holding whatever the script assigned to commitId.
                scriptVariables.put(propertyDescriptor.getName(), scriptContext.getAttribute(propertyDescriptor.getName()));
            }
            if ("triggerState".equals(propertyDescriptor.getName())) {
                triggerState = (String) scriptContext.getAttribute(propertyDescriptor.getName());
            }
        }

        return TriggerExecutionSupport$.MODULE$.releaseTriggerResults(triggerState, scriptVariables);
    }

    /**
     * Loads the task, diffs release and global variables against the snapshots in the results,
     * runs the action interceptors on all operations, then applies release changes, stores the
     * task and applies global changes.
     */
    public void saveScriptResults(String taskId, ScriptTaskResults scriptTaskResults) {
        Task task = taskRepository.findById(taskId);
        ScriptVariables.VariablesChanges releaseVariablesChanges = scriptVariables.detectReleaseVariablesChanges(task, scriptTaskResults);
        ScriptVariables.VariablesChanges globalVariablesChanges = scriptVariables.detectGlobalVariablesChanges(task, scriptTaskResults);

        List<XLReleaseOperation> allOperations = new ArrayList<>(releaseVariablesChanges.operations);
        allOperations.addAll(globalVariablesChanges.operations);
        // Interceptors see release and global operations together before any change is applied.
        XLReleaseOperations.runActionInterceptors(allOperations, eventBus);

        scriptVariables.processReleaseVariablesChanges(task.getRelease(), releaseVariablesChanges);
        // The task is stored after the release changes and before the global changes.
        taskRepository.update(task);
        scriptVariables.processGlobalVariablesChanges(globalVariablesChanges);
    }

    public void saveCustomScriptResults(String taskId, CustomScriptTaskResults results) {
        CustomScriptTask task = (CustomScriptTask) taskRepository.findById(taskId);

        // These fields are set before the abort check, but the early return skips
        // taskRepository.update, so this method does not write them for an aborted run.
        task.setNextScriptPath(results.getNextScriptPath());
        task.setStatusLine(results.getStatusLine());
        task.setInterval(results.getInterval());

        // Results from an execution id that the task no longer runs are ignored.
        if (!task.isStillExecutingScript(results.getScriptExecutionId())) {
            logger.debug("Will not save script results of task: '{}' : it has been aborted.", task.getId());
            return;
        }

        // Processing changes the task's script properties, variable mapping and release variables
        // in memory; the update then stores them.
        Changes changes = processCustomScriptTaskResults(task, results.getOutputVariables());
        taskRepository.update(task);

        // Comments collected during processing, such as truncation warnings, are created as the
        // system user; the second tuple element is the comment text.
        changes.getCommentsByTask().get(task).forEach(
                userAndComment -> commentService.create(task, userAndComment._2(), User.SYSTEM, false)
        );

        // Events are published only after the task has been stored.
        XLReleaseOperations.publishEvents(changes.getOperations(), eventBus);
    }

    /**
     * Transitional properties are set first, then outputs and their variables, whose changes are
     * returned for the caller to publish.
     */
    Changes processCustomScriptTaskResults(CustomScriptTask task, Map<String, Object> outputAttributes) {
        setTransitionalProperties(task, outputAttributes);
        return setOutputPropertiesAndVariables(task, outputAttributes);
    }

    /**
     * A null or missing value leaves the property unchanged, so a transitional property keeps its
     * earlier value when the script does not set it.
     */
    private void setTransitionalProperties(CustomScriptTask task, Map<String, Object> outputAttributes) {
        task.getPythonScript().getTransitionalProperties().forEach(propertyDescriptor -> {
            String propertyName = propertyDescriptor.getName();
            Object value = outputAttributes.get(propertyName);
            if (value == null) {
                logger.debug("Python script task {} did not return a value for property {}", task.getId(), propertyDescriptor.getName());
            } else {
                task.getPythonScript().setProperty(propertyName, value);
            }
        });
    }

    /**
     * Copies each output value into its property and, when a target variable is known, into the
     * release's new variable values; password properties go to the password values.
     */
    private Changes setOutputPropertiesAndVariables(CustomScriptTask task, Map<String, Object> outputAttributes) {
        Changes changes = new Changes();

        Release release = task.getRelease();
        Collection<PropertyDescriptor> outputProperties = task.getPythonScript().getOutputProperties();
        Map<String, Object> newVariableValues = new HashMap<>();
        Map<String, Object> newPasswordVariableValues = new HashMap<>();

        String taskId = task.getId();

        for (PropertyDescriptor propertyDescriptor : outputProperties) {
            String propertyName = propertyDescriptor.getName();

            String fqPropertyName = "pythonScript." + propertyName;
            String variableName = null;
            Object propertyValue = task.getPythonScript().getProperty(propertyName);
            // A property whose value is only a variable reference names the variable directly.
            if (propertyValue instanceof String && VariableHelper.containsOnlyVariable((String) propertyValue)) {
                variableName = (String) propertyValue;
            }

            // A mapping entry takes precedence over the property's own value when both exist.
            if (task.getVariableMapping().containsKey(fqPropertyName)) {
                variableName = task.getVariableMapping().get(fqPropertyName);
                // remove variable mapping unless another script is still to be executed
                if (!task.hasNextScriptToExecute()){
                    task.getVariableMapping().remove(fqPropertyName);
                }
            }

            Object value = outputAttributes.get(propertyName);
            // A missing value skips the property, but the mapping handling above has already
            // happened.
            if (value == null) {
                logger.debug("Python script task {} did not return a value for property {}", taskId, propertyDescriptor.getName());
                continue;
            }


            // Only STRING properties are truncated; other kinds are stored as returned.
            if (propertyDescriptor.getKind() == PropertyKind.STRING) {
                value = truncateValue(task, propertyDescriptor.getLabel(), value.toString(), changes);
            }
            task.getPythonScript().setProperty(propertyName, value);

            // Without a target variable the value is kept on the property only.
            if (com.google.common.base.Strings.isNullOrEmpty(variableName)) {
                logger.debug("Missing output variable on Python script task {} for property {}", taskId, propertyDescriptor.getName());
                continue;
            }

            // Set SECRET variable values
            if (propertyDescriptor.isPassword()) {
                // For example an output host mapped to ${mongodb.host} that returns db1 yields the
                // entry ${mongodb.host} -> db1 here or in the ordinary values.
                newPasswordVariableValues.put(variableName, value);
            } else {
                newVariableValues.put(variableName, value);
            }
        }

        // The old variables are cloned before the values are set so the update operation can carry
        // both states.
        List<Variable> oldVariables = CiCloneHelper.cloneCis(release.getVariables());
        release.setVariableValues(newVariableValues);
        release.setPasswordVariableValues(newPasswordVariableValues);
        // Variable ids are fixed up through ciIdService after the new values are set.
        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);

        // The operation is only recorded here; saveCustomScriptResults publishes it after storing
        // the task.
        changes.addOperation(new ReleaseVariablesUpdateOperation(oldVariables, release.getVariables(), true));
        return changes;
    }

    /**
     * For example with a limit of 10 and a 25 character value, the first 10 characters are kept
     * behind OUTPUT_TOO_LONG_MESSAGE and a warning comment is queued on the task.
     */
    private String truncateValue(CustomScriptTask task, String propertyLabel, String value, Changes changes) {
        int maxOutputPropertySize = task.getPythonScript().getMaxOutputPropertySize();
        if (value.length() > maxOutputPropertySize) {
            value = OUTPUT_TOO_LONG_MESSAGE.concat(value.substring(0, maxOutputPropertySize));
            logger.warn("The content of the output property '{}' from task '{}' has been truncated to {} characters", propertyLabel, task.getName(), maxOutputPropertySize);
            changes.addComment(task, String.format("*Warning*: the value for property '%s' has been truncated because it was too large", propertyLabel));
        }
        return value;
    }


    /**
     * Task form: marks the execution as started and ended around evaluation with the API, and
     * writes the collected output to the debug log even when evaluation fails.
     */
    Object executeScript(String script, XlrScriptContext scriptContext, Task task, boolean checkPolicyPermissions) throws Exception {
        scriptLifeCycle.start(task.getExecutionId());

        try {
            return scriptExecutor.evalScriptWithApi(script, scriptContext, checkPolicyPermissions);
        } finally {
            scriptLifeCycle.end(task.getExecutionId());
            String logMessage = executionLog.toString();
            logger.debug("Script '{}' output : {}", scriptContext.getScriptPathForLog(), logMessage);
        }
    }

    /**
     * Plain evaluation without the API and without lifecycle tracking.
     */
    Object executeScript(String script, XlrScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        return scriptExecutor.evalScript(script, scriptContext, checkPolicyPermissions);
    }

    /**
     * Evaluation with the API but without lifecycle tracking.
     */
    Object executeScriptWithApi(String script, XlrScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        return scriptExecutor.evalScriptWithApi(script, scriptContext, checkPolicyPermissions);
    }

    /**
     * Copies the output into the callback and closes the writer; if that fails it is only logged
     * and the callback still runs.
     */
    private void runScriptCallback(Writer executionLog, ScriptCallback onSuccess, String taskId) {
        try {
            onSuccess.setExecutionLog(executionLog.toString());
            closeWriter();
        } catch (Exception exception) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, exception);
        }
        onSuccess.run();
    }

    /**
     * Appends the script exception's message, not its full toString, to the output before running
     * the failure callback.
     */
    private void onScriptException(ScriptException exception, Writer executionLog, ScriptCallback onFailure, String taskId) {
        logger.warn("Exception during execution", exception);
        try {
            executionLog.append("Exception during execution:\n");
            executionLog.append(exception.getMessage());
            onFailure.setExecutionLog(executionLog.toString());
            closeWriter();
        } catch (Exception e) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, e);
        }
        onFailure.run();
    }

    // IOExceptions, RuntimeException, all other non-ScriptException errors
    private void onException(Exception exception, Writer executionLog, ScriptCallback onFailure, String taskId, String executionLogMessage, String logMessage) {
        // logMessage holds a placeholder for the task id; with the exception as the last argument
        // SLF4J also logs its stack trace.
        logger.warn(logMessage, taskId, exception);
        try {
            executionLog.append(executionLogMessage);
            // The exception's toString, class name included, goes into the output shown with the
            // task.
            executionLog.append(exception.toString());
            onFailure.setExecutionLog(executionLog.toString());
            closeWriter();
        } catch (Exception e) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, e);
        }
        onFailure.run();
    }

    private boolean isRestartPhasesException(ScriptException exception) {
        // The restart request can be wrapped by the script engine, so the root cause is checked,
        // not the direct cause.
        Throwable rootCause = ExceptionUtils.getRootCause(exception);
        return rootCause instanceof RestartPhasesException;
    }

    /**
     * Restarts the phase when this task is the only running automated task of the release; fails the task otherwise.
     */
    private void onRestartPhasesException(RestartPhasesException ex, Writer executionLog, ScriptCallback onFailure, BaseScriptTask task) {
        // The release comes from the exception and may differ from the task's own release.
        Release release = releaseService.findById(ex.getReleaseId());
        List<String> runningAutomatedTaskIds = release.getActiveTasks().stream()
                .filter(Task::isAutomated)
                .map(BaseConfigurationItem::getId)
                .collect(Collectors.toList());

        // If this task is not among that release's running automated tasks, the restart is
        // refused.
        if (!runningAutomatedTaskIds.contains(task.getId())) {
            onException(ex, executionLog, onFailure, task.getId(), "Exception during execution:\n", "You can not restart phases in another release when an automated task is running");
        } else if (runningAutomatedTaskIds.size() > 1) {
            onException(ex, executionLog, onFailure, task.getId(), "Exception during execution:\n", "You can not restart phases when there are other automated task running");
        } else {
            // The failure callback runs before the restart request, without execution output being
            // set on it.
            onFailure.run();
            releaseActorService.restartPhase(ex.getReleaseId(), ex.getPhaseId(), ex.getTaskId(), ex.getPhaseVersion(), ex.isResumeRelease());
        }
    }

    /**
     * Package-private access to the shared thread-local output.
     */
    ThreadLocalWriterDecorator getExecutionLog() {
        return executionLog;
    }

    /**
     * Carries the values the script left in the context next to the snapshots taken before the
     * run; it is Serializable because it is handed to releaseActorService.
     */
    public static class ScriptTaskResults implements Serializable {
        private Map<String, Object> releaseVariables;
        private Map<String, Object> globalVariables;
        private Map<String, Variable> initialReleaseVariables;
        private Map<String, Variable> initialGlobalVariables;

        public ScriptTaskResults(Map<String, Object> releaseVariables,
                                 Map<String, Object> globalVariables,
                                 Map<String, Variable> initialReleaseVariables,
                                 Map<String, Variable> initialGlobalVariables) {
            this.releaseVariables = releaseVariables;
            this.globalVariables = globalVariables;
            this.initialReleaseVariables = initialReleaseVariables;
            this.initialGlobalVariables = initialGlobalVariables;
        }

        public Map<String, Object> getReleaseVariables() {
            return releaseVariables;
        }

        public Map<String, Object> getGlobalVariables() {
            return globalVariables;
        }

        public Map<String, Variable> getInitialReleaseVariables() {
            return initialReleaseVariables;
        }

        public Map<String, Variable> getInitialGlobalVariables() {
            return initialGlobalVariables;
        }

    }

    /**
     * Carries the extracted output and transitional values with the execution id, which
     * saveCustomScriptResults checks to ignore results of an aborted run.
     */
    public static class CustomScriptTaskResults implements Serializable {

        private Map<String, Object> outputVariables;
        private String scriptExecutionId;
        private String statusLine;
        private String nextScriptPath;
        /**
         * Interval taken from the task after the script ran; saveCustomScriptResults sets it back
         * on the task.
         */
        private Integer interval;

        public CustomScriptTaskResults(Map<String, Object> outputVariables,
                                       String scriptExecutionId, String statusLine, String nextScriptPath,
                                       Integer interval) {
            this.outputVariables = outputVariables;
            this.scriptExecutionId = scriptExecutionId;
            this.statusLine = statusLine;
            this.nextScriptPath = nextScriptPath;
            this.interval = interval;
        }

        public Map<String, Object> getOutputVariables() {
            return outputVariables;
        }

        public String getScriptExecutionId() {
            return scriptExecutionId;
        }

        public String getStatusLine() {
            return statusLine;
        }

        public String getNextScriptPath() {
            return nextScriptPath;
        }

        public Integer getInterval() {
            return interval;
        }
    }
}
