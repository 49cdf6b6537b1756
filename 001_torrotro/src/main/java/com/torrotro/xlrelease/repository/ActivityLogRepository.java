/*
 * Storage of activity log entries per release id: add entries with the acting user, read all of
 * them back, delete them, or move them from one release id to another.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.ActivityLogEntry;

import java.util.List;

public interface ActivityLogRepository {

    void log(String releaseId, List<ActivityLogEntry> activityLogEntries, String username);

    List<ActivityLogEntry> findAllLogsOf(String releaseId);

    void delete(String releaseId);

    void move(String fromReleaseId, String toReleaseId);
}
