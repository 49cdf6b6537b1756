/*
 * States of a release; only COMPLETED and ABORTED count as done.
 */
package com.torrotro.xlrelease.domain.status;

public enum ReleaseStatus {
    TEMPLATE, PLANNED, IN_PROGRESS, PAUSED, FAILING, FAILED, COMPLETED, ABORTED;

    public boolean isDone() {
        return this == COMPLETED || this == ABORTED;
    }
}
