package com.torrotro.deployit.plumbing;

import com.torrotro.overthere.OverthereExecutionOutputHandler;

import java.io.Writer;

/**
 * Writes the output of an execution to the writer and passes it to the handlers, character by
 * character and line by line.
 */
public class ExecutionOutputWriter extends Writer {

    private final Writer writer;
    private final OverthereExecutionOutputHandler[] handlers;

    public ExecutionOutputWriter(Writer writer, OverthereExecutionOutputHandler... handlers) {
        this.writer = writer;
        this.handlers = handlers;
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    @Override
    public void flush() {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("issue [scripts]");
    }
}
