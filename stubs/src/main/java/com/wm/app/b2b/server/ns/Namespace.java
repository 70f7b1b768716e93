// Stand-in for the integration server's namespace (com.wm.app.b2b.server.ns.Namespace).
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.PackageManager;
import com.wm.lang.ns.NSNode;

public class Namespace {
    private static final Namespace current = new Namespace();

    public static Namespace current() {
        return current;
    }

    /** IS document types are not kept by this stand-in: always null. */
    public NSNode getNode(String name) {
        return null;
    }

    /** The installed package of that name (a com.wm.app.b2b.server.Package), or null. */
    public Object getPackage(String name) {
        return PackageManager.getPackage(name);
    }
}
