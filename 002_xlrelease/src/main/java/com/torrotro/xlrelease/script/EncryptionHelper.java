package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public class EncryptionHelper {

    /**
     * Decrypts in place the password values of the item and of its children.
     */
    public static void decrypt(ConfigurationItem item) {
        throw new UnsupportedOperationException("issue [scripts]");
    }
}
