// Stand-in for the integration server's document field (com.wm.lang.ns.NSField).
package com.wm.lang.ns;

public class NSField extends NSNode {
    protected String name;
    protected int type;

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
