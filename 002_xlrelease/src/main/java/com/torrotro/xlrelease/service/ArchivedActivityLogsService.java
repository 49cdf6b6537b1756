package com.torrotro.xlrelease.service;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.xlrelease.db.ArchivedReleases;
import com.torrotro.xlrelease.repository.ActivityLogRepository;

/**
 * The activity logs of archived releases: those in the archive, else those still in the JCR
 * repository, in their JSON form.
 */
public class ArchivedActivityLogsService {
    private ActivityLogRepository activityLogRepository;
    private ArchivedReleases archivedReleases;

    public ArchivedActivityLogsService(ActivityLogRepository activityLogRepository, ArchivedReleases archivedReleases) {
        this.activityLogRepository = activityLogRepository;
        this.archivedReleases = archivedReleases;
    }

    public String getActivityLogsJson(String releaseId) {
        String archived = archivedReleases.getActivityLogsJson(releaseId);
        if (archived != null) {
            return archived;
        }
        return new PasswordEncryptingCiConverter().toJson(activityLogRepository.findAllLogsOf(releaseId));
    }
}
