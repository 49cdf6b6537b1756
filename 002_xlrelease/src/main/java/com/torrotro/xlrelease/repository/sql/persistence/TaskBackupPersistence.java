package com.torrotro.xlrelease.repository.sql.persistence;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.xlrelease.db.sql.SqlBuilder;
import com.torrotro.xlrelease.domain.Task;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The backups of tasks (the task as it was before a change that can be undone), in XLR_TASK_BACKUPS.
 */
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
        jdbcTemplate.update("DELETE FROM XLR_TASK_BACKUPS WHERE TASK_ID = ?", task.getId());
        jdbcTemplate.update("INSERT INTO XLR_TASK_BACKUPS (TASK_ID, CONTENT) VALUES (?, ?)", task.getId(), new PasswordEncryptingCiConverter().toJson(task));
    }
}
