// Stand-in for Trading Networks' TPA store exception (com.wm.app.tn.tpa.TPAStoreException).
package com.wm.app.tn.tpa;

public class TPAStoreException extends Exception {
    public TPAStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
