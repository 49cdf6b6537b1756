package com.torrotro.deployit.repository;

import org.apache.jackrabbit.util.Text;

/**
 * Maps the id of a configuration item to the path of its JCR node and back: "Applications/Release1"
 * is at "/Applications/Release1". Characters that JCR names cannot hold are escaped in the path.
 */
public class JcrPathHelper {

    public static String getAbsolutePathFromId(String id) {
        StringBuilder path = new StringBuilder();
        for (String name : id.split("/")) {
            if (!name.isEmpty()) {
                path.append('/').append(Text.escapeIllegalJcrChars(name));
            }
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    public static String getIdFromAbsolutePath(String path) {
        StringBuilder id = new StringBuilder();
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                id.append(id.length() == 0 ? "" : "/").append(Text.unescapeIllegalJcrChars(name));
            }
        }
        return id.toString();
    }
}
