package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.PhaseVersion;

import org.springframework.stereotype.Component;

@Component
public class PhaseRestart {

    /**
     * Restarts the release from the given phase and task, on the phase version that is asked for.
     */
    public Release restartPhases(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        throw new UnsupportedOperationException("issue [phases]");
    }
}
