package com.torrotro.xlrelease.repository;

/**
 * Ids are repository paths without a leading slash, for example
 * "Applications/Folder1/Release1/Phase2/Task3". A release is the first element whose name starts
 * with "Release".
 */
public class Ids {

    public static final String ROOT_FOLDER_ID = "Applications";
    public static final String SEPARATOR = "/";
    public static final String CUSTOM_CONFIGURATION_ROOT = "Configuration/Custom";

    public static boolean isNullId(String id) {
        return id == null || id.isEmpty();
    }

    /**
     * A root is a top-level item such as "Applications" or "Configuration".
     */
    public static boolean isRoot(String id) {
        return !isNullId(id) && !id.contains(SEPARATOR);
    }

    public static String getName(String id) {
        return id.substring(id.lastIndexOf(SEPARATOR) + 1);
    }

    /**
     * The parent of a root is "".
     */
    public static String getParentId(String id) {
        int index = id.lastIndexOf(SEPARATOR);
        return index < 0 ? "" : id.substring(0, index);
    }

    public static boolean isReleaseId(String id) {
        return !isNullId(id) && getName(id).startsWith("Release");
    }

    public static boolean isPhaseId(String id) {
        return !isNullId(id) && getName(id).startsWith("Phase");
    }

    public static boolean isTaskId(String id) {
        return !isNullId(id) && getName(id).startsWith("Task");
    }

    /**
     * The root folder and every "Folder..." in it.
     */
    public static boolean isFolderId(String id) {
        return ROOT_FOLDER_ID.equals(id) || !isNullId(id) && id.startsWith(ROOT_FOLDER_ID + SEPARATOR) && getName(id).startsWith("Folder");
    }

    public static String releaseIdFrom(String id) {
        String[] elements = id.split(SEPARATOR);
        StringBuilder releaseId = new StringBuilder(elements[0]);
        for (int i = 1; i < elements.length; i++) {
            releaseId.append(SEPARATOR).append(elements[i]);
            if (elements[i].startsWith("Release")) {
                return releaseId.toString();
            }
        }
        throw new IllegalArgumentException(String.format("[%s] is not in a release", id));
    }

    /**
     * The id that the release would have in the root folder: "Applications/Folder1/Release1"
     * gives "Release1".
     */
    public static String releasePathInRootFolder(String releaseId) {
        return getName(releaseIdFrom(releaseId));
    }
}
