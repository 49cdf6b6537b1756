package com.torrotro.xlrelease.db;

import javax.sql.DataSource;

/**
 * Brings the database of the data source up to date with a Liquibase changelog.
 */
public class XLReleaseDbInitializer {
    private String changelog;
    private DataSource dataSource;

    public XLReleaseDbInitializer(String changelog, DataSource dataSource) {
        this.changelog = changelog;
        this.dataSource = dataSource;
    }

    public void init() {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
