/*
 * Turns password values into a self-describing encrypted string and back, using AES/GCM with the
 * key given at construction. init installs one shared instance and publishes the key through
 * SecretKeyHolder. Encryption leaves prefixed values unchanged and decryption leaves unprefixed
 * ones unchanged, so either call can be repeated on its own output.
 */
package com.torrotro.deployit.util;

import com.torrotro.deployit.security.SecretKeyHolder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Encrypts and decrypts password values with the key of the repository keystore. An encrypted
 * value is "{aes}" followed by the Base64 of a random IV and the AES/GCM cipher text.
 */
public class PasswordEncrypter {

    private static final String PREFIX = "{aes}";
    /**
     * Both the IV size and the offset of the cipher text in the decoded bytes.
     */
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null until init is called.
     */
    private static PasswordEncrypter instance;

    private final SecretKey key;

    public PasswordEncrypter(SecretKey key) {
        this.key = key;
    }

    public static void init(SecretKey key) {
        SecretKeyHolder.set(key);
        instance = new PasswordEncrypter(key);
    }

    public static PasswordEncrypter getInstance() {
        return instance;
    }

    public String ensureEncrypted(String value) {
        if (value == null || value.startsWith(PREFIX)) {
            return value;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each call, so the same password encrypts to a different string
            // each time.
            RANDOM.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For example, an 8-byte password gives 24 cipher bytes (text plus a 16-byte tag), 36
            // with the IV, 48 Base64 characters, and 53 characters in all with the prefix.
            byte[] ivAndEncrypted = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, ivAndEncrypted, IV_LENGTH, encrypted.length);
            return PREFIX + Base64.getEncoder().encodeToString(ivAndEncrypted);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt a password", e);
        }
    }

    public String ensureDecrypted(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        try {
            byte[] ivAndEncrypted = Base64.getDecoder().decode(value.substring(PREFIX.length()));
            // The first 12 decoded bytes are the IV; the rest is the cipher text with its tag.
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(ivAndEncrypted, IV_LENGTH))
                    .doFinal(ivAndEncrypted, IV_LENGTH, ivAndEncrypted.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A different key fails the GCM tag check, which GeneralSecurityException covers.
            throw new IllegalStateException("Cannot decrypt a password: is it from another keystore?", e);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        // A new Cipher for each call, since Cipher instances keep state between calls.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
