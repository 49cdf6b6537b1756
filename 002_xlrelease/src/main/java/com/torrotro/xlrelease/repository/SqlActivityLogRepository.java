package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.ActivityLogEntry;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Activity logs of releases in SQL.
 */
public class SqlActivityLogRepository {
    private JdbcTemplate jdbcTemplate;

    public SqlActivityLogRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void log(String releaseId, ActivityLogEntry activityLogEntry, String username) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
