// Stand-in for the integration server's namespace (com.wm.app.b2b.server.ns.Namespace).
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.StorageException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pub.schema;

/** IS document types live in the namespace store beside the flat-file schemas (see NodeUtil). */
public class Namespace {
    private static final Namespace current = new Namespace();

    public static Namespace current() {
        return current;
    }

    /**
     * The node (an IS document type) of that name "folder:node", or null: one kept in the
     * store, else a package's ns/folder/node/node.xml (see pub.schema).
     */
    public NSNode getNode(String name) {
        Object o = NodeUtil.load(name);
        if (o instanceof NSNode) {
            return (NSNode)o;
        }
        try {
            return record(schema.type(name));
        } catch (ServiceException e) {
            return null;
        }
    }

    /** The document type that a node.xml &lt;record&gt; describes: its records and fields in order. */
    private static NSRecord record(Element rec) {
        NSRecord r = new NSRecord(rec.getAttribute("name"));
        for (Node n = rec.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element)n;
                r.addField("record".equals(e.getNodeName()) ? record(e) : new NSField(e.getAttribute("name"), 1));
            }
        }
        return r;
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
