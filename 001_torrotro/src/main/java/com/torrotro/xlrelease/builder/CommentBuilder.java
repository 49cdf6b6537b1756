/*
 * Fills one Comment through chained setters and, when build is called, cuts its text to the limit.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Comment;

import java.util.Date;

public class CommentBuilder {

    private final Comment comment = new Comment();
    /**
     * Integer.MAX_VALUE means no cut unless withLimit is called; a 10-character text with limit 4
     * keeps its first 4 characters.
     */
    private int limit = Integer.MAX_VALUE;

    public static CommentBuilder newComment() {
        return new CommentBuilder();
    }

    public CommentBuilder withId(String id) {
        comment.setId(id);
        return this;
    }

    public CommentBuilder withAuthor(String author) {
        comment.setAuthor(author);
        return this;
    }

    public CommentBuilder withText(String text) {
        comment.setText(text);
        return this;
    }

    public CommentBuilder withCreationDate(Date creationDate) {
        comment.setCreationDate(creationDate);
        return this;
    }

    /**
     * The most characters that the text may have; a longer text is cut at build.
     */
    public CommentBuilder withLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public Comment build() {
        // The cut happens here, so withLimit takes effect whether it is called before or after
        // withText, and a comment with a null text passes through unchanged.
        if (comment.getText() != null && comment.getText().length() > limit) {
            comment.setText(comment.getText().substring(0, limit));
        }
        // The same instance comes back on every call, so setters used after build change a comment
        // already handed out.
        return comment;
    }
}
