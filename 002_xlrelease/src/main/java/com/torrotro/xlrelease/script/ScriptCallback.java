package com.torrotro.xlrelease.script;

/**
 * Runs when a script has ended one way, with the script's output as execution log.
 */
public abstract class ScriptCallback implements Runnable {

    protected String executionLog;

    public String getExecutionLog() {
        return executionLog;
    }

    public void setExecutionLog(String executionLog) {
        this.executionLog = executionLog;
    }
}
