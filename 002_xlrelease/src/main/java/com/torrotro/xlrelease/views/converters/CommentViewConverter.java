/*
 * Turns a comment into a new CommentView that carries only its text.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.views.CommentView;

import org.springframework.stereotype.Component;

/**
 * As a Spring component it is created by the container and can be injected where comments are
 * shown.
 */
@Component
public class CommentViewConverter {

    public CommentView toFullView(Comment comment) {
        CommentView view = new CommentView();
        view.setText(comment.getText());
        return view;
    }
}
