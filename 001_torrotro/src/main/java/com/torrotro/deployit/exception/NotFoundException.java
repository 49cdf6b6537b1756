/*
 * Unchecked not-found error that the annotation maps to HTTP 404; the varargs constructor formats
 * its message with String.format.
 */
package com.torrotro.deployit.exception;

import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 404)
public class NotFoundException extends RuntimeException {

    public NotFoundException(String message, Object... args) {
        super(String.format(message, args));
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
