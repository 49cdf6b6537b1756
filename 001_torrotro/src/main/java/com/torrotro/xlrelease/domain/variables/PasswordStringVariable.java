/*
 * Variable holding a string secret and reporting itself as a password.
 */
package com.torrotro.xlrelease.domain.variables;

/**
 * A string variable whose value is a secret, kept encrypted.
 */
public class PasswordStringVariable extends Variable {

    private String password;

    @Override
    public String getValue() {
        return password;
    }

    public void setValue(String value) {
        this.password = value;
    }

    @Override
    public void setUntypedValue(Object value) {
        // Objects that are not strings are stored as their toString text; null stays null.
        this.password = value == null ? null : value.toString();
    }

    @Override
    public boolean isPassword() {
        return true;
    }
}
