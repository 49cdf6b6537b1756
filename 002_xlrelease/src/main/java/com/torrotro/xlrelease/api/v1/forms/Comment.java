package com.torrotro.xlrelease.api.v1.forms;

/**
 * The comment given when a task is completed, skipped, failed, aborted, retried, started,
 * reopened or commented.
 */
public class Comment {

    private String comment;

    public Comment() {
    }

    public Comment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
