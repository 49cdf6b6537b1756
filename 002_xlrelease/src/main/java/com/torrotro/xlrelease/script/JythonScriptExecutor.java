package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.config.XlrConfig;

import java.security.AccessControlContext;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.python.core.PyException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs Jython scripts with the JSR-223 engine, in the script sandbox when it applies.
 */
@Component
public class JythonScriptExecutor extends Jsr223ScriptExecutor {

    @Autowired
    public JythonScriptExecutor(Jsr223EngineFactory engineFactory, ScriptPermissionsProvider scriptPermissionsProvider, XlrConfig xlrConfig) {
        super(engineFactory, scriptPermissionsProvider, xlrConfig);
    }

    @Override
    protected Object evalScriptPrivileged(String script, ScriptContext scriptContext, AccessControlContext accessControlContext) throws Exception {
        try {
            return doPrivileged(script, scriptContext, accessControlContext);
        } catch (ScriptException e) {
            // A Java exception that the script raises itself, such as RestartPhasesException, is
            // the cause of the Python one.
            if (e.getCause() instanceof PyException && e.getCause().getCause() == null) {
                Object value = ((PyException) e.getCause()).value.__tojava__(Throwable.class);
                if (value instanceof Throwable) {
                    e.getCause().initCause((Throwable) value);
                }
            }
            throw e;
        }
    }
}
