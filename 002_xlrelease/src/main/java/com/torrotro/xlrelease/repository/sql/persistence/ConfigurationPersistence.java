package com.torrotro.xlrelease.repository.sql.persistence;

import org.springframework.jdbc.core.JdbcTemplate;

public class ConfigurationPersistence {
    private JdbcTemplate jdbcTemplate;

    public ConfigurationPersistence(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
