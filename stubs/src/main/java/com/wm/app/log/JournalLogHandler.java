// Stand-in for the integration server's journal log handler (com.wm.app.log.JournalLogHandler): writes entries to standard error.
package com.wm.app.log;

import java.util.HashMap;
import java.util.Map;

/** Writes the entries of the products' major classes it was told to let through. */
public class JournalLogHandler {
    private final Map filters = new HashMap();

    public synchronized void addFilterProductId(String productId, int[] majorClasses) {
        filters.put(productId, majorClasses);
    }

    synchronized boolean accepts(String productId, int majorClass) {
        int[] classes = (int[])filters.get(productId);
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                if (classes[i] == majorClass) {
                    return true;
                }
            }
        }
        return false;
    }

    void write(String line) {
        System.err.println(line);
    }
}
