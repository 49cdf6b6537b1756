package com.torrotro.deployit.io;

import java.io.InputStream;

/**
 * A file that is not on a disk: a name and the stream of its content, which can be read once.
 */
public class StreamWrappingOverthereFile {

    private final String name;
    private final InputStream inputStream;

    public StreamWrappingOverthereFile(String name, InputStream inputStream) {
        this.name = name;
        this.inputStream = inputStream;
    }

    public String getName() {
        return name;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
