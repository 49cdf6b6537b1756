package com.torrotro.xlrelease.domain.variables;

/**
 * A string variable whose value is a secret, kept encrypted.
 */
public class PasswordStringVariable extends StringVariable {

    @Override
    public boolean isPassword() {
        return true;
    }
}
