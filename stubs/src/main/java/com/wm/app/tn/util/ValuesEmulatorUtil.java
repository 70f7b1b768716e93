// Stand-in for Trading Networks' ValuesEmulatorUtil (com.wm.app.tn.util): IData access by key; null IData tolerated.
package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;

import java.util.Enumeration;
import java.util.Vector;

public class ValuesEmulatorUtil {
    public static Object get(IData data, String key) {
        return ValuesEmulator.get(data, key);
    }

    public static String getString(IData data, String key) {
        return ValuesEmulator.getString(data, key);
    }

    public static void put(IData data, String key, Object value) {
        ValuesEmulator.put(data, key, value);
    }

    /** Boolean.TRUE when the key is present (even with a null value), else null. */
    public static Object containsKey(IData data, String key) {
        if (data == null) {
            return null;
        }
        IDataCursor cur = data.getCursor();
        boolean found = cur.first(key);
        cur.destroy();
        return found ? Boolean.TRUE : null;
    }

    public static Enumeration keys(IData data) {
        return new Vector(java.util.Arrays.asList(ValuesEmulator.getKeys(data))).elements();
    }
}
