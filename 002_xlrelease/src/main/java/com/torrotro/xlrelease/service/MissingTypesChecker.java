package com.torrotro.xlrelease.service;

import org.springframework.stereotype.Component;

/**
 * Deals at start with stored items whose type is no longer defined.
 */
@Component
public class MissingTypesChecker {

    public void cleanup() {
        throw new UnsupportedOperationException("issue [server]");
    }
}
