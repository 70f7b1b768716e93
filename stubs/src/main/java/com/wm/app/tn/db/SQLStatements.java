// Stand-in for Trading Networks' named SQL statements (com.wm.app.tn.db.SQLStatements).
package com.wm.app.tn.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Prepares SQL by name from a one-entry map; other names throw SQLException.
 */
public class SQLStatements {
    private static final Map statements = new HashMap();

    static {
        statements.put("delivery.jobid.select.docid", "SELECT JOBID FROM DELIVERYJOB WHERE DOCID = ? ORDER BY TIMEUPDATED DESC");
    }

    /** Prepares the statement of this name. */
    public static PreparedStatement prepareStatement(Connection conn, String name) throws SQLException {
        String sql = (String)statements.get(name);
        if (sql == null) {
            throw new SQLException("No SQL statement named " + name);
        }
        return conn.prepareStatement(sql);
    }

    public static void releaseStatement(PreparedStatement stmt) {
        SQLWrappers.close(stmt);
    }
}
