// Stand-in for Trading Networks' datastore exception (com.wm.app.tn.db.DatastoreException).
package com.wm.app.tn.db;

public class DatastoreException extends Exception {
    public DatastoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
