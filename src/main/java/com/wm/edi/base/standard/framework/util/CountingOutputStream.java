package com.wm.edi.base.standard.framework.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes what is written on to another stream and counts the bytes.
 */
public class CountingOutputStream extends FilterOutputStream {
    private long _written;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        out.write(b);
        _written++;
    }

    /**
     * Overridden so a bulk write reaches the target in one call and adds len once. The
     * FilterOutputStream default would go byte by byte through write(int).
     */
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        _written += len;
    }

    /**
     * Returns the number of bytes written so far.
     */
    public long getBytesWritten() {
        return _written;
    }
}
