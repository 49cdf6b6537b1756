/*
 * Phases live inside their release's stored form. Reads load that release and search its phases.
 * Every write stores the whole release and ignores the phase arguments, so the caller must already
 * have applied the change to the release object.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Phases are stored with their release: a change stores the release that holds the changed phase.
 */
@Repository
public class PhaseRepository {
    private SqlReleaseRepository releaseRepository;

    @Autowired
    public PhaseRepository(SqlReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public Phase findById(String phaseId) {
        // The release id comes from the phase id; NotFoundException is thrown when no phase of
        // that release has the id.
        return releaseRepository.findById(Ids.releaseIdFrom(phaseId)).getPhases().stream()
                .filter(phase -> phaseId.equals(phase.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Phase [%s] not found", phaseId));
    }

    public String getTitle(String phaseId) {
        return findById(phaseId).getTitle();
    }

    public Phase create(Release release, Phase phase) {
        // The phase is only returned, so the release passed in must already contain it.
        releaseRepository.update(release);
        return phase;
    }

    public Phase update(Release release, Phase original, Phase updated) {
        // The original phase is not used; only the release's current state is stored.
        releaseRepository.update(release);
        return updated;
    }

    public Phase move(Release release, Phase movedPhase) {
        releaseRepository.update(release);
        return movedPhase;
    }

    public void delete(Release release, Phase phase) {
        // Nothing is removed here; the caller must have removed the phase from the release before
        // this call.
        releaseRepository.update(release);
    }
}
