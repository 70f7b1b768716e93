package com.wm.edi.base.standard.tradacoms;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.edi.base.EDILog;

/**
 * Writes the TRADACOMS services' problems to the server log, and the TRADACOMS
 * journal log entries (major class 2, texts in Resources).
 */
public class LogTradacoms {
    public static void logError(Throwable t) {
        ServerAPI.logError(t);
    }

    /**
     * Logs a journal entry.
     * @param minor the Resources code
     * @param checkPoint the log level
     * @param params the message parameters
     */
    public static void log(int minor, int checkPoint, Object... params) {
        // Passes this package's Resources bundle by class name with major class 2, whose texts are
        // keyed "2.<code>".
        EDILog.logImpl(Resources.class.getName(), 2, minor, checkPoint, params);
    }
}
