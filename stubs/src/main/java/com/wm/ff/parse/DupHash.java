// Stand-in for the flat-file engine's DupHash (com.wm.ff.parse): the entries of an IData by key, duplicates kept.
package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

public class DupHash {
    List keys = new ArrayList();
    List values = new ArrayList();

    public DupHash(IData data) {
        IDataCursor cur = data.getCursor();
        while (cur.next()) {
            keys.add(cur.getKey());
            values.add(cur.getValue());
        }
        cur.destroy();
    }

    /** The value of the first entry with key, which is taken out; null if none. */
    public Object getAndRemove(String key) {
        int i = keys.indexOf(key);
        if (i < 0) {
            return null;
        }
        keys.remove(i);
        return values.remove(i);
    }

    /** Walks the entries left. */
    public DupIterator iterator() {
        return new DupIterator();
    }

    public class DupIterator {
        int i = -1;

        public boolean hasNext() {
            return i + 1 < keys.size();
        }

        public String nextKey() {
            return (String)keys.get(++i);
        }

        public Object next() {
            return values.get(i);
        }
    }
}
