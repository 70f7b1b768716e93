// Stand-in for the integration server's host services wm.server.ui:* (solutions in the administrator's menu).
package wm.server;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.LinkedHashMap;
import java.util.Map;

/** The menu entries of the registered solutions, by the callback service that gave them. */
public final class uiImpl {
    static final Map solutions = new LinkedHashMap();

    /** Runs the callback service ("folder:name") and adds the entry it gives (name, url, target, text). */
    public static final void addSolution(IData pipeline) throws ServiceException {
        String callback = ValuesEmulator.getString(pipeline, "callback");
        if (callback == null || callback.indexOf(':') < 0) {
            throw new ServiceException("callback (folder:name) is a required input");
        }
        IData entry = IDataFactory.create();
        try {
            Service.doInvoke(callback.substring(0, callback.indexOf(':')), callback.substring(callback.indexOf(':') + 1),
                    entry);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        synchronized (solutions) {
            solutions.put(callback, entry);
        }
    }

    public static final void removeSolution(IData pipeline) throws ServiceException {
        synchronized (solutions) {
            solutions.remove(ValuesEmulator.getString(pipeline, "callback"));
        }
    }

    /** The menu entries, in the order they were added. */
    public static IData[] getSolutions() {
        synchronized (solutions) {
            return (IData[])solutions.values().toArray(new IData[solutions.size()]);
        }
    }
}
