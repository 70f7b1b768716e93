// Stand-in for the flat-file engine's Converter (com.wm.ff.parse): compose helpers.
package com.wm.ff.parse;

import java.io.IOException;

public class Converter {
    /** The child container of the record named startAt (searched in depth), or container when startAt is null. */
    public static interfaces.NodeUsageContainer skipToNewStart(interfaces.NodeUsageContainer container, String startAt)
            throws IOException {
        if (startAt == null || container == null) {
            return container;
        }
        NodeContainer c = (NodeContainer)container;
        for (int i = 0; i < c.size(); i++) {
            if (c.child(i) != null) {
                if (c.usage(i).getName().equals(startAt)) {
                    return c.child(i);
                }
                interfaces.NodeUsageContainer found = skipToNewStart(c.child(i), startAt);
                if (found != c.child(i)) {
                    return found;
                }
            }
        }
        return container;
    }
}
