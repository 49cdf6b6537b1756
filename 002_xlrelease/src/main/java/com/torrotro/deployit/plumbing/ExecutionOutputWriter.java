package com.torrotro.deployit.plumbing;

import com.torrotro.overthere.OverthereExecutionOutputHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes the output of an execution to the writer and passes it to the handlers, character by
 * character and line by line.
 */
public class ExecutionOutputWriter extends Writer {

    private final Writer writer;
    private final OverthereExecutionOutputHandler[] handlers;
    private final StringBuilder line = new StringBuilder();
    private boolean closed;

    public ExecutionOutputWriter(Writer writer, OverthereExecutionOutputHandler... handlers) {
        this.writer = writer;
        this.handlers = handlers;
    }

    @Override
    public synchronized void write(char[] cbuf, int off, int len) throws IOException {
        writer.write(cbuf, off, len);
        for (int i = off; i < off + len; i++) {
            char c = cbuf[i];
            for (OverthereExecutionOutputHandler handler : handlers) {
                handler.handleOutput(c);
            }
            if (c == '\n') {
                endLine();
            } else if (c != '\r') {
                line.append(c);
            }
        }
    }

    private void endLine() {
        for (OverthereExecutionOutputHandler handler : handlers) {
            handler.handleOutputLine(line.toString());
        }
        line.setLength(0);
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    /**
     * Passes on the last unfinished line and closes the handlers that are closeable; a second
     * close does nothing.
     */
    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (line.length() > 0) {
            endLine();
        }
        for (OverthereExecutionOutputHandler handler : handlers) {
            if (handler instanceof Closeable) {
                ((Closeable) handler).close();
            }
        }
        writer.close();
    }

    @Override
    public String toString() {
        return writer.toString();
    }
}
