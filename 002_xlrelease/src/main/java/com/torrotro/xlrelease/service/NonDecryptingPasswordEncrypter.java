package com.torrotro.xlrelease.service;

import com.torrotro.deployit.security.SecretKeyHolder;
import com.torrotro.deployit.util.PasswordEncrypter;

/**
 * Leaves password values as they are stored, encrypted or not.
 */
public class NonDecryptingPasswordEncrypter extends PasswordEncrypter {

    public NonDecryptingPasswordEncrypter() {
        super(SecretKeyHolder.get());
    }

    @Override
    public String ensureDecrypted(String value) {
        return value;
    }
}
