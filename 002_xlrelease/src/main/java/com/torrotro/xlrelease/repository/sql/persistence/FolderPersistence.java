/*
 * Stores folders with their parent id and content, and hands the security uid column to
 * SecurablePersistence under this table's name.
 */
package com.torrotro.xlrelease.repository.sql.persistence;

import org.springframework.jdbc.core.JdbcTemplate;

import java.util.List;

/**
 * Folders, in XLR_FOLDERS.
 */
public class FolderPersistence {
    /**
     * Passed as the table name to SecurablePersistence, which puts it into the text of its SQL.
     */
    private static final String TABLE = "XLR_FOLDERS";

    private SecurablePersistence securablePersistence;
    private JdbcTemplate jdbcTemplate;

    public FolderPersistence(SecurablePersistence securablePersistence, JdbcTemplate jdbcTemplate) {
        this.securablePersistence = securablePersistence;
        this.jdbcTemplate = jdbcTemplate;
    }

    public void insert(String id, String parentId, String content) {
        jdbcTemplate.update("INSERT INTO XLR_FOLDERS (ID, PARENT_ID, CONTENT) VALUES (?, ?, ?)", id, parentId, content);
    }

    public boolean exists(String id) {
        // True when at least one row has the id.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_FOLDERS WHERE ID = ?", Integer.class, id) > 0;
    }

    public String findContent(String id) {
        List<String> contents = jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_FOLDERS WHERE ID = ?", String.class, id);
        // Null when the folder has no row.
        return contents.isEmpty() ? null : contents.get(0);
    }

    public String getSecurityUid(String id) {
        return securablePersistence.getSecurityUid(TABLE, id);
    }

    public void setSecurityUid(String id, String securityUid) {
        securablePersistence.setSecurityUid(TABLE, id, securityUid);
    }
}
