// Stand-in for Trading Networks' document type registry (com.wm.app.tn.db.BizDocTypeStore): table BIZDOCTYPEDEF.
package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocType;
import com.wm.data.IData;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Document types, stored as their class and their getIData(); read back by creating
 * the class (static create() or no-argument constructor) and calling setIData.
 */
public class BizDocTypeStore {
    /** Stores the type (replaces the one with the same id); its name must be unique. */
    public static void save(BizDocType type) throws SQLException {
        Connection conn = Datastore.getConnection();
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("MERGE INTO BIZDOCTYPEDEF (TYPEID, TYPENAME, TYPECLASS, TYPEDATA, CREATED) KEY (TYPEID) VALUES (?, ?, ?, ?, ?)");
            ps.setString(1, type.getId());
            ps.setString(2, type.getName());
            ps.setString(3, type.getClass().getName());
            SQLWrappers.setBytes(ps, 4, type.getIData());
            ps.setLong(5, System.nanoTime());
            ps.executeUpdate();
        } catch (java.io.IOException e) {
            throw new SQLException("Cannot encode the document type: " + e, e);
        } finally {
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }

    /** The type of this name, null if none (the flags are not used by this stand-in). */
    public static BizDocType getByName(String name, boolean withAttributes, boolean withRules) {
        List l = load("TYPENAME = ?", name);
        return l.isEmpty() ? null : (BizDocType)l.get(0);
    }

    /** The type with this id, null if none. */
    public static BizDocType get(String id) {
        List l = load("TYPEID = ?", id);
        return l.isEmpty() ? null : (BizDocType)l.get(0);
    }

    /** All types, in the order they were first stored. */
    public static BizDocType[] list() {
        List l = load(null, null);
        return (BizDocType[])l.toArray(new BizDocType[l.size()]);
    }

    private static List load(String where, String value) {
        List types = new ArrayList();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();
            ps = conn.prepareStatement("SELECT TYPECLASS, TYPEDATA FROM BIZDOCTYPEDEF"
                    + (where == null ? "" : " WHERE " + where) + " ORDER BY CREATED");
            if (where != null) {
                ps.setString(1, value);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                IData data = new IDataBinCoder().decode(new ByteArrayInputStream(rs.getBytes(2)));
                BizDocType type = (BizDocType)Class.forName(rs.getString(1)).getDeclaredConstructor().newInstance();
                type.setIData(data);
                types.add(type);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the document types: " + e, e);
        } finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
        return types;
    }
}
