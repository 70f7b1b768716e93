// Stand-in for Trading Networks' TPA store (com.wm.app.tn.tpa.TPAStore): agreements in the table TPA.
package com.wm.app.tn.tpa;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.data.IData;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

/** Agreements keyed by sender, receiver and agreement id; agreement data kept encoded. */
public class TPAStore {
    private static final TPAStore current = new TPAStore();

    private final Set locks = new HashSet();

    public static TPAStore current() {
        return current;
    }

    /** The agreement, or null if there is none. */
    public TPA getTPA(String senderId, String receiverId, String agreementId) throws TPAStoreException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();
            ps = conn.prepareStatement("SELECT STATUS, TPADATA FROM TPA WHERE SENDERID = ? AND RECEIVERID = ? AND AGREEMENTID = ?");
            ps.setString(1, senderId);
            ps.setString(2, receiverId);
            ps.setString(3, agreementId);
            rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            byte[] data = rs.getBytes(2);
            return new TPA(senderId, receiverId, agreementId, rs.getString(1),
                    data == null ? null : new IDataBinCoder().decode(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            throw new TPAStoreException("Cannot read the TPA: " + e.getMessage(), e);
        } finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }

    /** Stores the agreement (replaces the one with the same keys). */
    public void saveTPA(TPA tpa) throws TPAStoreException {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = Datastore.getConnection();
            ps = conn.prepareStatement("MERGE INTO TPA (SENDERID, RECEIVERID, AGREEMENTID, STATUS, TPADATA) KEY (SENDERID, RECEIVERID, AGREEMENTID) VALUES (?, ?, ?, ?, ?)");
            ps.setString(1, tpa.getSenderID());
            ps.setString(2, tpa.getReceiverID());
            ps.setString(3, tpa.getAgreementID());
            ps.setString(4, tpa.getStatus());
            SQLWrappers.setBytes(ps, 5, tpa.getTPAData());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new TPAStoreException("Cannot store the TPA: " + e.getMessage(), e);
        } finally {
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }

    /** Locks the agreement for update; null when there is no such agreement, fails when it is locked already. */
    public TPALock getTPALock(String senderId, String receiverId, String agreementId) throws TPAException, TPAStoreException {
        TPALock lock = new TPALock(senderId, receiverId, agreementId);
        if (getTPA(senderId, receiverId, agreementId) == null) {
            return null;
        }
        synchronized (locks) {
            if (!locks.add(lock.key)) {
                throw new TPAException("TPA " + lock.key + " is locked");
            }
        }
        return lock;
    }

    public TPA getTPA(TPALock lock) throws TPAStoreException {
        return getTPA(lock.senderId, lock.receiverId, lock.agreementId);
    }

    public void updateTPAData(TPALock lock, IData data) throws TPAException, TPAStoreException {
        TPA tpa = getTPA(lock);
        if (tpa == null) {
            throw new TPAException("No TPA " + lock.key);
        }
        tpa.setTPAData(data);
        saveTPA(tpa);
    }

    /** Releases the lock; releasing it again does nothing. */
    public void releaseTPALock(TPALock lock) throws TPAStoreException {
        synchronized (locks) {
            locks.remove(lock.key);
        }
    }
}
