/*
 * Keeps configuration items as rows with type, title, folder id and serialized content. Callers
 * can look one up by id, test whether it exists, fetch every row of a set of types, or list every
 * id with its type.
 */
package com.torrotro.xlrelease.repository.sql.persistence;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Configurations (shared configurations, settings, global variables, ...), in XLR_CONFIGURATIONS.
 */
public class ConfigurationPersistence {
    private JdbcTemplate jdbcTemplate;

    public ConfigurationPersistence(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void insert(String id, String type, String title, String folderId, String content) {
        jdbcTemplate.update("INSERT INTO XLR_CONFIGURATIONS (ID, TYPE, TITLE, FOLDER_ID, CONTENT) VALUES (?, ?, ?, ?, ?)", id, type, title, folderId, content);
    }

    public void update(String id, String type, String title, String folderId, String content) {
        // Every column except ID is rewritten; an id with no row changes nothing, since the count
        // of affected rows is not checked.
        jdbcTemplate.update("UPDATE XLR_CONFIGURATIONS SET TYPE = ?, TITLE = ?, FOLDER_ID = ?, CONTENT = ? WHERE ID = ?", type, title, folderId, content, id);
    }

    public boolean exists(String id) {
        // COUNT(*) always yields a number, so unboxing it cannot hit null; the result is true when
        // at least one row has the id.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_CONFIGURATIONS WHERE ID = ?", Integer.class, id) > 0;
    }

    public String findContent(String id) {
        List<String> contents = jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE ID = ?", String.class, id);
        // Null when no row matches, otherwise the content of the first row.
        return contents.isEmpty() ? null : contents.get(0);
    }

    /**
     * The rows of configurations of the types, with their FOLDER_ID and CONTENT.
     */
    public List<Map<String, Object>> findByTypes(Collection<String> types) {
        // NamedParameterJdbcTemplate expands the collection into one placeholder per type, which
        // plain JdbcTemplate does not do; each row map also holds TITLE, the sort key.
        return new NamedParameterJdbcTemplate(jdbcTemplate).queryForList("SELECT FOLDER_ID, TITLE, CONTENT FROM XLR_CONFIGURATIONS WHERE TYPE IN (:types) ORDER BY TITLE",
                new MapSqlParameterSource("types", types));
    }

    /**
     * The ID and TYPE of every configuration.
     */
    public List<Map<String, Object>> findIdsAndTypes() {
        // No filter and no ORDER BY: every row comes back, in whatever order the database gives.
        return jdbcTemplate.queryForList("SELECT ID, TYPE FROM XLR_CONFIGURATIONS");
    }

    public void delete(String id) {
        jdbcTemplate.update("DELETE FROM XLR_CONFIGURATIONS WHERE ID = ?", id);
    }
}
