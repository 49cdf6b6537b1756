package com.torrotro.xlrelease.repository.sql.persistence;

import com.torrotro.xlrelease.db.sql.SqlBuilder;
import com.torrotro.xlrelease.domain.Task;

import org.springframework.jdbc.core.JdbcTemplate;

public class TaskBackupPersistence {
    private JdbcTemplate jdbcTemplate;
    private SqlBuilder.Dialect dialect;

    public TaskBackupPersistence(JdbcTemplate jdbcTemplate, SqlBuilder.Dialect dialect) {
        this.jdbcTemplate = jdbcTemplate;
        this.dialect = dialect;
    }

    /**
     * Stores the backup of a task, replacing the one stored for the same task.
     */
    public void upsertTaskBackup(Task task) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
