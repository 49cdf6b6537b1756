package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;

import org.springframework.stereotype.Service;

@Service
public class VariableService {

    /**
     * The global variables, or an empty set of them when none is stored yet.
     */
    public GlobalVariables findGlobalVariablesOrEmpty() {
        throw new UnsupportedOperationException("issue [config]");
    }

    public Variable findById(String variableId) {
        throw new UnsupportedOperationException("issue [config]");
    }

    public Variable addGlobalVariable(Variable variable) {
        throw new UnsupportedOperationException("issue [config]");
    }

    public Variable updateGlobalVariable(Variable variable) {
        throw new UnsupportedOperationException("issue [config]");
    }

    public void deleteGlobalVariable(String variableId) {
        throw new UnsupportedOperationException("issue [config]");
    }
}
