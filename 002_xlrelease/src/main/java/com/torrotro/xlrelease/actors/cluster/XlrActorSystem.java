package com.torrotro.xlrelease.actors.cluster;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.stereotype.Component;

/**
 * Starts what the release operations need (executor, scheduler).
 */
@Component
public class XlrActorSystem {

    private ScheduledExecutorService executor;

    public void boot() {
        executor = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2, runnable -> {
            Thread thread = new Thread(runnable, "xlr-actor");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The threads of the release operations; null until the system is booted.
     */
    public ScheduledExecutorService getExecutor() {
        return executor;
    }
}
