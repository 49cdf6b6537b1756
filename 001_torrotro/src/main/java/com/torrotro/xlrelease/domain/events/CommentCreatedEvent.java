/*
 * Event for a new comment on a task, holding the task, the comment, the author's name and the
 * notify choice; all four fields are final and set only by the constructor, so listeners read a
 * fixed snapshot.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public class CommentCreatedEvent extends XLReleaseEvent {

    private final Task task;
    private final Comment comment;
    private final String author;
    // Whether the people of the task are told of the comment
    private final boolean notify;

    public CommentCreatedEvent(Task task, Comment comment, String author, boolean notify) {
        this.task = task;
        this.comment = comment;
        this.author = author;
        this.notify = notify;
    }

    public Task getTask() {
        return task;
    }

    public Comment getComment() {
        return comment;
    }

    public String getAuthor() {
        return author;
    }

    public boolean isNotify() {
        return notify;
    }
}
