package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Comment;

/**
 * Sets or appends comment text within the task's maximum comment size. Text that does not fit is
 * cut off at the end and framed by the prefix and suffix.
 */
public class CommentServiceHelper {

    public static void updateCommentText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        if (text.length() <= maxCommentSize) {
            comment.setText(text);
        } else {
            comment.setText(prefix + text.substring(0, Math.max(0, maxCommentSize - prefix.length() - suffix.length())) + suffix);
        }
    }

    public static void appendCommentText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        String current = comment.getText() == null ? "" : comment.getText();
        // A comment that was cut off keeps its beginning: later text is dropped.
        if (!current.startsWith(prefix)) {
            updateCommentText(comment, current + text, maxCommentSize, prefix, suffix);
        }
    }
}
