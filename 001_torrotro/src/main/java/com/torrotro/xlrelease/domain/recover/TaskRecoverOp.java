package com.torrotro.xlrelease.domain.recover;

/**
 * What the failure handler of a task does with the failed task.
 */
public enum TaskRecoverOp {
    SKIP_TASK, RUN_SCRIPT
}
