// Stand-in for the flat-file engine's parsed record (com.wm.ff.parse.ParsedElement).
package com.wm.ff.parse;

/** One record as read from the data source, with its terminator. */
public class ParsedElement {
    private final String raw;

    public ParsedElement(String raw) {
        this.raw = raw;
    }

    public Object getRawData() {
        return raw;
    }
}
