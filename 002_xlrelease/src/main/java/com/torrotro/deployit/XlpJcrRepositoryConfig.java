package com.torrotro.deployit;

import com.typesafe.config.Config;

import javax.jcr.Credentials;
import javax.jcr.SimpleCredentials;
import java.io.File;

/**
 * The settings of a product's Jackrabbit repository (the "xl.repository" section of its
 * configuration).
 */
public class XlpJcrRepositoryConfig {

    /**
     * The repository's admin user, created by Jackrabbit with its id as its password (repository.xml
     * names it).
     */
    private static final String ADMIN_ID = "jcr_admin";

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
        return new JcrAdminCredentials(new SimpleCredentials(ADMIN_ID, ADMIN_ID.toCharArray()));
    }

    /**
     * The repository folder ("home"), relative to the server home.
     */
    public File getHome() {
        return new File(config.getString("home"));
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
