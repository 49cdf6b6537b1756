/*
 * States of a phase; PLANNED is neither active nor done.
 */
package com.torrotro.xlrelease.domain.status;

public enum PhaseStatus {
    PLANNED, IN_PROGRESS, FAILING, FAILED, COMPLETED, SKIPPED, ABORTED;

    public boolean isActive() {
        return this == IN_PROGRESS || this == FAILING || this == FAILED;
    }

    public boolean isDone() {
        return this == COMPLETED || this == SKIPPED || this == ABORTED;
    }
}
