/*
 * Adapts an SLF4J logger to an Overthere output handler, so command output lands in the debug log.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.overthere.OverthereExecutionOutputHandler;

import org.slf4j.Logger;

public class OutputHandler {

    /**
     * Writes each output line to the logger at debug level.
     */
    public static OverthereExecutionOutputHandler debug(Logger logger) {
        return new OverthereExecutionOutputHandler() {
            // Single characters are ignored; only complete lines reach the logger.
            @Override
            public void handleOutput(char c) {
            }

            @Override
            public void handleOutputLine(String line) {
                logger.debug(line);
            }
        };
    }
}
