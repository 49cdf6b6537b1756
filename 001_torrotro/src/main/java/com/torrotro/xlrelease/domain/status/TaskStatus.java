package com.torrotro.xlrelease.domain.status;

public enum TaskStatus {
    PLANNED, PENDING, IN_PROGRESS, WAITING_FOR_INPUT, FAILING, FAILED, COMPLETED, COMPLETED_IN_ADVANCE, SKIPPED, SKIPPED_IN_ADVANCE, ABORTED;

    /**
     * The task is the current one of its phase: started, waiting or failed.
     */
    public boolean isActive() {
        return this == PENDING || this == IN_PROGRESS || this == WAITING_FOR_INPUT || this == FAILING || this == FAILED;
    }

    public boolean isDone() {
        return this == COMPLETED || this == SKIPPED || this == ABORTED;
    }

    /**
     * Completed or skipped before the task's turn came; the task is done when its turn comes.
     */
    public boolean isDoneInAdvance() {
        return this == COMPLETED_IN_ADVANCE || this == SKIPPED_IN_ADVANCE;
    }
}
