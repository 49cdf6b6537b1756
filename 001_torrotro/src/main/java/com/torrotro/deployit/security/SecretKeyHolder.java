package com.torrotro.deployit.security;

import javax.crypto.SecretKey;

/**
 * The password encryption key of the repository keystore.
 */
public class SecretKeyHolder {

    public static SecretKey get() {
        throw new UnsupportedOperationException("issue [json]");
    }
}
