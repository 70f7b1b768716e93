// Stand-in for Trading Networks' partner profile store (partners, external ids, id types).
package com.wm.app.tn.profile;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLWrappers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Partners (PARTNER), their external ids (PARTNERID) and the id types (IDTYPE).
 * The partner with the all-zero internal id is the Unknown partner and always exists.
 */
public class ProfileStore {
    public static final String UNKNOWN = "000000000000000000000000";

    /** Adds a partner with the given internal id and name. */
    public static void addPartner(String internalId, String name) throws SQLException {
        update("INSERT INTO PARTNER (PARTNERID, CORPORATIONNAME) VALUES (?, ?)", new Object[] {internalId, name});
    }

    /** Adds an id type; returns its code. */
    public static int addIDType(String description) throws SQLException {
        Integer t = getIDType(description);
        if (t != null) {
            return t.intValue();
        }
        String max = query("SELECT COALESCE(MAX(Type), 0) + 1 FROM IDTYPE", new Object[0]);
        update("INSERT INTO IDTYPE (Type, Description) VALUES (?, ?)", new Object[] {Integer.valueOf(max), description});
        return Integer.parseInt(max);
    }

    /** The code of an id type given by description (or by code); null if unknown. */
    public static Integer getIDType(String descriptionOrCode) throws SQLException {
        String t = query("SELECT Type FROM IDTYPE WHERE Description = ? OR CAST(Type AS VARCHAR(12)) = ?",
                new Object[] {descriptionOrCode, descriptionOrCode});
        return t == null ? null : Integer.valueOf(t);
    }

    /** Gives the partner an external id of the given type. */
    public static void addExternalId(String internalId, int idType, String externalId) throws SQLException {
        update("INSERT INTO PARTNERID (INTERNALID, IDTYPE, EXTERNALID) VALUES (?, ?, ?)",
                new Object[] {internalId, Integer.valueOf(idType), externalId});
    }

    /**
     * The internal id of the partner with this external id of the id type (description
     * or code); with a null id type the external id must be unique over all types. Null if none.
     */
    public static String getInternalId(String externalId, String idType) throws SQLException {
        if (idType != null) {
            return query("SELECT p.INTERNALID FROM PARTNERID p, IDTYPE t WHERE p.IDTYPE = t.Type AND p.EXTERNALID = ? "
                    + "AND (t.Description = ? OR CAST(t.Type AS VARCHAR(12)) = ?)", new Object[] {externalId, idType, idType});
        }
        String n = query("SELECT COUNT(DISTINCT INTERNALID) FROM PARTNERID WHERE EXTERNALID = ?", new Object[] {externalId});
        return "1".equals(n) ? query("SELECT INTERNALID FROM PARTNERID WHERE EXTERNALID = ?", new Object[] {externalId}) : null;
    }

    public static boolean exists(String internalId) {
        try {
            return UNKNOWN.equals(internalId)
                    || query("SELECT PARTNERID FROM PARTNER WHERE PARTNERID = ?", new Object[] {internalId}) != null;
        } catch (SQLException e) {
            return false;
        }
    }

    public static String getPartnerName(String internalId) throws SQLException {
        return UNKNOWN.equals(internalId) ? "Unknown"
                : query("SELECT CORPORATIONNAME FROM PARTNER WHERE PARTNERID = ?", new Object[] {internalId});
    }

    private static void update(String sql, Object[] params) throws SQLException {
        Connection conn = Datastore.getConnection();
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } finally {
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }

    private static String query(String sql, Object[] params) throws SQLException {
        Connection conn = Datastore.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }
}
