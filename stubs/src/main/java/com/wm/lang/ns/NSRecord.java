// Stand-in for the integration server's document type (com.wm.lang.ns.NSRecord).
package com.wm.lang.ns;

public class NSRecord extends NSField {
    protected NSField[] fields = new NSField[0];

    public NSField[] getFields() {
        return fields;
    }

    public NSField[] getFieldNodes() {
        return fields;
    }
}
