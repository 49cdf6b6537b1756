package com.torrotro.xlrelease.service;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.repository.RepositoryAdapter;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.db.ArchivedReleases;
import com.torrotro.xlrelease.db.ArchivedReleasesSearch;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.DependencyRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads releases and attachments from the archive (the reporting database).
 */
@Service
public class ArchivingService {
    private ArchivedReleases archivedReleases;
    private ArchivedReleasesSearch archivedReleasesSearch;
    private ArchivedActivityLogsSerializer activityLogsSerializer;
    private RepositoryAdapter repositoryAdapter;
    private CompletedReleaseExportService completedReleaseExportService;
    private ReleaseRepository releaseRepository;
    private DependencyRepository dependencyRepository;
    private ReleaseActorService releaseActorService;

    @Autowired
    public ArchivingService(ArchivedReleases archivedReleases, ArchivedReleasesSearch archivedReleasesSearch,
                            ArchivedActivityLogsSerializer activityLogsSerializer, RepositoryAdapter repositoryAdapter,
                            CompletedReleaseExportService completedReleaseExportService, ReleaseRepository releaseRepository,
                            DependencyRepository dependencyRepository, ReleaseActorService releaseActorService) {
        this.archivedReleases = archivedReleases;
        this.archivedReleasesSearch = archivedReleasesSearch;
        this.activityLogsSerializer = activityLogsSerializer;
        this.repositoryAdapter = repositoryAdapter;
        this.completedReleaseExportService = completedReleaseExportService;
        this.releaseRepository = releaseRepository;
        this.dependencyRepository = dependencyRepository;
        this.releaseActorService = releaseActorService;
    }

    /**
     * Whether the archive holds the release of this id, or the release that holds this item.
     */
    public boolean exists(String id) {
        return archivedReleases.exists(Ids.releaseIdFrom(id));
    }

    public Release getRelease(String releaseId) {
        String releaseJson = archivedReleases.getReleaseJson(releaseId);
        if (releaseJson == null) {
            throw new NotFoundException("Release [%s] not found in the archive", releaseId);
        }
        PasswordEncryptingCiConverter converter = new PasswordEncryptingCiConverter();
        Release release = converter.fromJson(releaseJson);
        converter.resolveReferences(repositoryAdapter);
        release.setArchived(true);
        return release;
    }

    public boolean attachmentExists(String attachmentId) {
        return exists(attachmentId);
    }

    public Attachment getAttachment(String attachmentId) {
        return getRelease(Ids.releaseIdFrom(attachmentId)).getAttachments().stream()
                .filter(attachment -> attachmentId.equals(attachment.getId()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Attachment [%s] not found in the archive", attachmentId));
    }
}
