// Stand-in for Trading Networks' activity log (com.wm.app.tn.err.SystemLog2): entries go to the table ACTIVITYLOG.
package com.wm.app.tn.err;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLWrappers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SystemLog2 {
    /** Writes the entry to the activity log; when the database can't be reached, to standard error. */
    public static void dbLog(ActivityLogEntry entry) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = Datastore.getConnection();
            ps = conn.prepareStatement("INSERT INTO ACTIVITYLOG (ENTRYTIMESTAMP, ENTRYTYPE, ENTRYCLASS, BRIEFMESSAGE, FULLMESSAGE, RELATEDDOCID) VALUES (?, ?, ?, ?, ?, ?)");
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setInt(2, entry.getType());
            ps.setString(3, entry.getEntryClass());
            ps.setString(4, entry.getBriefMessage());
            ps.setString(5, entry.getFullMessage());
            ps.setString(6, entry.getRelatedDocId());
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("activity log: " + entry + " (" + e.getMessage() + ")");
        } finally {
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }
}
