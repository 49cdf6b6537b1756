package com.torrotro.xlrelease.service;

import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.xlrelease.domain.Release;

import org.springframework.stereotype.Service;

@Service
public class ReleaseService {

    public Release findById(String releaseId) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    /**
     * Reads the release with its attachment files in the given work dir.
     */
    public Release findById(String releaseId, WorkDir workDir) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    /**
     * Reads the release from the repository or, when it is not there, from the archive.
     */
    public Release findByIdIncludingArchived(String releaseId) {
        throw new UnsupportedOperationException("issue [tasks]");
    }
}
