// Stand-in for Trading Networks' XML-route service (wm.tn.doc.xml:routeXml), used here for any recognisable pipeline.
package wm.tn.doc;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

public class xml {
    /** Recognises, processes and routes the pipeline's document like wm.tn:receive. Out: bizdoc. */
    public static void routeXml(IData pipeline) throws ServiceException {
        wm.tnImpl.receive(pipeline);
    }
}
