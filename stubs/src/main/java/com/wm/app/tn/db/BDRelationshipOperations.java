// Stand-in for Trading Networks' relationship operations (com.wm.app.tn.db.BDRelationshipOperations).
package com.wm.app.tn.db;

public class BDRelationshipOperations {
    /** Stores a relationship between two persisted documents. */
    public static void relate(String from, String to, String label) throws java.sql.SQLException {
        BizDocStore.relateDocuments(from, to, label);
    }
}
