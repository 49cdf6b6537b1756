package com.torrotro.deployit;

/**
 * The settings of conf/xl-release-server.conf.
 */
public class ServerConfiguration {

    private String repositoryKeyStorePassword;

    public String getRepositoryKeyStorePassword() {
        return repositoryKeyStorePassword;
    }

    /**
     * Decrypts the encrypted passwords of the file, once PasswordEncrypter has its key.
     */
    public void loadEncryptedPasswords() {
        throw new UnsupportedOperationException("issue [migrator]");
    }
}
