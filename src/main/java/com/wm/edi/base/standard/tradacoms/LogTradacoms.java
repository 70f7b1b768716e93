package com.wm.edi.base.standard.tradacoms;

import com.wm.app.b2b.server.ServerAPI;

/**
 * Writes the TRADACOMS services' problems to the server log.
 */
public class LogTradacoms {
    public static void logError(Throwable t) {
        ServerAPI.logError(t);
    }
}
