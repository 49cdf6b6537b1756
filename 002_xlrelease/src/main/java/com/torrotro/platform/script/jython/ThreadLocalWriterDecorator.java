package com.torrotro.platform.script.jython;

import java.io.Writer;

/**
 * A writer that passes everything to the writer registered by the current thread.
 */
public class ThreadLocalWriterDecorator extends Writer {

    public void registerWriter(Writer writer) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public Writer getWriter() {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void removeWriter() {
        throw new UnsupportedOperationException("issue [scripts]");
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
