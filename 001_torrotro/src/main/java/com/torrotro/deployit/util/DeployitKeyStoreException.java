/*
 * Checked exception that wraps any failure to open or read the keystore.
 */
package com.torrotro.deployit.util;

public class DeployitKeyStoreException extends Exception {

    public DeployitKeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
