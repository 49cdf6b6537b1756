/*
 * Declares what a script backend provides: running script tasks, custom script tasks,
 * preconditions and facet checks that report back through callbacks, running failure handlers, and
 * returning the values of a value provider. Each backend also reports the name of its engine and
 * decides from a file name whether it handles that script.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;

import java.util.Collection;

public interface ScriptService {
    void executeScriptTask(ResolvableScriptTask task, ScriptCallback onSuccess, ScriptCallback onFailure);

    void executeCustomScriptTask(CustomScriptTask customScriptTask, ScriptCallback onSuccess, ScriptCallback onFailure);

    void executePrecondition(Task task, ScriptCallback preconditionValidCallback, ScriptCallback preconditionInvalidCallback, ScriptCallback preconditionExceptionCallback);

    void executeFacetCheck(Task task, ScriptCallback preconditionValidCallback, ScriptCallback preconditionInvalidCallback, ScriptCallback preconditionExceptionCallback);

    void executeFailureHandler(Task task);

    Collection<Object> executeScriptValueProvider(ScriptValueProviderConfiguration valueProviderConfiguration);

    String engine();

    boolean accepts(String filename);
}
