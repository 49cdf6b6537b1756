package com.torrotro.xlrelease.script;

import com.torrotro.overthere.OverthereExecutionOutputHandler;

import org.slf4j.Logger;

public class OutputHandler {

    /**
     * Writes each output line to the logger at debug level.
     */
    public static OverthereExecutionOutputHandler debug(Logger logger) {
        throw new UnsupportedOperationException("issue [scripts]");
    }
}
