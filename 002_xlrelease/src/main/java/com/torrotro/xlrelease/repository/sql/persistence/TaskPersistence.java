/*
 * Holds a JdbcTemplate for task storage and defines no operations besides its constructor.
 */
package com.torrotro.xlrelease.repository.sql.persistence;

import org.springframework.jdbc.core.JdbcTemplate;

public class TaskPersistence {
    private JdbcTemplate jdbcTemplate;

    public TaskPersistence(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
