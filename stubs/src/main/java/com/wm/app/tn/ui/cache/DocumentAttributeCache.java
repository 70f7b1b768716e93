// Stand-in for Trading Networks console's cache of attribute definitions (com.wm.app.tn.ui.cache.DocumentAttributeCache).
package com.wm.app.tn.ui.cache;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.doc.BizDocAttribute;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** The attribute definitions of the TN stand-in's registry (read each time). */
public class DocumentAttributeCache {
    public BizDocAttribute getItemByID(String id) {
        return BizDocAttribute.get(id);
    }

    /** All defined attributes, by name. */
    public List<BizDocAttribute> getItems() {
        List<BizDocAttribute> l = new ArrayList<BizDocAttribute>();
        Connection conn = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();
            st = conn.createStatement();
            rs = st.executeQuery("SELECT ATTRIBUTEID FROM BIZDOCATTRIBUTEDEF ORDER BY ATTRIBUTENAME");
            while (rs.next()) {
                l.add(BizDocAttribute.get(rs.getString(1)));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(st);
            Datastore.releaseConnection(conn);
        }
        return l;
    }
}
