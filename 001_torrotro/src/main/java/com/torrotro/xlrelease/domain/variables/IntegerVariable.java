/*
 * Variable holding a nullable Integer, converting other values when they are assigned.
 */
package com.torrotro.xlrelease.domain.variables;

public class IntegerVariable extends Variable {

    private Integer value;

    @Override
    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public void setUntypedValue(Object value) {
        if (value == null || value instanceof Number) {
            // Any Number is cut to an int by intValue: 2.9 gives 2, and a long beyond int range
            // wraps around.
            this.value = value == null ? null : ((Number) value).intValue();
        } else {
            // Other objects are parsed from their text, so "abc" throws NumberFormatException.
            this.value = Integer.valueOf(value.toString());
        }
    }
}
