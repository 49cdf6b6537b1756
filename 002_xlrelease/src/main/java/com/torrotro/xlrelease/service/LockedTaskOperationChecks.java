package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Task;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Refuses operations that a locked task does not allow.
 */
public class LockedTaskOperationChecks {

    public static void checkDeleteAttachment(Task task) {
        checkArgument(!task.isLocked(), "Can't delete an attachment from the locked task '%s'", task.getTitle());
    }
}
