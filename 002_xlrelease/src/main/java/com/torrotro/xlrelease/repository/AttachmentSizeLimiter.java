/*
 * Counts bytes as they pass through the single-byte and array reads, and throws once the total
 * exceeds maxSize * 1024 * 1024 bytes. For example, a limit of 2 allows 2,097,152 bytes and fails
 * on the read that brings the count past that.
 */
package com.torrotro.xlrelease.repository;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the wrapped stream and fails once more than the maximum upload size has been read.
 */
public class AttachmentSizeLimiter extends FilterInputStream {
    // In megabytes, like xl.server.upload.max-size
    private final long maxSize;
    private long count;

    public AttachmentSizeLimiter(long maxSize, InputStream in) {
        super(in);
        this.maxSize = maxSize;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // The end of the stream (-1) is not counted.
        if (b >= 0) {
            count(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            count(n);
        }
        return n;
    }

    private void count(int n) throws IOException {
        count += n;
        if (count > maxSize * 1024 * 1024) {
            throw new IOException(String.format("The file is larger than the maximum upload size of %d MB", maxSize));
        }
    }
}
