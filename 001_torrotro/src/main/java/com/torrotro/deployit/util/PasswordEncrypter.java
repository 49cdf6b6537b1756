package com.torrotro.deployit.util;

/**
 * Encrypts and decrypts password values with the key of the repository keystore.
 */
public class PasswordEncrypter {

    private static PasswordEncrypter instance;

    public static PasswordEncrypter getInstance() {
        return instance;
    }

    public String ensureEncrypted(String value) {
        throw new UnsupportedOperationException("issue [json]");
    }
}
