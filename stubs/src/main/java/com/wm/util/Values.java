// Stand-in for the integration server's Values (com.wm.util): the IData implementation of this stand-in.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of key/value pairs. Duplicate keys are allowed; look-ups find the first.
 */
public class Values implements IData, Serializable {
    private static final long serialVersionUID = 1L;

    private final List keys = new ArrayList();
    private final List values = new ArrayList();

    public Values() {
    }

    /** The given IData as Values: itself when it is one, else a copy. */
    public static Values use(IData data) {
        if (data instanceof Values || data == null) {
            return (Values)data;
        }
        Values v = new Values();
        IDataCursor cur = data.getCursor();
        while (cur.next()) {
            v.keys.add(cur.getKey());
            v.values.add(cur.getValue());
        }
        cur.destroy();
        return v;
    }

    public IData getIData() {
        return this;
    }

    public Object get(String key) {
        int i = keys.indexOf(key);
        return i < 0 ? null : values.get(i);
    }

    public String getString(String key) {
        Object o = get(key);
        return o == null ? null : o.toString();
    }

    public void put(String key, Object value) {
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.add(key);
            values.add(value);
        } else {
            values.set(i, value);
        }
    }

    public IDataCursor getCursor() {
        return new Cursor();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object v = values.get(i);
            sb.append(keys.get(i)).append('=');
            if (v instanceof Object[]) {
                sb.append(java.util.Arrays.asList((Object[])v));
            } else if (v instanceof byte[]) {
                sb.append("byte[").append(((byte[])v).length).append(']');
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }

    private class Cursor implements IDataCursor {
        private int pos = -1;

        public boolean first() {
            pos = keys.isEmpty() ? -1 : 0;
            return pos == 0;
        }

        public boolean first(String key) {
            int i = keys.indexOf(key);
            if (i >= 0) {
                pos = i;
            }
            return i >= 0;
        }

        public boolean next() {
            if (pos + 1 < keys.size()) {
                pos++;
                return true;
            }
            return false;
        }

        public boolean next(String key) {
            for (int i = pos + 1; i < keys.size(); i++) {
                if (keys.get(i).equals(key)) {
                    pos = i;
                    return true;
                }
            }
            return false;
        }

        public boolean last() {
            pos = keys.size() - 1;
            return pos >= 0;
        }

        public boolean hasMoreData() {
            return pos + 1 < keys.size();
        }

        public String getKey() {
            return valid() ? (String)keys.get(pos) : null;
        }

        public void setKey(String key) {
            if (valid()) {
                keys.set(pos, key);
            }
        }

        public Object getValue() {
            return valid() ? values.get(pos) : null;
        }

        public void setValue(Object value) {
            if (valid()) {
                values.set(pos, value);
            }
        }

        public boolean delete() {
            if (!valid()) {
                return false;
            }
            keys.remove(pos);
            values.remove(pos);
            pos--;
            return true;
        }

        public void insertAfter(String key, Object value) {
            pos = Math.min(pos, keys.size() - 1) + 1;
            keys.add(pos, key);
            values.add(pos, value);
        }

        public void insertBefore(String key, Object value) {
            pos = Math.max(0, Math.min(pos, keys.size()));
            keys.add(pos, key);
            values.add(pos, value);
        }

        public void destroy() {
        }

        private boolean valid() {
            return pos >= 0 && pos < keys.size();
        }
    }
}
