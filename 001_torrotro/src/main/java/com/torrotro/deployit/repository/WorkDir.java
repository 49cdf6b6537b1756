package com.torrotro.deployit.repository;

/**
 * A folder where the repository puts the files of the items that it reads.
 */
public class WorkDir {

    public void delete() {
        throw new UnsupportedOperationException("issue [jcr]");
    }
}
