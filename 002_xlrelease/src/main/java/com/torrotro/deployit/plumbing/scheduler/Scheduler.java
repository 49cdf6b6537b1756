/*
 * Passes background jobs to the actor system's executor, through execute when no result is needed
 * or through submit to get a Future.
 */
package com.torrotro.deployit.plumbing.scheduler;

import com.torrotro.xlrelease.actors.cluster.XlrActorSystem;

import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs jobs on the server's background threads.
 */
@Component
public class Scheduler {

    private final XlrActorSystem actorSystem;

    @Autowired
    public Scheduler(XlrActorSystem actorSystem) {
        this.actorSystem = actorSystem;
    }

    public void execute(Runnable job) {
        actorSystem.getExecutor().execute(job);
    }

    public Future<?> submit(Runnable job) {
        // The returned Future lets the caller wait for the job or cancel it.
        return actorSystem.getExecutor().submit(job);
    }
}
