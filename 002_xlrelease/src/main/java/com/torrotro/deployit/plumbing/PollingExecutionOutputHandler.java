package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.overthere.OverthereExecutionOutputHandler;

/**
 * Collects the output of an execution and passes it on to another handler on a scheduler thread,
 * at a fixed interval while the execution runs.
 */
public class PollingExecutionOutputHandler implements OverthereExecutionOutputHandler {

    private final Scheduler scheduler;
    private final OverthereExecutionOutputHandler handler;
    private final boolean wholeOutput;
    private final long initialDelayMillis;
    private final long intervalMillis;

    private PollingExecutionOutputHandler(Scheduler scheduler, OverthereExecutionOutputHandler handler, boolean wholeOutput,
                                          long initialDelayMillis, long intervalMillis) {
        this.scheduler = scheduler;
        this.handler = handler;
        this.wholeOutput = wholeOutput;
        this.initialDelayMillis = initialDelayMillis;
        this.intervalMillis = intervalMillis;
    }

    /**
     * With wholeOutput, the handler gets all the output so far each time, else what came since
     * the last time.
     */
    public static PollingExecutionOutputHandler pollingHandler(Scheduler scheduler, OverthereExecutionOutputHandler handler,
                                                               boolean wholeOutput, long initialDelayMillis, long intervalMillis) {
        return new PollingExecutionOutputHandler(scheduler, handler, wholeOutput, initialDelayMillis, intervalMillis);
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
