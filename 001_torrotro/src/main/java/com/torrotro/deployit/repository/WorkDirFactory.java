package com.torrotro.deployit.repository;

/**
 * Creates work dirs whose names start with the prefix.
 */
public class WorkDirFactory {

    private final String prefix;

    public WorkDirFactory(String prefix) {
        this.prefix = prefix;
    }

    public WorkDir newWorkDir() {
        throw new UnsupportedOperationException("issue [jcr]");
    }
}
