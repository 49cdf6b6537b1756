/*
 * Keeps two concurrent sets of execution ids, so several threads can register, start, end and
 * unregister executions without extra locking.
 */
package com.torrotro.xlrelease.script;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Tracks the script executions that are registered and running, by execution id.
 */
@Component
public class ScriptLifeCycle {

    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final Set<String> running = ConcurrentHashMap.newKeySet();

    public void register(String executionId) {
        registered.add(executionId);
    }

    public void unregister(String executionId) {
        // Unregistering also drops the id from running, so an execution unregistered without end()
        // leaves no entry behind.
        registered.remove(executionId);
        running.remove(executionId);
    }

    public void start(String executionId) {
        running.add(executionId);
    }

    public void end(String executionId) {
        running.remove(executionId);
    }
}
