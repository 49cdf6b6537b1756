package com.torrotro.platform.script.jython;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that passes everything to the writer registered by the current thread.
 */
public class ThreadLocalWriterDecorator extends Writer {

    private final ThreadLocal<Writer> writers = new ThreadLocal<>();

    public void registerWriter(Writer writer) {
        writers.set(writer);
    }

    public Writer getWriter() {
        return writers.get();
    }

    public void removeWriter() {
        writers.remove();
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        getWriter().write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        getWriter().flush();
    }

    @Override
    public void close() throws IOException {
        getWriter().close();
    }

    /**
     * What the current thread's writer holds.
     */
    @Override
    public String toString() {
        return String.valueOf(getWriter());
    }
}
