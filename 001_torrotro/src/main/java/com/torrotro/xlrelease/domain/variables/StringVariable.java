/*
 * Variable holding a nullable string; setUntypedValue stores the toString text of any object and
 * keeps null as null.
 */
package com.torrotro.xlrelease.domain.variables;

public class StringVariable extends Variable {

    private String value;

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void setUntypedValue(Object value) {
        this.value = value == null ? null : value.toString();
    }
}
