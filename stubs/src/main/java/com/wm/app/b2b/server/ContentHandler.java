// Stand-in for the integration server's ContentHandler (com.wm.app.b2b.server): request body to pipeline and back.
package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ContentHandler {
    Values getInputValues(InputStream is, InvokeState state) throws IOException;

    void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException;

    String getContentType();
}
