// Stand-in for the integration server's document type (com.wm.lang.ns.NSRecord).
package com.wm.lang.ns;

/** A document type, or a document field of one: its fields in order. */
public class NSRecord extends NSField {
    protected NSField[] fields = new NSField[0];

    public NSRecord(String name) {
        super(name, 2);
    }

    public NSField[] getFields() {
        return fields;
    }

    public NSField[] getFieldNodes() {
        return fields;
    }

    /** Adds a field after the others and returns it. */
    public NSField addField(NSField field) {
        NSField[] all = new NSField[fields.length + 1];
        System.arraycopy(fields, 0, all, 0, fields.length);
        all[fields.length] = field;
        fields = all;
        return field;
    }
}
