// Stand-in for the integration server's namespace (com.wm.app.b2b.server.ns.Namespace).
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.PackageManager;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.StorageException;
import com.wm.lang.ns.NSNode;

/** IS document types live in the namespace store beside the flat-file schemas (see NodeUtil). */
public class Namespace {
    private static final Namespace current = new Namespace();

    public static Namespace current() {
        return current;
    }

    /** The node (an IS document type) of that name "folder:node", or null. */
    public NSNode getNode(String name) {
        Object o = NodeUtil.load(name);
        return o instanceof NSNode ? (NSNode)o : null;
    }

    /** Saves node under name "folder:node" in the store, on disk under the server home. */
    public void putNode(String name, NSNode node) throws StorageException {
        NodeUtil.store(name, node, true);
    }

    /** The installed package of that name (a com.wm.app.b2b.server.Package), or null. */
    public Object getPackage(String name) {
        return PackageManager.getPackage(name);
    }
}
