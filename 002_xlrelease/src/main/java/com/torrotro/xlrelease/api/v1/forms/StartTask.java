/*
 * Holds the input variables sent when a task is started; the list is null until it is given to the
 * constructor or setter, and its Variable is the domain type, not the form Variable in this
 * package.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

/**
 * The input variables given when a task is started.
 */
public class StartTask {

    private List<Variable> variables;

    public StartTask() {
    }

    public StartTask(List<Variable> variables) {
        this.variables = variables;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }
}
