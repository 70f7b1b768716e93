// Stand-in for Trading Networks' business document (com.wm.app.tn.doc.BizDocEnvelope).
package com.wm.app.tn.doc;

import com.wm.app.tn.util.IDMaker;

/** A business document; each one gets a unique internal ID when created. */
public class BizDocEnvelope {
    private final String internalId;

    public BizDocEnvelope() {
        internalId = IDMaker.get();
    }

    public String getInternalId() {
        return internalId;
    }
}
