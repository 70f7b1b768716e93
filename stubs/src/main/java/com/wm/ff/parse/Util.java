// Stand-in for the flat-file engine's Util (com.wm.ff.parse): small helpers.
package com.wm.ff.parse;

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
}
