// Stand-in for Trading Networks' ProfileStoreException (com.wm.app.tn.profile).
package com.wm.app.tn.profile;

public class ProfileStoreException extends Exception {
    public ProfileStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
