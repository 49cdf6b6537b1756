package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.overthere.OverthereExecutionOutputHandler;

import java.io.Closeable;

/**
 * Collects the output of an execution and passes it on to another handler on a scheduler thread,
 * at a fixed interval while the execution runs.
 */
public class PollingExecutionOutputHandler implements OverthereExecutionOutputHandler, Closeable {

    private final Scheduler scheduler;
    private final OverthereExecutionOutputHandler handler;
    private final boolean wholeOutput;
    private final long initialDelayMillis;
    private final long intervalMillis;
    private final StringBuilder output = new StringBuilder();
    private int passedOn;
    private boolean started;
    private volatile boolean closed;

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

    /**
     * The first character starts the polling on a scheduler thread.
     */
    @Override
    public synchronized void handleOutput(char c) {
        output.append(c);
        if (!started && !closed) {
            started = true;
            scheduler.execute(this::poll);
        }
    }

    @Override
    public void handleOutputLine(String line) {
    }

    /**
     * Stops the polling and passes on what is left, so the handler ends with the whole output.
     */
    @Override
    public void close() {
        closed = true;
        passOn();
    }

    private void poll() {
        try {
            Thread.sleep(initialDelayMillis);
            while (!closed) {
                passOn();
                Thread.sleep(intervalMillis);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void passOn() {
        if (passedOn < output.length()) {
            String text = output.substring(wholeOutput ? 0 : passedOn);
            passedOn = output.length();
            handler.handleOutputLine(text);
        }
    }
}
