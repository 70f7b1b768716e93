// Stand-in for Trading Networks' document type exception (com.wm.app.tn.doc.BizDocTypeException).
package com.wm.app.tn.doc;

import java.util.ArrayList;
import java.util.List;

public class BizDocTypeException extends Exception {
    private final List exceptions = new ArrayList();

    public BizDocTypeException(String msg) {
        super(msg);
    }

    public BizDocTypeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /** Adds an underlying exception; the first one becomes the cause. */
    public void addException(Exception e) {
        exceptions.add(e);
        if (getCause() == null) {
            initCause(e);
        }
    }
}
