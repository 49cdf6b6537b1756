package com.torrotro.xlrelease.domain.recover;

/**
 * How a phase is run again after a failed task was recovered.
 */
public enum PhaseRecoverOp {
    START_PHASE_FROM_FAILED_TASK, RUN_PHASE_AGAIN
}
