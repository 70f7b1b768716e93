// Stand-in for the integration server's document field (com.wm.lang.ns.NSField).
package com.wm.lang.ns;

/** A field of a document type; type 1 = String, 2 = document, 4 = document reference. */
public class NSField extends NSNode {
    protected String name;
    protected int type;

    public NSField(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
