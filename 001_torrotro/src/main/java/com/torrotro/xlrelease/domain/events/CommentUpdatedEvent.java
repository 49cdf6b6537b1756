/*
 * Event for an edited comment on a task, carrying the comment both before and after the change so
 * listeners can compare them; the constructor takes them in original-then-updated order.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public class CommentUpdatedEvent extends XLReleaseEvent {

    private final Task task;
    private final Comment original;
    private final Comment updated;

    public CommentUpdatedEvent(Task task, Comment original, Comment updated) {
        this.task = task;
        this.original = original;
        this.updated = updated;
    }

    public Task getTask() {
        return task;
    }

    public Comment getOriginal() {
        return original;
    }

    public Comment getUpdated() {
        return updated;
    }
}
