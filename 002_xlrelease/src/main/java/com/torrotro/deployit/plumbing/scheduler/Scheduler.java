package com.torrotro.deployit.plumbing.scheduler;

import java.util.concurrent.Future;

import org.springframework.stereotype.Component;

/**
 * Runs jobs on the server's background threads.
 */
@Component
public class Scheduler {

    public void execute(Runnable job) {
        throw new UnsupportedOperationException("issue [server]");
    }

    public Future<?> submit(Runnable job) {
        throw new UnsupportedOperationException("issue [server]");
    }
}
