// Stand-in for Trading Networks' document store (com.wm.app.tn.db.BizDocStore): tables BIZDOC, BIZDOCATTRIBUTE, BIZDOCCONTENT, BIZDOCRELATIONSHIP.
package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocRelationship;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.UnknownDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IDataCursor;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Persisted documents. A part kept in tspace is stored with its bytes and comes back
 * as a new Reservation holding them.
 */
public class BizDocStore {
    /** TN's built-in type of the documents no registered type recognised. */
    private static final BizDocType UNKNOWN = new UnknownDocType();

    /**
     * Stores a new document with its attributes, content parts and queued relationships,
     * and writes its error set to the activity log; a stored one gets its fields and
     * attributes updated.
     */
    public static void persist(BizDocEnvelope env) throws SQLException, IOException {
        if (env.isPersisted()) {
            updateAttributes(env);
            return;
        }
        Connection conn = Datastore.getConnection();
        PreparedStatement ps = null;
        try {
            conn.setAutoCommit(false);
            ps = conn.prepareStatement("INSERT INTO BIZDOC (DOCID, TYPEID, SENDERID, RECEIVERID, NATIVEID, GROUPID, "
                    + "CONVERSATIONID, USERSTATUS, SYSTEMSTATUS, DOCTIMESTAMP) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            ps.setString(1, env.getInternalId());
            ps.setString(2, env.getDocType() == null ? null : env.getDocType().getId());
            ps.setString(3, env.getSenderId());
            ps.setString(4, env.getReceiverId());
            ps.setString(5, env.getDocumentId());
            ps.setString(6, env.getGroupId());
            ps.setString(7, env.getConversationId());
            ps.setString(8, env.getUserStatus());
            ps.setString(9, env.getSystemStatus());
            ps.setTimestamp(10, env.getTimestamp());
            ps.executeUpdate();
            ps.close();
            insertAttributes(conn, env);
            ps = conn.prepareStatement("INSERT INTO BIZDOCCONTENT (DOCID, PARTNAME, MIMETYPE, PARTINDEX, STORAGETYPE, CONTENT) VALUES (?, ?, ?, ?, ?, ?)");
            BizDocContentPart[] parts = env.getContentParts();
            for (int i = 0; i < parts.length; i++) {
                ps.setString(1, env.getInternalId());
                ps.setString(2, parts[i].getPartName());
                ps.setString(3, parts[i].getMimeType());
                ps.setInt(4, parts[i].getPartIndex());
                ps.setString(5, parts[i].getStorageType());
                ps.setBytes(6, readAll(parts[i].getInputStream()));
                ps.executeUpdate();
            }
            ps.close();
            ps = conn.prepareStatement("INSERT INTO BIZDOCRELATIONSHIP (RELATEDFROM, RELATEDTO, RELATIONSHIP) VALUES (?, ?, ?)");
            BizDocRelationship[] rels = env.getRelationships();
            for (int i = 0; i < rels.length; i++) {
                ps.setString(1, rels[i].getFrom());
                ps.setString(2, rels[i].getTo());
                ps.setString(3, rels[i].getRelationship());
                ps.executeUpdate();
            }
            conn.commit();
        } catch (SQLException | IOException e) {
            conn.rollback();
            throw e;
        } finally {
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
        env.setPersisted(true);
        ActivityLogEntry[] entries = env.getErrorSet().getEntries();
        for (int i = 0; i < entries.length; i++) {
            entries[i].setRelatedDocId(env.getInternalId());
            SystemLog2.dbLog(entries[i]);
        }
    }

    /** The stored document, with its content parts if asked; null if there is none. */
    public static BizDocEnvelope getDocument(String internalId, boolean withContent) throws SQLException, IOException {
        Connection conn = Datastore.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("SELECT TYPEID, SENDERID, RECEIVERID, NATIVEID, GROUPID, CONVERSATIONID, "
                    + "USERSTATUS, SYSTEMSTATUS, DOCTIMESTAMP FROM BIZDOC WHERE DOCID = ?");
            ps.setString(1, internalId);
            rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            BizDocEnvelope env = new BizDocEnvelope(internalId, rs.getTimestamp(9));
            BizDocType type = rs.getString(1) == null ? null : BizDocTypeStore.get(rs.getString(1));
            env.setDocType(type == null && UNKNOWN.getId().equals(rs.getString(1)) ? UNKNOWN : type);
            env.setSenderId(rs.getString(2));
            env.setReceiverId(rs.getString(3));
            env.setDocumentId(rs.getString(4));
            env.setGroupId(rs.getString(5));
            env.setConversationId(rs.getString(6));
            env.setUserStatus(rs.getString(7));
            env.setSystemStatus(rs.getString(8));
            rs.close();
            ps.close();
            ps = conn.prepareStatement("SELECT ATTRIBUTENAME, STRINGVALUE FROM BIZDOCATTRIBUTE WHERE DOCID = ? ORDER BY SEQ");
            ps.setString(1, internalId);
            rs = ps.executeQuery();
            while (rs.next()) {
                env.setStringValue(rs.getString(1), rs.getString(2));
            }
            rs.close();
            ps.close();
            if (withContent) {
                ps = conn.prepareStatement("SELECT PARTNAME, MIMETYPE, PARTINDEX, STORAGETYPE, CONTENT FROM BIZDOCCONTENT WHERE DOCID = ? ORDER BY PARTINDEX");
                ps.setString(1, internalId);
                rs = ps.executeQuery();
                while (rs.next()) {
                    byte[] bytes = rs.getBytes(5);
                    if ("tspace".equals(rs.getString(4))) {
                        env.addContentPart(rs.getString(1), rs.getString(2), rs.getInt(3), bytes.length, "tspace", toReservation(bytes));
                    } else {
                        env.addContentPart(rs.getString(1), rs.getString(2), bytes, rs.getInt(3));
                    }
                }
                rs.close();
                ps.close();
            }
            ps = conn.prepareStatement("SELECT RELATEDFROM, RELATEDTO, RELATIONSHIP FROM BIZDOCRELATIONSHIP WHERE RELATEDFROM = ? OR RELATEDTO = ? ORDER BY SEQ");
            ps.setString(1, internalId);
            ps.setString(2, internalId);
            rs = ps.executeQuery();
            while (rs.next()) {
                env.addRelationship(rs.getString(1), rs.getString(2), rs.getString(3));
            }
            return env;
        } finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }

    /** Stores a relationship between two documents. */
    public static void relateDocuments(String from, String to, String label) throws SQLException {
        Connection conn = Datastore.getConnection();
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("INSERT INTO BIZDOCRELATIONSHIP (RELATEDFROM, RELATEDTO, RELATIONSHIP) VALUES (?, ?, ?)");
            ps.setString(1, from);
            ps.setString(2, to);
            ps.setString(3, label);
            ps.executeUpdate();
        } finally {
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }

    /** Replaces the stored attributes, user and system status of a persisted document by its current ones. */
    public static void updateAttributes(BizDocEnvelope env) throws SQLException {
        Connection conn = Datastore.getConnection();
        PreparedStatement ps = null;
        try {
            conn.setAutoCommit(false);
            ps = conn.prepareStatement("DELETE FROM BIZDOCATTRIBUTE WHERE DOCID = ?");
            ps.setString(1, env.getInternalId());
            ps.executeUpdate();
            ps.close();
            insertAttributes(conn, env);
            ps = conn.prepareStatement("UPDATE BIZDOC SET USERSTATUS = ?, SYSTEMSTATUS = ?, SENDERID = ?, RECEIVERID = ? WHERE DOCID = ?");
            ps.setString(1, env.getUserStatus());
            ps.setString(2, env.getSystemStatus());
            ps.setString(3, env.getSenderId());
            ps.setString(4, env.getReceiverId());
            ps.setString(5, env.getInternalId());
            ps.executeUpdate();
            conn.commit();
        } finally {
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }

    /** Deletes a document with its attributes, content and relationships; returns whether it existed. */
    public static boolean deleteDocument(String internalId) throws SQLException {
        Connection conn = Datastore.getConnection();
        PreparedStatement ps = null;
        try {
            String[] sql = {"DELETE FROM BIZDOCATTRIBUTE WHERE DOCID = ?", "DELETE FROM BIZDOCCONTENT WHERE DOCID = ?",
                "DELETE FROM BIZDOCRELATIONSHIP WHERE RELATEDFROM = ? OR RELATEDTO = ?", "DELETE FROM BIZDOC WHERE DOCID = ?"};
            int n = 0;
            for (int i = 0; i < sql.length; i++) {
                ps = conn.prepareStatement(sql[i]);
                ps.setString(1, internalId);
                if (i == 2) {
                    ps.setString(2, internalId);
                }
                n = ps.executeUpdate();
                ps.close();
            }
            return n > 0;
        } finally {
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }

    private static void insertAttributes(Connection conn, BizDocEnvelope env) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO BIZDOCATTRIBUTE (DOCID, ATTRIBUTENAME, STRINGVALUE) VALUES (?, ?, ?)");
        try {
            IDataCursor cur = env.getAttributes().getCursor();
            while (cur.next()) {
                ps.setString(1, env.getInternalId());
                ps.setString(2, cur.getKey());
                ps.setString(3, cur.getValue() == null ? null : cur.getValue().toString());
                ps.executeUpdate();
            }
            cur.destroy();
        } finally {
            SQLWrappers.close(ps);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static Reservation toReservation(byte[] bytes) throws IOException {
        try {
            ReservationAgent ra = ReservationAgent.current();
            Reservation r = ra.createReservation(bytes.length);
            OutputStream out = r.getOutputStream();
            out.write(bytes);
            out.close();
            return r;
        } catch (com.wm.util.tspace.ReservationException e) {
            throw new IOException(e.toString());
        }
    }
}
