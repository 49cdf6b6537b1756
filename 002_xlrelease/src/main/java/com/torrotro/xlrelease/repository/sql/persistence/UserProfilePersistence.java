/*
 * Stores user profile content strings in XLR_USER_PROFILES, with the canonical id as the row ID.
 */
package com.torrotro.xlrelease.repository.sql.persistence;

import com.torrotro.xlrelease.db.sql.SqlBuilder;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.List;

/**
 * User profiles by canonical id (the lower-case username), in XLR_USER_PROFILES.
 */
public class UserProfilePersistence {
    private JdbcTemplate jdbcTemplate;
    private SqlBuilder.Dialect dialect;

    public UserProfilePersistence(JdbcTemplate jdbcTemplate, SqlBuilder.Dialect dialect) {
        this.jdbcTemplate = jdbcTemplate;
        this.dialect = dialect;
    }

    public void insert(String canonicalId, String content) {
        jdbcTemplate.update("INSERT INTO XLR_USER_PROFILES (ID, CONTENT) VALUES (?, ?)", canonicalId, content);
    }

    public void update(String canonicalId, String content) {
        // Changes nothing when no row has the id, so a new profile needs insert first.
        jdbcTemplate.update("UPDATE XLR_USER_PROFILES SET CONTENT = ? WHERE ID = ?", content, canonicalId);
    }

    public String findContent(String canonicalId) {
        List<String> contents = jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_USER_PROFILES WHERE ID = ?", String.class, canonicalId);
        // Null for an unknown id; SqlUserProfileRepository relies on this for exists and for
        // raising NotFoundException.
        return contents.isEmpty() ? null : contents.get(0);
    }
}
