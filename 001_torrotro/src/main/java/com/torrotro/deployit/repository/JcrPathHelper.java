package com.torrotro.deployit.repository;

/**
 * Maps the id of a configuration item to the path of its JCR node.
 */
public class JcrPathHelper {

    public static String getAbsolutePathFromId(String id) {
        throw new UnsupportedOperationException("issue [jcr]");
    }
}
