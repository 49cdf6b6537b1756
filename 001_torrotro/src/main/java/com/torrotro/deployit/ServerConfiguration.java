package com.torrotro.deployit;

import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.Properties;

/**
 * The settings of conf/xl-release-server.conf, Java properties.
 */
public class ServerConfiguration {

    private final Properties properties;

    public ServerConfiguration(Properties properties) {
        this.properties = properties;
    }

    public int getHttpPort() {
        return Integer.parseInt(properties.getProperty("http.port", "5516"));
    }

    /**
     * The password of the admin user that the first start creates.
     */
    public String getAdminPassword() {
        return properties.getProperty("admin.password");
    }

    public String getRepositoryKeyStorePassword() {
        return properties.getProperty("repository.keystore.password");
    }

    /**
     * Decrypts the encrypted passwords of the file, once PasswordEncrypter has its key.
     */
    public void loadEncryptedPasswords() {
        properties.stringPropertyNames().forEach(name ->
                properties.setProperty(name, PasswordEncrypter.getInstance().ensureDecrypted(properties.getProperty(name))));
    }
}
