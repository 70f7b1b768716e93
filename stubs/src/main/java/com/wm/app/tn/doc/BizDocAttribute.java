// Stand-in for Trading Networks' document attribute definition (com.wm.app.tn.doc.BizDocAttribute).
package com.wm.app.tn.doc;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLWrappers;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An attribute definition: id, name, description and type (STRING, NUMBER, DATETIME).
 * Defined attributes are kept in the table BIZDOCATTRIBUTEDEF.
 */
public class BizDocAttribute implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String description;
    private final String type;

    /** An attribute; a null id makes the name its id. */
    public BizDocAttribute(String name, String description, String id, String type, boolean list) {
        this.name = name;
        this.description = description;
        this.id = id == null ? name : id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isDate() {
        return "DATETIME".equals(type);
    }

    /** Defines the attribute (replaces one with the same id). */
    public static void define(BizDocAttribute attr) throws SQLException {
        Connection conn = Datastore.getConnection();
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("MERGE INTO BIZDOCATTRIBUTEDEF (ATTRIBUTEID, ATTRIBUTENAME, DESCRIPTION, ATTRIBUTETYPE) KEY (ATTRIBUTEID) VALUES (?, ?, ?, ?)");
            ps.setString(1, attr.id);
            ps.setString(2, attr.name);
            ps.setString(3, attr.description);
            ps.setString(4, attr.type);
            ps.executeUpdate();
        } finally {
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }

    /** The defined attribute with this id, else the one with this name; null if none. */
    public static BizDocAttribute get(String idOrName) {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();
            ps = conn.prepareStatement("SELECT ATTRIBUTEID, ATTRIBUTENAME, DESCRIPTION, ATTRIBUTETYPE FROM BIZDOCATTRIBUTEDEF WHERE ATTRIBUTEID = ? OR ATTRIBUTENAME = ? ORDER BY CASE WHEN ATTRIBUTEID = ? THEN 0 ELSE 1 END");
            ps.setString(1, idOrName);
            ps.setString(2, idOrName);
            ps.setString(3, idOrName);
            rs = ps.executeQuery();
            return rs.next() ? new BizDocAttribute(rs.getString(2), rs.getString(3), rs.getString(1), rs.getString(4), false) : null;
        } catch (SQLException e) {
            return null;
        } finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(ps);
            Datastore.releaseConnection(conn);
        }
    }
}
