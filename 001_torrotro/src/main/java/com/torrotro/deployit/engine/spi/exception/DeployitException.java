/*
 * Unchecked base exception whose constructors hand the message or cause straight to
 * RuntimeException.
 */
package com.torrotro.deployit.engine.spi.exception;

public class DeployitException extends RuntimeException {

    public DeployitException() {
    }

    public DeployitException(String message) {
        super(message);
    }

    public DeployitException(Throwable cause) {
        super(cause);
    }
}
