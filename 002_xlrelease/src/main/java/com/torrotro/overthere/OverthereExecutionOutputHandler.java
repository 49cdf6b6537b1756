package com.torrotro.overthere;

/**
 * Receives the output of an execution, character by character and line by line.
 */
public interface OverthereExecutionOutputHandler {

    void handleOutput(char c);

    void handleOutputLine(String line);
}
