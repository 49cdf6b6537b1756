package com.torrotro.xlrelease.views;

/**
 * A comment of a task as the UI edits it.
 */
public class CommentView {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
