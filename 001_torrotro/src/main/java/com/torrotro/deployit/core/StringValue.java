package com.torrotro.deployit.core;

/**
 * A string property value as the repository stores it.
 */
public class StringValue {

    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
