// Stand-in for Trading Networks console's server connection (com.wm.app.tn.ui.Server): runs services through the IS stand-in in the same JVM.
package com.wm.app.tn.ui;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.ui2.UiException;

public class Server {
    /** Runs the service folder:name on the input and returns the pipeline it gave. */
    public IData invoke(String folder, String service, IData in) throws UiException {
        try {
            return Service.doInvoke(folder, service, in);
        } catch (Exception e) {
            throw new UiException(folder + ":" + service + " failed: " + e.getMessage(), e);
        }
    }
}
