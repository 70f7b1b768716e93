// Stand-in for Trading Networks console's error handler (com.wm.app.tn.ui.error.ErrorHandler).
package com.wm.app.tn.ui.error;

import com.wm.app.tn.ui.TradingNetworks;

public class ErrorHandler {
    /** Writes the error to the log (standard error) and, if asked, shows it to the user. */
    public static void writeError(ErrorMessage em, boolean show) {
        System.err.println(em);
        if (show) {
            TradingNetworks.getTNInstance().getTNMainFrame().showMessage(em.actions);
        }
    }
}
