// Stand-in for Trading Networks' database access (com.wm.app.tn.db.Datastore): JDBC connections to an embedded H2 database.
package com.wm.app.tn.db;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.h2.tools.RunScript;

/**
 * The database is named by the system property tn.db.url (default: a file database
 * packages/WmTN/db/tn under the server home). On a new database the first connection
 * creates the tables: TN's own (com/wm/app/tn/db/tn.sql), then those of the packages
 * on the class path (packages/&lt;pkg&gt;/config/db/*.sql, in name order).
 */
public class Datastore {
    public static final String URL_PROPERTY = "tn.db.url";

    private static final Set ready = new HashSet();

    public static String getURL() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null) {
            File db = new File(Server.getResources().getPackageDir("WmTN"), "db/tn");
            url = "jdbc:h2:" + db.getAbsolutePath() + ";MODE=Derby";
        }
        return url;
    }

    /** A new connection in auto-commit mode; give it back with {@link #releaseConnection}. */
    public static Connection getConnection() throws SQLException {
        String url = getURL();
        Connection conn = DriverManager.getConnection(url, "tn", "");
        synchronized (ready) {
            if (!ready.contains(url)) {
                try {
                    createTables(conn);
                } catch (SQLException e) {
                    conn.close();
                    throw e;
                }
                ready.add(url);
            }
        }
        return conn;
    }

    /** Closes the connection; null is ignored. */
    public static void releaseConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                // nothing left to do with it
            }
        }
    }

    private static void createTables(Connection conn) throws SQLException {
        ResultSet rs = conn.getMetaData().getTables(null, null, "BIZDOC", null);
        boolean exists = rs.next();
        rs.close();
        if (exists) {
            return;
        }
        List scripts = new ArrayList();
        scripts.add(Datastore.class.getResource("tn.sql"));
        try {
            for (Enumeration e = Datastore.class.getClassLoader().getResources("packages"); e.hasMoreElements();) {
                URL url = (URL)e.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                File[] pkgs = new File(url.toURI()).listFiles();
                Arrays.sort(pkgs);
                for (int i = 0; i < pkgs.length; i++) {
                    File[] sql = new File(pkgs[i], "config/db").listFiles((d, n) -> n.endsWith(".sql"));
                    if (sql != null) {
                        Arrays.sort(sql);
                        for (int j = 0; j < sql.length; j++) {
                            scripts.add(sql[j].toURI().toURL());
                        }
                    }
                }
            }
            for (int i = 0; i < scripts.size(); i++) {
                try (InputStream in = ((URL)scripts.get(i)).openStream();
                     Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    RunScript.execute(conn, r);
                }
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("Cannot create the tables: " + e, e);
        }
    }
}
