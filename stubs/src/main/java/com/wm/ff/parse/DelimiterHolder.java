// Stand-in for the flat-file engine's DelimiterHolder (com.wm.ff.parse): the delimiters a composition writes.
package com.wm.ff.parse;

import com.wm.data.IData;

/**
 * Record, field, sub-field and tag (after the record ID; -1 = the field delimiter)
 * delimiters, the characters to release in values, the release characters and
 * the format information handed to each record.
 */
public class DelimiterHolder {
    int[] delims;
    int[] toRelease;
    int quotedRelease;
    int release;
    boolean newLine;
    IData formatInfo;

    /** newLine: a line break follows each record delimiter. */
    public static DelimiterHolder createDelimiterHolderDirect(int[] delims, int[] toRelease, int quotedRelease,
                                                              int release, boolean newLine, IData formatInfo) {
        DelimiterHolder h = new DelimiterHolder();
        h.delims = delims;
        h.toRelease = toRelease;
        h.quotedRelease = quotedRelease;
        h.release = release;
        h.newLine = newLine;
        h.formatInfo = formatInfo;
        return h;
    }
}
