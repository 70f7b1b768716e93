// Stand-in for the integration server's IDataUtil (com.wm.data): helpers over IData and its cursors.
package com.wm.data;

public class IDataUtil {
    public static Object get(IDataCursor cur, String key) {
        return cur.first(key) ? cur.getValue() : null;
    }

    public static String getString(IDataCursor cur, String key) {
        Object o = get(cur, key);
        return o == null ? null : o.toString();
    }

    /** The value at the cursor as a string. */
    public static String getString(IDataCursor cur) {
        Object o = cur.getValue();
        return o == null ? null : o.toString();
    }

    public static IData getIData(IDataCursor cur, String key) {
        Object o = get(cur, key);
        return o instanceof IData ? (IData)o : null;
    }

    /** Replaces the first value under key, or appends key at the end. */
    public static void put(IDataCursor cur, String key, Object value) {
        if (cur.first(key)) {
            cur.setValue(value);
        } else {
            cur.last();
            cur.insertAfter(key, value);
        }
    }

    public static void remove(IDataCursor cur, String key) {
        if (cur.first(key)) {
            cur.delete();
        }
    }

    /** Copies every entry of src into dst, replacing entries with the same key. */
    public static void merge(IData src, IData dst) {
        if (src == null || dst == null) {
            return;
        }
        IDataCursor sc = src.getCursor();
        IDataCursor dc = dst.getCursor();
        while (sc.next()) {
            put(dc, sc.getKey(), sc.getValue());
        }
        sc.destroy();
        dc.destroy();
    }

    /** Appends every entry of src to dst. */
    public static void copy(IData src, IData dst) {
        if (src == null || dst == null) {
            return;
        }
        IDataCursor sc = src.getCursor();
        IDataCursor dc = dst.getCursor();
        dc.last();
        while (sc.next()) {
            dc.insertAfter(sc.getKey(), sc.getValue());
        }
        sc.destroy();
        dc.destroy();
    }

    /** A copy of the top level of src. */
    public static IData clone(IData src) {
        IData dst = IDataFactory.create();
        copy(src, dst);
        return dst;
    }
}
