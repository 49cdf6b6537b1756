package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Comment;

public class CommentBuilder {

    private final Comment comment = new Comment();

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

    public Comment build() {
        return comment;
    }
}
