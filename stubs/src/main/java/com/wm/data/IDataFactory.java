// Stand-in for the integration server's IDataFactory (com.wm.data).
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {
    public static IData create() {
        return new Values();
    }

    /** An empty IData; the size is a hint only. */
    public static IData create(int size) {
        return create();
    }

    /** Creates an IData holding the given {key, value} pairs in order. */
    public static IData create(Object[][] pairs) {
        IData data = create();
        if (pairs != null) {
            IDataCursor cur = data.getCursor();
            for (int i = 0; i < pairs.length; i++) {
                cur.insertAfter((String)pairs[i][0], pairs[i][1]);
            }
            cur.destroy();
        }
        return data;
    }
}
