package com.torrotro.deployit;

import com.typesafe.config.Config;

import javax.jcr.Credentials;

/**
 * The settings of a product's Jackrabbit repository (the "xl.repository" section of its
 * configuration).
 */
public class XlpJcrRepositoryConfig {

    private final String product;
    private final Config config;

    public XlpJcrRepositoryConfig(String product, Config config) {
        this.product = product;
        this.config = config;
    }

    /**
     * The credentials with which the platform logs in to the repository.
     */
    public static JcrAdminCredentials jcrAdminCredentials() {
        throw new UnsupportedOperationException("issue [jcr]");
    }

    public static class JcrAdminCredentials {

        private final Credentials creds;

        public JcrAdminCredentials(Credentials creds) {
            this.creds = creds;
        }

        public Credentials creds() {
            return creds;
        }
    }
}
