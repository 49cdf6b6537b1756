package com.torrotro.xlrelease.script;

import com.torrotro.overthere.OverthereExecutionOutputHandler;
import com.torrotro.xlrelease.actors.ReleaseActorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.xlrelease.service.CommentService.COMMENT_PREFIX_SCRIPT;
import static com.torrotro.xlrelease.service.CommentService.COMMENT_SUFFIX;

/**
 * Puts the script output into the task's comment, cut to the task's maximum comment size.
 */
public class TruncatingCommentUpdater implements OverthereExecutionOutputHandler {
    private static final Logger logger = LoggerFactory.getLogger(TruncatingCommentUpdater.class);

    private final ReleaseActorService releaseActorService;
    private final String taskId;
    private final int maxCommentSize;
    private String commentId;

    public TruncatingCommentUpdater(ReleaseActorService releaseActorService, String taskId, int maxCommentSize) {
        this.releaseActorService = releaseActorService;
        this.taskId = taskId;
        this.maxCommentSize = maxCommentSize;
    }

    @Override
    public void handleOutput(char c) {
    }

    /**
     * Takes the whole output so far: the first call creates the comment, later ones replace its
     * text. A failed update is only logged, the script goes on.
     */
    @Override
    public void handleOutputLine(String output) {
        String text = output;
        if (text.length() > maxCommentSize) {
            text = COMMENT_PREFIX_SCRIPT + text.substring(0, Math.max(0, maxCommentSize - COMMENT_PREFIX_SCRIPT.length() - COMMENT_SUFFIX.length())) + COMMENT_SUFFIX;
        }
        try {
            commentId = releaseActorService.updateScriptOutput(taskId, commentId, text);
        } catch (RuntimeException e) {
            logger.warn("Unable to update the script output of task '{}'", taskId, e);
        }
    }
}
