package com.torrotro.xlrelease.repository.sql.persistence;

import com.torrotro.xlrelease.db.sql.SqlBuilder;

import org.springframework.jdbc.core.JdbcTemplate;

public class SecurablePersistence {
    private JdbcTemplate jdbcTemplate;
    private SqlBuilder.Dialect dialect;

    public SecurablePersistence(JdbcTemplate jdbcTemplate, SqlBuilder.Dialect dialect) {
        this.jdbcTemplate = jdbcTemplate;
        this.dialect = dialect;
    }
}
