// Stand-in for Trading Networks' document relationship (com.wm.app.tn.doc.BizDocRelationship).
package com.wm.app.tn.doc;

/** A labelled link from one document (internal id) to another. */
public class BizDocRelationship {
    private final String from;
    private final String to;
    private final String relationship;

    public BizDocRelationship(String from, String to, String relationship) {
        this.from = from;
        this.to = to;
        this.relationship = relationship;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getRelationship() {
        return relationship;
    }

    public String toString() {
        return from + " -" + relationship + "-> " + to;
    }
}
