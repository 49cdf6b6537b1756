/*
 * Evaluates a script in a given JSR-223 context and returns its result; overloads take a flag for
 * checking policy permissions.
 */
package com.torrotro.xlrelease.script;

import javax.script.ScriptContext;

public interface ScriptExecutor {

    Object evalScript(String script, ScriptContext scriptContext) throws Exception;

    Object evalScript(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception;

    Object evalScriptWithApi(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception;
}
