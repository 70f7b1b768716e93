// Stand-in for the flat-file engine's FFFactory (com.wm.ff.parse.io): streams and sinks over flat-file data.
package com.wm.ff.parse.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class FFFactory {
    /** The bytes of data in encoding. */
    public static InputStream getInputStream(String data, String encoding) throws UnsupportedEncodingException {
        return new ByteArrayInputStream(data.getBytes(encoding));
    }

    public static FFDataSink createFFDataSink(OutputStream out, String encoding, int padMode, char padChar)
            throws IOException {
        return new FFDataSink(out, encoding, padMode, padChar);
    }

    public static String decode(byte[] bytes, String encoding) throws UnsupportedEncodingException {
        return new String(bytes, encoding);
    }
}
