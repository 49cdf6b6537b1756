package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.db.ArchivedReleases;
import com.torrotro.xlrelease.repository.ActivityLogRepository;

/**
 * Moves the activity logs of archived releases from the JCR repository into the archive.
 */
public class ArchivedActivityLogsService {
    private ActivityLogRepository activityLogRepository;
    private ArchivedReleases archivedReleases;

    public ArchivedActivityLogsService(ActivityLogRepository activityLogRepository, ArchivedReleases archivedReleases) {
        this.activityLogRepository = activityLogRepository;
        this.archivedReleases = archivedReleases;
    }
}
