// Stand-in for the integration server's path evaluator (com.wm.lang.flow.IDataWmPathProcessor).
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.WmPathItem;

public class IDataWmPathProcessor {
    /**
     * The value at the path, null where a step is missing. A step with an index takes
     * that element of an array; an array passed through without an index gives its first element.
     */
    public static Object getNode(IData data, WmPathItem[] path) {
        Object node = data;
        for (int i = 0; i < path.length; i++) {
            if (node instanceof Object[]) {
                Object[] a = (Object[])node;
                node = a.length > 0 ? a[0] : null;
            }
            if (!(node instanceof IData)) {
                return null;
            }
            node = ValuesEmulator.get((IData)node, path[i].getName());
            if (path[i].getIndex() >= 0) {
                if (!(node instanceof Object[]) || ((Object[])node).length <= path[i].getIndex()) {
                    return null;
                }
                node = ((Object[])node)[path[i].getIndex()];
            }
        }
        return node;
    }
}
