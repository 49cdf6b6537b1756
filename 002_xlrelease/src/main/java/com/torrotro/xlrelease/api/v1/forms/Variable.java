/*
 * Collects a new variable's fields from the API and turns them into a domain Variable through
 * toReleaseVariable. Type, requiresValue and showOnReleaseStart have defaults. A form that sets
 * only key and value therefore yields a string variable that requires a value and is shown at
 * release start.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * A new global variable as the API takes it; type defaults to a string variable.
 */
public class Variable {

    private String key;
    /**
     * Resolved by Type.valueOf only when toReleaseVariable runs, so a bad type name goes unnoticed
     * until then.
     */
    private String type = "xlrelease.StringVariable";
    private Object value;
    private String label;
    private String description;
    private boolean requiresValue = true;
    private boolean showOnReleaseStart = true;

    public com.torrotro.xlrelease.domain.variables.Variable toReleaseVariable() {
        // The descriptor builds an instance of the named type, with null passed to newInstance;
        // every field is set on that instance afterwards.
        com.torrotro.xlrelease.domain.variables.Variable variable = Type.valueOf(type).getDescriptor().newInstance(null);
        variable.setKey(key);
        // The value is handed over untyped, so converting it is left to the concrete variable
        // type.
        variable.setUntypedValue(value);
        variable.setLabel(label);
        variable.setDescription(description);
        variable.setRequiresValue(requiresValue);
        variable.setShowOnReleaseStart(showOnReleaseStart);
        return variable;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRequiresValue(boolean requiresValue) {
        this.requiresValue = requiresValue;
    }

    public void setShowOnReleaseStart(boolean showOnReleaseStart) {
        this.showOnReleaseStart = showOnReleaseStart;
    }
}
