// Stand-in for Trading Networks' settings (com.wm.app.tn.util.Config), read from system properties.
package com.wm.app.tn.util;

public class Config {
    /**
     * Documents larger than this many bytes are kept in temporary files (tspace);
     * system property tn.largeDocThreshold, default -1: never.
     */
    public static long getLargeDocThreshold() {
        return Long.getLong("tn.largeDocThreshold", -1L).longValue();
    }

    /** Bytes of a large document that queries look at: system property tn.xqlThreshold, default 1 MB. */
    public static int getXqlThresholdForXML() {
        return Integer.getInteger("tn.xqlThreshold", 1048576).intValue();
    }
}
