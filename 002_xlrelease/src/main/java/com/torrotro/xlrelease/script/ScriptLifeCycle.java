package com.torrotro.xlrelease.script;

import org.springframework.stereotype.Component;

/**
 * Tracks the script executions that are registered and running, by execution id.
 */
@Component
public class ScriptLifeCycle {

    public void register(String executionId) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void unregister(String executionId) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void start(String executionId) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void end(String executionId) {
        throw new UnsupportedOperationException("issue [scripts]");
    }
}
