// Stand-in for the flat-file engine's Config (com.wm.ff.parse): engine settings.
package com.wm.ff.parse;

public class Config {
    private static int bigDocThreshold;

    /** Whether spacePad names the side that gets the spaces instead of the justification: no. */
    public static boolean spacePadJustifies() {
        return false;
    }

    public static void setBigDocThreshold(int threshold) {
        bigDocThreshold = threshold;
    }
}
