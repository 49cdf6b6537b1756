/*
 * Checks that the keystore file is created on first use and gives back the same key on a later
 * read, that a wrong keystore password fails, and that the encrypter leaves already encrypted or
 * plain text as it is.
 */
package com.torrotro.deployit.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.crypto.SecretKey;
import java.io.File;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DeployitKeysTest {

    @TempDir
    File home;

    @Test
    public void createsTheKeystoreOnceAndReadsTheSameKeyBack() throws Exception {
        // The file sits in a per-test temporary directory, so it does not exist before the first
        // call.
        File keystore = new File(home, "conf/repository-keystore.jceks");
        SecretKey created = DeployitKeys.getPasswordEncryptionKey(keystore, "changeit");
        assertTrue(keystore.exists());
        // The second call reads the stored key, and its bytes equal those of the key created the
        // first time.
        assertArrayEquals(created.getEncoded(), DeployitKeys.getPasswordEncryptionKey(keystore, "changeit").getEncoded());
        // Opening the existing keystore with another password throws.
        assertThrows(DeployitKeyStoreException.class, () -> DeployitKeys.getPasswordEncryptionKey(keystore, "wrong"));

        PasswordEncrypter encrypter = new PasswordEncrypter(created);
        String encrypted = encrypter.ensureEncrypted("s3cr3t");
        assertNotEquals("s3cr3t", encrypted);
        // Encrypting text that is already encrypted returns it unchanged.
        assertEquals(encrypted, encrypter.ensureEncrypted(encrypted));
        assertEquals("s3cr3t", encrypter.ensureDecrypted(encrypted));
        // Text that was never encrypted decrypts to itself.
        assertEquals("plain", encrypter.ensureDecrypted("plain"));
    }
}
