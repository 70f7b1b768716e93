// Stand-in for the integration server's debug log (com.wm.util.Debug): writes to standard error.
package com.wm.util;

public class Debug {
    /** Messages at or below this level are written (system property watt.debug.level, default 4). */
    static final int LEVEL = Integer.getInteger("watt.debug.level", 4).intValue();

    public static void log(int level, String progId, String msg) {
        if (level <= LEVEL) {
            System.err.println("[" + progId + "] " + msg);
        }
    }
}
