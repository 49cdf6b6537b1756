package com.torrotro.xlrelease.variable;

import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Variables written as ${name} in text.
 */
public class VariableHelper {

    public static boolean containsVariables(String text) {
        throw new UnsupportedOperationException("issue [config]");
    }

    /**
     * Whether the text is one variable reference and nothing else, such as ${host}.
     */
    public static boolean containsOnlyVariable(String text) {
        throw new UnsupportedOperationException("issue [config]");
    }

    /**
     * Replaces the variables of the text by their values; the names of variables without a value
     * are added to unresolvedVariables.
     */
    public static String replaceAll(String text, Map<String, String> values, Set<String> unresolvedVariables, boolean failOnUnresolved) {
        throw new UnsupportedOperationException("issue [config]");
    }

    public static Map<String, String> getStringVariableValues(List<Variable> variables) {
        throw new UnsupportedOperationException("issue [config]");
    }

    public static boolean isGlobalVariableId(String id) {
        throw new UnsupportedOperationException("issue [config]");
    }

    public static void checkVariableIdsAreTheSame(String pathVariableId, String bodyVariableId) {
        throw new UnsupportedOperationException("issue [config]");
    }
}
