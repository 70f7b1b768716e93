// Stand-in for the flat-file engine's Util (com.wm.ff.parse): small helpers.
package com.wm.ff.parse;

import com.wm.data.IDataCursor;

public class Util {
    /** The delimiter a pipeline names: one character, or \n, \r, \t. */
    public static char getChar(String s) {
        if (s.length() > 1 && s.charAt(0) == '\\') {
            switch (s.charAt(1)) {
                case 'n': return '\n';
                case 'r': return '\r';
                case 't': return '\t';
                default: return s.charAt(1);
            }
        }
        return s.charAt(0);
    }

    /** Sets key to value: the first entry of that key, else a new last one. */
    public static void setValue(IDataCursor cur, String key, Object value) {
        if (cur.first(key)) {
            cur.setValue(value);
        } else {
            cur.last();
            cur.insertAfter(key, value);
        }
    }
}
