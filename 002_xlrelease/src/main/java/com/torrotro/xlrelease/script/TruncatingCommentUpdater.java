package com.torrotro.xlrelease.script;

import com.torrotro.overthere.OverthereExecutionOutputHandler;
import com.torrotro.xlrelease.actors.ReleaseActorService;

/**
 * Puts the script output into the task's comment, cut to the task's maximum comment size.
 */
public class TruncatingCommentUpdater implements OverthereExecutionOutputHandler {

    private final ReleaseActorService releaseActorService;
    private final String taskId;
    private final int maxCommentSize;

    public TruncatingCommentUpdater(ReleaseActorService releaseActorService, String taskId, int maxCommentSize) {
        this.releaseActorService = releaseActorService;
        this.taskId = taskId;
        this.maxCommentSize = maxCommentSize;
    }

    @Override
    public void handleOutput(char c) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    @Override
    public void handleOutputLine(String line) {
        throw new UnsupportedOperationException("issue [scripts]");
    }
}
