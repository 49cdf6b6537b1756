package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that waits for people to fill in release variables.
 */
public class UserInputTask extends Task {

    private List<Variable> variables = new ArrayList<>();

    @Override
    public List<Variable> getInputVariables() {
        return variables;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }
}
