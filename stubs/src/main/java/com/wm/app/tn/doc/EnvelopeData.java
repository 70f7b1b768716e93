// Stand-in for Trading Networks' envelope query of a document type (com.wm.app.tn.doc.EnvelopeData).
package com.wm.app.tn.doc;

import java.io.Serializable;

/** A query for an envelope field (sender, receiver ...) and the transform of its result. */
public class EnvelopeData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String query;
    private final BizDocAttributeTransform transform;

    public EnvelopeData(String id, String query, BizDocAttributeTransform transform) {
        this.id = id;
        this.query = query;
        this.transform = transform;
    }

    public String getId() {
        return id;
    }

    public String getQuery() {
        return query;
    }

    public BizDocAttributeTransform getAttributeTransform() {
        return transform;
    }
}
