/*
 * Sets one task to each status in turn and checks which statuses make it updatable and which count
 * as done in advance, against fixed sets.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.domain.status.TaskStatus;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;

import static com.torrotro.xlrelease.domain.status.TaskStatus.COMPLETED_IN_ADVANCE;
import static com.torrotro.xlrelease.domain.status.TaskStatus.SKIPPED_IN_ADVANCE;
import static org.junit.jupiter.api.Assertions.assertEquals;

public class TaskTest {

    @Test
    public void tasksThatAreDoneOrDoneInAdvanceAreNotUpdatable() {
        // One task is reused with every other field at its default, so each result depends on the
        // status alone.
        Task task = new Task();
        EnumSet<TaskStatus> updatable = EnumSet.noneOf(TaskStatus.class);
        EnumSet<TaskStatus> doneInAdvance = EnumSet.noneOf(TaskStatus.class);
        // Every enum value is visited, so any status missing from both expected sets is asserted
        // to be neither updatable nor done in advance.
        for (TaskStatus status : TaskStatus.values()) {
            task.setStatus(status);
            if (task.isUpdatable()) {
                updatable.add(status);
            }
            if (task.isDoneInAdvance()) {
                doneInAdvance.add(status);
            }
        }
        assertEquals(EnumSet.of(TaskStatus.PLANNED, TaskStatus.PENDING, TaskStatus.IN_PROGRESS, TaskStatus.WAITING_FOR_INPUT,
                TaskStatus.FAILING, TaskStatus.FAILED), updatable);
        assertEquals(EnumSet.of(COMPLETED_IN_ADVANCE, SKIPPED_IN_ADVANCE), doneInAdvance);
    }
}
