/*
 * Loads a Java properties file into a ServerConfiguration. When validating, loadConfig first
 * requires the file to exist; otherwise an absent file simply yields empty properties. A read
 * failure is wrapped in an IllegalStateException that names the file. Decryption runs only after
 * the configuration is built, because it rewrites that configuration's own property values in
 * place.
 */
package com.torrotro.deployit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * The server's properties file, conf/xl-release-server.conf.
 */
public class ServerConfigFile {

    private final File file;

    public ServerConfigFile(File file) {
        this.file = file;
    }

    /**
     * A missing file gives the defaults, unless it is validated.
     */
    public ServerConfiguration loadConfig(boolean validate, boolean decryptPasswords) {
        // With validate false this check never fails. With validate true, a missing file throws
        // IncorrectArgumentException, and the message is formatted with the file path.
        checkArgument(!validate || file.exists(), "Cannot find the configuration file %s", file);
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        ServerConfiguration configuration = new ServerConfiguration(properties);
        // Without this step, encrypted values stay exactly as they appear in the file.
        if (decryptPasswords) {
            configuration.loadEncryptedPasswords();
        }
        return configuration;
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
