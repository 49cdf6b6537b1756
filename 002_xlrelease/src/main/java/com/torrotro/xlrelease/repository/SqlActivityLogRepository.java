/*
 * Appends a release's activity log entries as rows through JdbcTemplate and reads them back in
 * event-time order. The username is stored beside each entry rather than taken from it.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.ActivityLogEntry;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.List;

/**
 * The activity logs of releases, in XLR_ACTIVITY_LOGS, in the order they were logged.
 */
public class SqlActivityLogRepository {
    private JdbcTemplate jdbcTemplate;

    public SqlActivityLogRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void log(String releaseId, ActivityLogEntry activityLogEntry, String username) {
        // Each call inserts a new row, with no check for duplicates.
        jdbcTemplate.update("INSERT INTO XLR_ACTIVITY_LOGS (RELEASE_ID, USERNAME, ACTIVITY_TYPE, MESSAGE, EVENT_TIME) VALUES (?, ?, ?, ?, ?)",
                releaseId, username, activityLogEntry.getActivityType(), activityLogEntry.getMessage(), activityLogEntry.getEventTime());
    }

    public List<ActivityLogEntry> findAllLogsOf(String releaseId) {
        // Rows that share an EVENT_TIME have no defined order among themselves.
        return jdbcTemplate.query("SELECT USERNAME, ACTIVITY_TYPE, MESSAGE, EVENT_TIME FROM XLR_ACTIVITY_LOGS WHERE RELEASE_ID = ? ORDER BY EVENT_TIME",
                (rs, i) -> {
                    // Each entry is built through the plugin type's descriptor, not through a
                    // constructor.
                    ActivityLogEntry entry = Type.valueOf(ActivityLogEntry.class).getDescriptor().newInstance(null);
                    entry.setUsername(rs.getString(1));
                    entry.setActivityType(rs.getString(2));
                    entry.setMessage(rs.getString(3));
                    // Columns are read by position, so indexes 1 to 4 must follow the order of the
                    // SELECT list.
                    entry.setEventTime(rs.getTimestamp(4));
                    return entry;
                }, releaseId);
    }
}
