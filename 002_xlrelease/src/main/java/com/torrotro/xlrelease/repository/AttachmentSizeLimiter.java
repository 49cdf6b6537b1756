package com.torrotro.xlrelease.repository;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the wrapped stream and fails once more than the maximum upload size has been read.
 */
public class AttachmentSizeLimiter extends FilterInputStream {
    private final long maxSize;

    public AttachmentSizeLimiter(long maxSize, InputStream in) {
        super(in);
        this.maxSize = maxSize;
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException("issue [files]");
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        throw new UnsupportedOperationException("issue [files]");
    }
}
