// Stand-in for the integration server's ValuesEmulator (com.wm.data): Values-style access to an IData.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public class ValuesEmulator {
    public static Object get(IData data, String key) {
        if (data == null) {
            return null;
        }
        IDataCursor cur = data.getCursor();
        Object o = IDataUtil.get(cur, key);
        cur.destroy();
        return o;
    }

    public static String getString(IData data, String key) {
        Object o = get(data, key);
        return o == null ? null : o.toString();
    }

    /** The value as an int: 0 when missing or not a number. */
    public static int getInt(IData data, String key) {
        Object o = get(data, key);
        if (o instanceof Number) {
            return ((Number)o).intValue();
        }
        try {
            return o == null ? 0 : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void put(IData data, String key, Object value) {
        if (data == null) {
            return;
        }
        IDataCursor cur = data.getCursor();
        IDataUtil.put(cur, key, value);
        cur.destroy();
    }

    public static void remove(IData data, String key) {
        if (data == null) {
            return;
        }
        IDataCursor cur = data.getCursor();
        IDataUtil.remove(cur, key);
        cur.destroy();
    }

    public static int size(IData data) {
        return getKeys(data).length;
    }

    public static String[] getKeys(IData data) {
        List keys = new ArrayList();
        if (data != null) {
            IDataCursor cur = data.getCursor();
            while (cur.next()) {
                keys.add(cur.getKey());
            }
            cur.destroy();
        }
        return (String[])keys.toArray(new String[keys.size()]);
    }
}
