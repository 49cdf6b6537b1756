package com.torrotro.deployit.util;

import javax.crypto.SecretKey;

/**
 * Encrypts and decrypts password values with the key of the repository keystore.
 */
public class PasswordEncrypter {

    private static PasswordEncrypter instance;

    public static void init(SecretKey key) {
        throw new UnsupportedOperationException("issue [json]");
    }

    public static PasswordEncrypter getInstance() {
        return instance;
    }

    public String ensureEncrypted(String value) {
        throw new UnsupportedOperationException("issue [json]");
    }

    public String ensureDecrypted(String value) {
        throw new UnsupportedOperationException("issue [json]");
    }
}
