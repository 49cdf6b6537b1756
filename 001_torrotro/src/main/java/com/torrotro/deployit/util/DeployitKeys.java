package com.torrotro.deployit.util;

import javax.crypto.SecretKey;

/**
 * The keys of the repository keystore, conf/repository-keystore.jceks.
 */
public class DeployitKeys {

    public static SecretKey getPasswordEncryptionKey(String keyStorePassword) throws DeployitKeyStoreException {
        throw new UnsupportedOperationException("issue [json]");
    }
}
