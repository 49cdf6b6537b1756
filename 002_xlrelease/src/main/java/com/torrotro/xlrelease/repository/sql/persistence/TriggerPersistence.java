/*
 * Holds a JdbcTemplate for trigger storage and defines no operations besides its constructor.
 */
package com.torrotro.xlrelease.repository.sql.persistence;

import org.springframework.jdbc.core.JdbcTemplate;

public class TriggerPersistence {
    private JdbcTemplate jdbcTemplate;

    public TriggerPersistence(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
