/*
 * Stores and reads the repository id as a NAME/VAL row of XL_METADATA, through a JdbcTemplate on
 * the database's data source.
 */
package com.torrotro.xlplatform.repository.sql;

import org.springframework.jdbc.core.JdbcTemplate;

import java.util.Optional;

/**
 * Facts about the repository itself, such as its id, in XL_METADATA.
 */
public class SqlRepositoryMetadataService {

    private static final String REPOSITORY_ID = "repository.id";

    private JdbcTemplate jdbcTemplate;

    public SqlRepositoryMetadataService(Database database) {
        this.jdbcTemplate = new JdbcTemplate(database.getDataSource());
    }

    public void saveRepositoryId(String repositoryId) {
        // Deleting first keeps one row for the name, so saving again replaces the id.
        jdbcTemplate.update("DELETE FROM XL_METADATA WHERE NAME = ?", REPOSITORY_ID);
        jdbcTemplate.update("INSERT INTO XL_METADATA (NAME, VAL) VALUES (?, ?)", REPOSITORY_ID, repositoryId);
    }

    public Optional<String> queryRepositoryId() {
        // Empty when no row exists; with several rows, the first one returned.
        return jdbcTemplate.queryForList("SELECT VAL FROM XL_METADATA WHERE NAME = ?", String.class, REPOSITORY_ID).stream().findFirst();
    }
}
