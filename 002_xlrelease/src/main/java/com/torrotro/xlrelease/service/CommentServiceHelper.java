package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Comment;

/**
 * Sets or appends comment text within the task's maximum comment size. Text that does not fit is
 * cut off at the end and framed by the prefix and suffix.
 */
public class CommentServiceHelper {

    public static void updateCommentText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public static void appendCommentText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        throw new UnsupportedOperationException("issue [tasks]");
    }
}
