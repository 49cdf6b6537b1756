/*
 * Holds the list of global variables under one fixed configuration id and also offers them as a
 * map keyed by variable key.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.xlrelease.domain.BaseConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The variables that every release can use.
 */
public class GlobalVariables extends BaseConfiguration {

    public static final String GLOBAL_VARIABLES_ID = "Configuration/variables/global";

    private List<Variable> variables = new ArrayList<>();

    public Map<String, Variable> getVariablesByKeys() {
        // A LinkedHashMap keeps the list order; if two variables share a key, the later one
        // replaces the earlier in the map.
        Map<String, Variable> variablesByKeys = new LinkedHashMap<>();
        variables.forEach(variable -> variablesByKeys.put(variable.getKey(), variable));
        return variablesByKeys;
    }

    public List<Variable> getVariables() {
        // Returns the stored list itself, so adding to it changes these global variables.
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }
}
