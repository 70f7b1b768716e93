// Stand-in for the integration server's journal log producer (com.wm.app.log.JournalLogProducer).
package com.wm.app.log;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

public class JournalLogProducer {
    private final JournalLogHandler handler;

    public JournalLogProducer(JournalLogHandler handler) {
        this.handler = handler;
    }

    /**
     * Logs "[product.major.minor] message": the message is the bundle's entry
     * "major.minor" formatted with the parameters, else the parameters themselves.
     */
    public void logEntry(String bundle, String productId, int majorClass, int minorClass, int checkPoint,
                         String debug, Object[] params) {
        if (!handler.accepts(productId, majorClass)) {
            return;
        }
        String msg = null;
        try {
            msg = MessageFormat.format(ResourceBundle.getBundle(bundle).getString(majorClass + "." + minorClass), params);
        } catch (RuntimeException e) {
            msg = params == null ? "" : Arrays.asList(params).toString();
        }
        handler.write("[" + productId + "." + majorClass + "." + minorClass + "] " + msg + (debug == null ? "" : " " + debug));
    }
}
