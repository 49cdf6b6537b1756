package com.torrotro.xlrelease.repository.sql.persistence;

import org.springframework.jdbc.core.JdbcTemplate;

public class CalendarEntryPersistence {
    private JdbcTemplate jdbcTemplate;

    public CalendarEntryPersistence(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
