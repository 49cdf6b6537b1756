package com.torrotro.xlrelease.repository.sql.persistence;

import com.torrotro.xlrelease.db.sql.SqlBuilder;

import org.springframework.jdbc.core.JdbcTemplate;

public class UserProfilePersistence {
    private JdbcTemplate jdbcTemplate;
    private SqlBuilder.Dialect dialect;

    public UserProfilePersistence(JdbcTemplate jdbcTemplate, SqlBuilder.Dialect dialect) {
        this.jdbcTemplate = jdbcTemplate;
        this.dialect = dialect;
    }
}
