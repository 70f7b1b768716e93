// Stand-in for Trading Networks' delivery job store (com.wm.app.tn.db.DeliveryStore): table DELIVERYJOB.
package com.wm.app.tn.db;

import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.util.IDMaker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DeliveryStore {
    /** Records a delivery job of the document; returns its id. */
    public static String addJob(String docId, String status) throws SQLException {
        String jobId = IDMaker.get();
        Connection conn = Datastore.getConnection();
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("INSERT INTO DELIVERYJOB (JOBID, DOCID, STATUS, TIMEUPDATED) VALUES (?, ?, ?, ?)");
            ps.setString(1, jobId);
            ps.setString(2, docId);
            ps.setString(3, status);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
            return jobId;
        } finally {
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }

    /** The job with this id, null if none; the flag is not used by this stand-in. */
    public static GuaranteedJob getAnyJob(String jobId, boolean withContent) throws SQLException {
        Connection conn = Datastore.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("SELECT DOCID, STATUS, TIMEUPDATED FROM DELIVERYJOB WHERE JOBID = ?");
            ps.setString(1, jobId);
            rs = ps.executeQuery();
            return rs.next() ? new GuaranteedJob(jobId, rs.getString(1), rs.getString(2), rs.getLong(3)) : null;
        } finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }
}
