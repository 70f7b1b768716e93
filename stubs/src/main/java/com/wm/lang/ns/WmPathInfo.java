// Stand-in for the integration server's path parser (com.wm.lang.ns.WmPathInfo).
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

public class WmPathInfo {
    /** Splits "/a/b[2]/c" into the steps a, b (index 2), c. */
    public static WmPathItem[] parsePath(String path) {
        List items = new ArrayList();
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.length() == 0) {
                continue;
            }
            int index = -1;
            int b = p.indexOf('[');
            if (b > 0 && p.endsWith("]")) {
                index = Integer.parseInt(p.substring(b + 1, p.length() - 1).trim());
                p = p.substring(0, b);
            }
            items.add(new WmPathItem(p, index));
        }
        return (WmPathItem[])items.toArray(new WmPathItem[items.size()]);
    }
}
