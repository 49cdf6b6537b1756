/*
 * Static helpers that pull a script's results out of an XlrScriptContext after it has run.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.CustomScriptTask;

import java.util.HashMap;
import java.util.Map;

public class ScriptServiceHelper {

    public static Map<String, Object> extractReleaseVariables(XlrScriptContext scriptContext) {
        return extractMap(scriptContext, XlrScriptContext.RELEASE_VARIABLES);
    }

    public static Map<String, Object> extractGlobalVariables(XlrScriptContext scriptContext) {
        return extractMap(scriptContext, XlrScriptContext.GLOBAL_VARIABLES);
    }

    /**
     * The values of the python script's transitional and output properties, null where the script
     * left none.
     */
    public static Map<String, Object> extractTransitionalAndOutputPropertyValues(CustomScriptTask task, XlrScriptContext scriptContext) {
        Map<String, Object> values = new HashMap<>();
        // Each declared transitional or output property is read by its name; an attribute the
        // script never set is stored as a null value, which HashMap accepts.
        task.getPythonScript().getTransitionalAndOutputProperties()
                .forEach(property -> values.put(property.getName(), scriptContext.getAttribute(property.getName())));
        return values;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> extractMap(XlrScriptContext scriptContext, String name) {
        Map<String, Object> values = (Map<String, Object>) scriptContext.getAttribute(name);
        // A missing attribute gives an empty map; otherwise a new HashMap copy is returned, so
        // callers can change it without touching the context's map.
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }
}
