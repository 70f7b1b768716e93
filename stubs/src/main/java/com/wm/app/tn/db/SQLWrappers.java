// Stand-in for Trading Networks' JDBC helpers (com.wm.app.tn.db.SQLWrappers): null-safe setters and closers.
package com.wm.app.tn.db;

import com.wm.data.IData;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class SQLWrappers {
    /** Closes the statement; null or an already closed one is ignored. */
    public static void close(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                // already unusable
            }
        }
    }

    /** Closes the result set; null or an already closed one is ignored. */
    public static void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                // already unusable
            }
        }
    }

    /** Sets a string parameter, SQL NULL for null. */
    public static void setString(PreparedStatement stmt, int index, String value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.VARCHAR);
        } else {
            stmt.setString(index, value);
        }
    }

    /** Sets a binary parameter to the IData encoded by IDataBinCoder, SQL NULL for null. */
    public static void setBytes(PreparedStatement stmt, int index, IData value) throws SQLException, IOException {
        if (value == null) {
            stmt.setNull(index, Types.BLOB);
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new IDataBinCoder().encode(bytes, value);
            stmt.setBytes(index, bytes.toByteArray());
        }
    }
}
