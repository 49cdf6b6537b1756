package com.torrotro.xlrelease.domain;

/**
 * A task that the server runs by executing a script.
 */
public abstract class BaseScriptTask extends Task {

    @Override
    public boolean isAutomated() {
        return true;
    }

    /**
     * False once the run that produced a result was replaced by another, e.g. by an abort.
     */
    public boolean isStillExecutingScript(String scriptExecutionId) {
        return getExecutionId() != null && getExecutionId().equals(scriptExecutionId);
    }
}
