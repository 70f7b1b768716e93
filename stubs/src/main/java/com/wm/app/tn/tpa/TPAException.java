// Stand-in for Trading Networks' TPA exception (com.wm.app.tn.tpa.TPAException).
package com.wm.app.tn.tpa;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

public class TPAException extends Exception {
    public TPAException(String msg) {
        super(msg);
    }

    /** The error as IData: {message}. */
    public IData getIData() {
        return IDataFactory.create(new Object[][] {{"message", getMessage()}});
    }
}
