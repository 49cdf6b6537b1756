/*
 * Reads and writes attachment file bytes by id with plain JDBC statements.
 */
package com.torrotro.xlrelease.repository.sql.persistence;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The files of attachments, in XLR_ATTACHMENTS.
 */
public class AttachmentPersistence {
    private JdbcTemplate jdbcTemplate;

    public AttachmentPersistence(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void insert(String id, byte[] content) {
        jdbcTemplate.update("INSERT INTO XLR_ATTACHMENTS (ID, CONTENT) VALUES (?, ?)", id, content);
    }

    /**
     * The file of the attachment, null when it has none.
     */
    public byte[] findContent(String id) {
        // Only the first matching row is taken, so an id with no row gives null instead of an
        // exception.
        return jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_ATTACHMENTS WHERE ID = ?", byte[].class, id).stream().findFirst().orElse(null);
    }

    public void delete(String id) {
        // Deleting an id that has no row changes nothing.
        jdbcTemplate.update("DELETE FROM XLR_ATTACHMENTS WHERE ID = ?", id);
    }
}
