// Stand-in for Trading Networks' paged query results (com.wm.app.tn.db.QueryResult).
package com.wm.app.tn.db;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class QueryResult {
    /**
     * Runs the query and returns one page of it: results (IData[] keyed by keys, by
     * column position; values as strings, timestamps formatted; null when the page is
     * empty), pageNumber, pageSize and totalRows.
     *
     * @param pageSize   rows on a page (0 or less: all)
     * @param pageNumber page to return, from 0
     * @param skip       rows to leave out before the first page
     * @param maxRows    rows to read at most (-1: no limit)
     * @param context    not used by this stand-in
     * @param countOnly  true: return totalRows only
     */
    public static IData RunQuery(String sql, String[] keys, int pageSize, int pageNumber, int skip,
                                 int maxRows, Object context, boolean countOnly) throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();
            stmt = conn.createStatement();
            if (maxRows > 0) {
                stmt.setMaxRows(maxRows);
            }
            rs = stmt.executeQuery(sql);
            ResultSetMetaData meta = rs.getMetaData();
            if (meta.getColumnCount() != keys.length) {
                throw new SQLException("Invalid number of column headers");
            }
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            int first = skip + (pageSize > 0 ? pageNumber * pageSize : 0);
            List rows = new ArrayList();
            int total = 0;
            for (; rs.next(); total++) {
                if (countOnly || total < first || (pageSize > 0 && rows.size() >= pageSize)) {
                    continue;
                }
                IData row = IDataFactory.create();
                IDataCursor cur = row.getCursor();
                for (int i = 1; i <= keys.length; i++) {
                    Object value = rs.getObject(i);
                    if (value != null) {
                        value = meta.getColumnType(i) == Types.TIMESTAMP ? format.format(rs.getTimestamp(i)) : value.toString();
                    }
                    cur.insertAfter(keys[i - 1], value);
                }
                cur.destroy();
                rows.add(row);
            }
            return IDataFactory.create(new Object[][] {
                {"results", rows.isEmpty() ? null : (IData[])rows.toArray(new IData[rows.size()])},
                {"pageNumber", Integer.valueOf(pageNumber)},
                {"pageSize", Integer.valueOf(pageSize)},
                {"totalRows", Integer.valueOf(total)}});
        } finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        }
    }
}
