package com.torrotro.deployit.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Creates work dirs, new temporary folders whose names start with the prefix.
 */
public class WorkDirFactory {

    private final String prefix;

    public WorkDirFactory(String prefix) {
        this.prefix = prefix;
    }

    public WorkDir newWorkDir() {
        try {
            return new WorkDir(Files.createTempDirectory(prefix).toFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create a work dir", e);
        }
    }
}
