/*
 * Signals a failed authentication with a message from the caller; the annotation ties it to status
 * code 401.
 */
package com.torrotro.deployit.security.authentication;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 401)
public class AuthenticationFailureException extends DeployitException {

    public AuthenticationFailureException(String message) {
        super(message);
    }
}
