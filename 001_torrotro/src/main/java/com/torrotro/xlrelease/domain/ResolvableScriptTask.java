package com.torrotro.xlrelease.domain;

/**
 * A task whose script is written in the task; the ${...} variables in it are replaced before it
 * runs unless interpolation is off.
 */
public abstract class ResolvableScriptTask extends BaseScriptTask {

    private String script;
    private boolean ignoreScriptVariableInterpolation;

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isScriptInterpolationOff() {
        return ignoreScriptVariableInterpolation;
    }

    public void setIgnoreScriptVariableInterpolation(boolean ignoreScriptVariableInterpolation) {
        this.ignoreScriptVariableInterpolation = ignoreScriptVariableInterpolation;
    }
}
