package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Task;

/**
 * Refuses operations that a locked task does not allow.
 */
public class LockedTaskOperationChecks {

    public static void checkDeleteAttachment(Task task) {
        throw new UnsupportedOperationException("issue [tasks]");
    }
}
