// Stand-in for Trading Networks' SQL text helpers (com.wm.app.tn.db.Query).
package com.wm.app.tn.db;

public class Query {
    public static final int TYPE_STRING = 0;
    public static final int TYPE_NUMBER = 1;

    /**
     * The value as an SQL string literal, inner quotes doubled; a value already
     * in quotes is returned as it is. The flag is not used by this stand-in.
     */
    public static String generateStringLit(String value, boolean flag) {
        if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
            return value;
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /** The operator and the value: a string literal for type 0, the value itself for a number. */
    public static String generateComp(String op, String value, int type) {
        return op + " " + (type == TYPE_STRING ? generateStringLit(value, false) : value);
    }
}
