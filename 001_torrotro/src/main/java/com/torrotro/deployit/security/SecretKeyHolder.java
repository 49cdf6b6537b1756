package com.torrotro.deployit.security;

import javax.crypto.SecretKey;

/**
 * The password encryption key of the repository keystore, once PasswordEncrypter is initialised.
 */
public class SecretKeyHolder {

    private static SecretKey key;

    public static SecretKey get() {
        return key;
    }

    public static void set(SecretKey secretKey) {
        key = secretKey;
    }
}
