// Stand-in for the flat-file engine's data source (com.wm.ff.parse.io.FFDataSource): a Reader over the data to parse.
package com.wm.ff.parse.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/** Reads the data through the wrapped reader; subclasses give sub-sources and the raw bytes. */
public abstract class FFDataSource extends Reader {
    protected Reader in;

    public FFDataSource(Reader in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        return in.read(cbuf, off, len);
    }

    public boolean markSupported() {
        return in.markSupported();
    }

    public void mark(int readAheadLimit) throws IOException {
        in.mark(readAheadLimit);
    }

    public void reset() throws IOException {
        in.reset();
    }

    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    public void close() throws IOException {
        in.close();
    }

    /** A source over the next count characters. */
    public abstract FFDataSource getSubDataSource(int count) throws IOException;

    /** A source over the stream, or null. */
    public abstract FFDataSource getFFDataSource(InputStream in) throws UnsupportedEncodingException;

    /** The data as bytes, or null. */
    public abstract byte[] getBytes();
}
