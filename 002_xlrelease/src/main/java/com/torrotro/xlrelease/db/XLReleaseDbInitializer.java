/*
 * Applies a Liquibase changelog, looked up on the class path, to the database behind a data
 * source. Empty Contexts and LabelExpression are passed, so no change set is filtered out by
 * context or label. init borrows one connection for the whole update and returns it whether the
 * update ends or fails. Either a JDBC or a Liquibase failure comes back as an
 * IllegalStateException that names the changelog.
 */
package com.torrotro.xlrelease.db;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

import java.sql.Connection;
import java.sql.SQLException;
import javax.sql.DataSource;

/**
 * Brings the database of the data source up to date with a Liquibase changelog; the change sets
 * that ran before are not run again.
 */
public class XLReleaseDbInitializer {
    private String changelog;
    private DataSource dataSource;

    public XLReleaseDbInitializer(String changelog, DataSource dataSource) {
        this.changelog = changelog;
        this.dataSource = dataSource;
    }

    public void init() {
        try (Connection connection = dataSource.getConnection()) {
            // Liquibase picks the database implementation from the metadata of the open
            // connection.
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            new Liquibase(changelog, new ClassLoaderResourceAccessor(), database).update(new Contexts(), new LabelExpression());
        } catch (SQLException | LiquibaseException e) {
            throw new IllegalStateException("Cannot update the database with " + changelog, e);
        }
    }
}
