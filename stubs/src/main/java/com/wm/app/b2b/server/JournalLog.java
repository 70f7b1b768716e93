// Stand-in for the integration server's journal log (com.wm.app.b2b.server.JournalLog).
package com.wm.app.b2b.server;

import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogProducer;

public class JournalLog {
    private static final JournalLogHandler handler = new JournalLogHandler();

    public static JournalLogHandler getHandler() {
        return handler;
    }

    /** A producer whose entries the handler writes out. */
    public static JournalLogProducer newProducer() {
        return new JournalLogProducer(handler);
    }
}
