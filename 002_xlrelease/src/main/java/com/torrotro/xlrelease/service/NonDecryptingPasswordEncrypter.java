package com.torrotro.xlrelease.service;

import com.torrotro.deployit.util.PasswordEncrypter;

/**
 * Leaves password values as they are stored, encrypted or not.
 */
public class NonDecryptingPasswordEncrypter extends PasswordEncrypter {

    @Override
    public String ensureDecrypted(String value) {
        throw new UnsupportedOperationException("issue [json]");
    }
}
