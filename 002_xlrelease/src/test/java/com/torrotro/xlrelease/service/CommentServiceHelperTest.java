/*
 * Checks appendCommentText with a 6-character limit and markers < and >: abc plus def fits as
 * abcdef, adding ghijk overflows to <abcd>, and any text appended after that cut-off is dropped.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Comment;
import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.builder.CommentBuilder.newComment;
import static org.junit.jupiter.api.Assertions.assertEquals;

public class CommentServiceHelperTest {

    @Test
    public void appendsWithinTheLimitAndDropsWhatFollowsACutOff() {
        Comment comment = newComment().withText("abc").build();
        CommentServiceHelper.appendCommentText(comment, "def", 6, "<", ">");
        assertEquals("abcdef", comment.getText());

        CommentServiceHelper.appendCommentText(comment, "ghijk", 6, "<", ">");
        assertEquals("<abcd>", comment.getText());

        CommentServiceHelper.appendCommentText(comment, "more", 6, "<", ">");
        assertEquals("<abcd>", comment.getText());
    }
}
