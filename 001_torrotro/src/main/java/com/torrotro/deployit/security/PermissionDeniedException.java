/*
 * Collects denial messages for a request that lacks a permission. The factories build the usual
 * single-line messages, and add appends further formatted lines. The message is every collected
 * line joined by newlines, and the annotation ties the exception to status code 403.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.permission.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when the user lacks a permission; its message is the lines that were added to it.
 */
@HttpResponseCodeResult(statusCode = 403)
public class PermissionDeniedException extends DeployitException {

    /**
     * Filled by the constructor and by add, in the order of the lines of the message.
     */
    private final List<String> messages = new ArrayList<>();

    public PermissionDeniedException() {
    }

    public PermissionDeniedException(String message) {
        messages.add(message);
    }

    /**
     * A null ciId means the permission is global.
     */
    public static PermissionDeniedException forPermission(Permission permission, String ciId) {
        if (ciId == null) {
            return withMessage(String.format("Permission %s is not granted to you", permission));
        }
        // For example, forNodeAndPrivilege("Applications/app", "admin") gives "Permission admin on
        // Applications/app is not granted to you".
        return forNodeAndPrivilege(ciId, permission.getPermissionName());
    }

    public static PermissionDeniedException forNodeAndPrivilege(String nodeId, String privilege) {
        return withMessage(String.format("Permission %s on %s is not granted to you", privilege, nodeId));
    }

    public static PermissionDeniedException withMessage(String message) {
        return new PermissionDeniedException(message);
    }

    /**
     * Returns this so that lines can be chained; message is a String.format pattern over args.
     */
    public PermissionDeniedException add(String message, Object... args) {
        messages.add(String.format(message, args));
        return this;
    }

    @Override
    public String getMessage() {
        return String.join("\n", messages);
    }
}
