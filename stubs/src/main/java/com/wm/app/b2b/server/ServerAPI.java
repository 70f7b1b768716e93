// Stand-in for the integration server's ServerAPI (com.wm.app.b2b.server): content handlers and the error log.
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Map;

public class ServerAPI {
    static final Map contentHandlers = new HashMap();

    public static void registerContentHandler(String contentType, ContentHandlerFactory factory) {
        contentHandlers.put(contentType, factory);
    }

    public static void logError(Throwable t) {
        System.err.println("[ServerAPI] " + t);
    }
}
