// Stand-in for the flat-file engine's AllowedTypeException (com.wm.ff.parse): a part of the wrong kind.
package com.wm.ff.parse;

public class AllowedTypeException extends Exception {
    public AllowedTypeException(String msg) {
        super(msg);
    }
}
