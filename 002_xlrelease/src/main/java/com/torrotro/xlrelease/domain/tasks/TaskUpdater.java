package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Task;

/**
 * Copies the editable fields of an updated task of its task class onto the stored original.
 */
public interface TaskUpdater {

    Class<? extends Task> getTaskClass();

    Changes update(Task original, Task updated);
}
