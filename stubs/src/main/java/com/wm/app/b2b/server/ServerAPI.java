// Stand-in for the integration server's ServerAPI (com.wm.app.b2b.server): content handlers and the error log.
package com.wm.app.b2b.server;

import java.io.File;
import java.util.Arrays;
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

    /** The packages installed in the server home, by name; all of them are enabled. */
    public static String[] getEnabledPackages() {
        String[] names = Server.getResources().getPackageDir("x").getParentFile().list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        return names;
    }
}
