/*
 * Fills one plain Task through chained setters. Notification tasks come from their own builder,
 * reached through newNotificationTask.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.ArrayList;

import static java.util.Arrays.asList;

public class TaskBuilder {

    private final Task task = new Task();

    public static TaskBuilder newTask() {
        return new TaskBuilder();
    }

    /**
     * A separate builder is needed because this one always holds a plain Task, which has none of
     * the mail fields.
     */
    public static NotificationTaskBuilder newNotificationTask() {
        return new NotificationTaskBuilder();
    }

    public TaskBuilder withId(String id) {
        task.setId(id);
        return this;
    }

    public TaskBuilder withTitle(String title) {
        task.setTitle(title);
        return this;
    }

    public TaskBuilder withDescription(String description) {
        task.setDescription(description);
        return this;
    }

    public TaskBuilder withComments(Comment... comments) {
        // Comments go into a new ArrayList, so the list is modifiable; calling with no arguments
        // leaves the task with an empty list.
        task.setComments(new ArrayList<>(asList(comments)));
        return this;
    }

    public TaskBuilder withFlagStatus(FlagStatus flagStatus) {
        // Without this call the task keeps the PlanItem default, FlagStatus.OK.
        task.setFlagStatus(flagStatus);
        return this;
    }

    public TaskBuilder withFlagComment(String flagComment) {
        task.setFlagComment(flagComment);
        return this;
    }

    public Task build() {
        // Returns the same task each time.
        return task;
    }
}
