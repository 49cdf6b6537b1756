package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Task;

/**
 * Rejects, by throwing, an update of a task before any field of the original changes.
 */
public interface TaskUpdateValidator {

    void checkTask(Task original, Task updated);
}
