package com.torrotro.deployit.repository;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * A folder where the repository puts the files of the items that it reads.
 */
public class WorkDir {

    private final File path;

    public WorkDir(File path) {
        this.path = path;
    }

    public void delete() {
        FileUtils.deleteQuietly(path);
    }
}
