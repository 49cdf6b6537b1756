package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;

import org.springframework.stereotype.Repository;

@Repository
public class PhaseRepository {

    public Phase findById(String phaseId) {
        throw new UnsupportedOperationException("issue [phases]");
    }

    public String getTitle(String phaseId) {
        throw new UnsupportedOperationException("issue [phases]");
    }

    public Phase create(Release release, Phase phase) {
        throw new UnsupportedOperationException("issue [phases]");
    }

    public Phase update(Release release, Phase original, Phase updated) {
        throw new UnsupportedOperationException("issue [phases]");
    }

    public Phase move(Release release, Phase movedPhase) {
        throw new UnsupportedOperationException("issue [phases]");
    }

    public void delete(Release release, Phase phase) {
        throw new UnsupportedOperationException("issue [phases]");
    }
}
