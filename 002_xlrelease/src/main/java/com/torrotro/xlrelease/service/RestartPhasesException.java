package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.repository.PhaseVersion;

/**
 * Thrown by a script to ask for a restart of phases; the script service does the restart once
 * the script has ended.
 */
public class RestartPhasesException extends RuntimeException {
    private final String releaseId;
    private final String phaseId;
    private final String taskId;
    private final PhaseVersion phaseVersion;
    private final boolean resumeRelease;

    public RestartPhasesException(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        this.releaseId = releaseId;
        this.phaseId = phaseId;
        this.taskId = taskId;
        this.phaseVersion = phaseVersion;
        this.resumeRelease = resumeRelease;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public String getPhaseId() {
        return phaseId;
    }

    public String getTaskId() {
        return taskId;
    }

    public PhaseVersion getPhaseVersion() {
        return phaseVersion;
    }

    public boolean isResumeRelease() {
        return resumeRelease;
    }
}
