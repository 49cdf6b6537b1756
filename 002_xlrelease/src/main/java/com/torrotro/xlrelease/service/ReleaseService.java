package com.torrotro.xlrelease.service;

import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReleaseService {
    private ReleaseRepository releaseRepository;
    private ArchivingService archivingService;

    @Autowired
    public ReleaseService(ReleaseRepository releaseRepository, ArchivingService archivingService) {
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
    }

    public Release findById(String releaseId) {
        return releaseRepository.findById(releaseId);
    }

    /**
     * Reads the release with its attachment files in the given work dir.
     */
    public Release findById(String releaseId, WorkDir workDir) {
        // Attachment files are read from the SQL store when they are needed: none go to the work dir.
        return findById(releaseId);
    }

    /**
     * Reads the release from the repository or, when it is not there, from the archive.
     */
    public Release findByIdIncludingArchived(String releaseId) {
        return !releaseRepository.exists(releaseId) && archivingService.exists(releaseId) ? archivingService.getRelease(releaseId) : findById(releaseId);
    }
}
