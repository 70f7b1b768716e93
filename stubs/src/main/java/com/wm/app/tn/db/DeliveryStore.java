// Stand-in for Trading Networks' delivery job store (com.wm.app.tn.db.DeliveryStore): table DELIVERYJOB.
package com.wm.app.tn.db;

import com.wm.app.tn.delivery.GuaranteedJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DeliveryStore {
    /** The job with this id, null if none; the flag is not used by this stand-in. */
    public static GuaranteedJob getAnyJob(String jobId, boolean withContent) throws SQLException {
        Connection conn = Datastore.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("SELECT DOCID, STATUS, TIMEUPDATED FROM DELIVERYJOB WHERE JOBID = ?");
            ps.setString(1, jobId);
            rs = ps.executeQuery();
            return rs.next() ? new GuaranteedJob(rs.getString(1), rs.getString(2), rs.getLong(3)) : null;
        } finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }
}
