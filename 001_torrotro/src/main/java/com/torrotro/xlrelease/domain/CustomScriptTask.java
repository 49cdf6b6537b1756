package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * A task that runs the script of its python script, a type defined in synthetic.xml. A script may
 * schedule a next script to run after an interval.
 */
public class CustomScriptTask extends BaseScriptTask {

    private PythonScript pythonScript;
    private String statusLine;
    private String nextScriptPath;
    private Integer interval;

    @Override
    public Type getTaskType() {
        return pythonScript != null ? pythonScript.getType() : getType();
    }

    public boolean hasNextScriptToExecute() {
        return nextScriptPath != null && !nextScriptPath.isEmpty();
    }

    public void resetSchedule() {
        nextScriptPath = null;
        interval = null;
    }

    /**
     * The next script when one is scheduled, otherwise the script of the python script's type.
     */
    public String getScriptPath() {
        return hasNextScriptToExecute() ? nextScriptPath : ScriptHelper.getScriptLocation(pythonScript);
    }

    public PythonScript getPythonScript() {
        return pythonScript;
    }

    public void setPythonScript(PythonScript pythonScript) {
        this.pythonScript = pythonScript;
        if (pythonScript != null) {
            pythonScript.setCustomScriptTask(this);
        }
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public String getNextScriptPath() {
        return nextScriptPath;
    }

    public void setNextScriptPath(String nextScriptPath) {
        this.nextScriptPath = nextScriptPath;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }
}
