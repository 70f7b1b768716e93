// Stand-in for the flat-file engine's parsed record (com.wm.ff.parse.ParsedElement).
package com.wm.ff.parse;

import java.util.List;

/**
 * One record as read from the data source, with its terminator; when read by a parser
 * that knows the delimiters, also its fields (the record ID first) and, through get,
 * the sub-fields of a field.
 */
public class ParsedElement {
    private final String raw;
    private List fields;
    Parser parser;

    public ParsedElement(String raw) {
        this.raw = raw;
    }

    ParsedElement(String raw, List fields, Parser parser) {
        this.raw = raw;
        this.fields = fields;
        this.parser = parser;
    }

    public String getRawData() {
        return raw;
    }

    /** The number of fields, the record ID included. */
    public int getChildCount() {
        return fields == null ? 0 : fields.size();
    }

    /** Field i (the record ID is 0) with its sub-fields as its fields. */
    public ParsedElement get(int i) {
        String f = i < getChildCount() ? (String)fields.get(i) : "";
        return new ParsedElement(f, parser.cut(f, parser.delims[2]), parser);
    }

    /** Field i without release characters, null if the record has no such field. */
    public String getFieldString(int i, boolean trim) {
        if (i >= getChildCount()) {
            return null;
        }
        String f = parser.unrelease((String)fields.get(i));
        return trim ? f.trim() : f;
    }
}
