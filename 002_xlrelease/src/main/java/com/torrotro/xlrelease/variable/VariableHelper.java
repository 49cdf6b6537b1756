package com.torrotro.xlrelease.variable;

import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Variables written as ${name} in text.
 */
public class VariableHelper {

    public static boolean containsVariables(String text) {
        return text != null && !Variable.keysIn(text).isEmpty();
    }

    /**
     * Whether the text is one variable reference and nothing else, such as ${host}.
     */
    public static boolean containsOnlyVariable(String text) {
        return text != null && !Variable.keyOf(text).equals(text);
    }

    /**
     * Replaces the variables of the text by their values; the names of variables without a value
     * are added to unresolvedVariables.
     */
    public static String replaceAll(String text, Map<String, String> values, Set<String> unresolvedVariables, boolean failOnUnresolved) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (String key : Variable.keysIn(text)) {
            String placeholder = "${" + key + "}";
            if (values.containsKey(placeholder)) {
                result = result.replace(placeholder, values.get(placeholder));
            } else {
                unresolvedVariables.add(key);
            }
        }
        checkArgument(!failOnUnresolved || unresolvedVariables.isEmpty(), "Variables %s have no value", unresolvedVariables);
        return result;
    }

    /**
     * The values of the variables that have one, passwords left out, as strings by placeholder.
     */
    public static Map<String, String> getStringVariableValues(List<Variable> variables) {
        Map<String, String> values = new LinkedHashMap<>();
        variables.stream().filter(variable -> !variable.isPassword() && !variable.isValueEmpty())
                .forEach(variable -> values.put("${" + variable.getKey() + "}", variable.getValue().toString()));
        return values;
    }

    public static boolean isGlobalVariableId(String id) {
        return id != null && id.startsWith(GlobalVariables.GLOBAL_VARIABLES_ID + "/");
    }

    public static void checkVariableIdsAreTheSame(String pathVariableId, String bodyVariableId) {
        checkArgument(pathVariableId.equals(bodyVariableId), "Variable id [%s] of the body is not [%s]", bodyVariableId, pathVariableId);
    }
}
