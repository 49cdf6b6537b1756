/*
 * Loads the AES key used for password encryption from a JCEKS keystore, and creates the keystore
 * on first use. The newly created file and an existing one end in the same read from disk, so the
 * returned key is the one stored in the file.
 */
package com.torrotro.deployit.util;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

/**
 * The keys of the repository keystore, conf/repository-keystore.jceks. The keystore is created
 * with a new random key when it does not exist.
 */
public class DeployitKeys {

    /**
     * This path is relative, so it resolves against the process's working directory.
     */
    private static final String KEYSTORE_FILE = "conf/repository-keystore.jceks";
    private static final String PASSWORD_ENCRYPTION_KEY = "password-encryption-key";

    public static SecretKey getPasswordEncryptionKey(String keyStorePassword) throws DeployitKeyStoreException {
        return getPasswordEncryptionKey(new File(KEYSTORE_FILE), keyStorePassword);
    }

    static SecretKey getPasswordEncryptionKey(File keyStoreFile, String keyStorePassword) throws DeployitKeyStoreException {
        // A null password is treated as an empty one for both the keystore and the key entry.
        char[] password = keyStorePassword == null ? new char[0] : keyStorePassword.toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance("JCEKS");
            if (!keyStoreFile.exists()) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                keyStore.load(null, password);
                keyStore.setEntry(PASSWORD_ENCRYPTION_KEY, new KeyStore.SecretKeyEntry(generator.generateKey()), new KeyStore.PasswordProtection(password));
                // getAbsoluteFile gives a bare name like "ks.jceks" a parent; getParentFile would
                // otherwise return null for it.
                keyStoreFile.getAbsoluteFile().getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(keyStoreFile)) {
                    keyStore.store(out, password);
                }
            }
            try (InputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, password);
            }
            // getKey returns null when the alias is absent, so a keystore without that entry
            // yields null rather than an exception.
            return (SecretKey) keyStore.getKey(PASSWORD_ENCRYPTION_KEY, password);
        } catch (Exception e) {
            // A wrong password, a damaged file or a failed write all surface here as
            // DeployitKeyStoreException.
            throw new DeployitKeyStoreException("Cannot read the password encryption key from " + keyStoreFile, e);
        }
    }
}
