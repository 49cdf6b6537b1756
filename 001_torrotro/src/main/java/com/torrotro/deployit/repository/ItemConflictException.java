/*
 * Raised when a create hits an id that is already stored. The annotation maps it to HTTP status
 * 409.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class ItemConflictException extends DeployitException {

    public ItemConflictException(String message, Object... args) {
        // The message is a String.format pattern, so a literal percent sign must be written "%%".
        super(String.format(message, args));
    }
}
