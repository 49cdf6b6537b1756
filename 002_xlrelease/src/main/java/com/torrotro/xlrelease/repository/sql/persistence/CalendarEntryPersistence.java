/*
 * Stores calendar entries as typed content strings by id and lists the contents of one type.
 */
package com.torrotro.xlrelease.repository.sql.persistence;

import org.springframework.jdbc.core.JdbcTemplate;

import java.util.List;

/**
 * Special days and blackouts, in XLR_CALENDAR_ENTRIES.
 */
public class CalendarEntryPersistence {
    private JdbcTemplate jdbcTemplate;

    public CalendarEntryPersistence(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Stores the entry, replacing the one stored with the same id.
     */
    public void save(String id, String type, String content) {
        // Deleting first and then inserting replaces any earlier row for the id; the two run as
        // separate statements.
        jdbcTemplate.update("DELETE FROM XLR_CALENDAR_ENTRIES WHERE ID = ?", id);
        jdbcTemplate.update("INSERT INTO XLR_CALENDAR_ENTRIES (ID, TYPE, CONTENT) VALUES (?, ?, ?)", id, type, content);
    }

    public List<String> findContentsByType(String type) {
        // Contents are sorted by ID, and a type with no entries gives an empty list.
        return jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_CALENDAR_ENTRIES WHERE TYPE = ? ORDER BY ID", String.class, type);
    }
}
