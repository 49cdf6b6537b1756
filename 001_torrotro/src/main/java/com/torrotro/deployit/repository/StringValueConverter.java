package com.torrotro.deployit.repository;

import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.util.PasswordEncrypter;

/**
 * Gives the form in which the repository stores a string value: passwords encrypted, other
 * values as they are.
 */
public class StringValueConverter {

    private final PasswordEncrypter passwordEncrypter;

    public StringValueConverter(PasswordEncrypter passwordEncrypter) {
        this.passwordEncrypter = passwordEncrypter;
    }

    public String convert(StringValue value, boolean password) {
        return password ? passwordEncrypter.ensureEncrypted(value.toString()) : value.toString();
    }
}
