// Stand-in for Trading Networks' id counter (com.wm.app.tn.db.Counter).
package com.wm.app.tn.db;

import com.wm.app.tn.util.IDMaker;

public class Counter {
    /** A new unique 24-character id. */
    public static String next() {
        return IDMaker.get();
    }
}
