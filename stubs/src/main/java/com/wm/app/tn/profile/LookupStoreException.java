// Stand-in for Trading Networks' LookupStoreException (com.wm.app.tn.profile).
package com.wm.app.tn.profile;

public class LookupStoreException extends Exception {
    public LookupStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
