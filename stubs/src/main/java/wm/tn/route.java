// Stand-in for Trading Networks' routing services (wm.tn.route).
package wm.tn;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class route {
    /** In: bizdoc (recognised). Persists it and runs its processing rule. */
    public static void routeBizdoc(IData pipeline) throws ServiceException {
        wm.tnImpl.routeBizdoc((BizDocEnvelope)ValuesEmulator.get(pipeline, "bizdoc"));
    }
}
