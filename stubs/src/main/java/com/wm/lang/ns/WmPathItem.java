// Stand-in for the integration server's path step (com.wm.lang.ns.WmPathItem).
package com.wm.lang.ns;

/** One step of a path: a key and an array index (-1: none). */
public class WmPathItem {
    final String name;
    final int index;

    WmPathItem(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }
}
