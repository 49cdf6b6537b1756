package com.torrotro.xlrelease.repository.sql.persistence;

import org.springframework.jdbc.core.JdbcTemplate;

public class FolderPersistence {
    private SecurablePersistence securablePersistence;
    private JdbcTemplate jdbcTemplate;

    public FolderPersistence(SecurablePersistence securablePersistence, JdbcTemplate jdbcTemplate) {
        this.securablePersistence = securablePersistence;
        this.jdbcTemplate = jdbcTemplate;
    }
}
