/*
 * Variable holding a primitive boolean, so its value is never null and defaults to false.
 */
package com.torrotro.xlrelease.domain.variables;

public class BooleanVariable extends Variable {

    private boolean value;

    @Override
    public Boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public void setUntypedValue(Object value) {
        // Anything not a Boolean is read from its text: "TRUE" gives true, while "yes" or null
        // gives false.
        this.value = value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }
}
