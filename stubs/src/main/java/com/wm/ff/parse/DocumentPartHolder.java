// Stand-in for the flat-file engine's DocumentPartHolder (com.wm.ff.parse): a flat-file dictionary.
package com.wm.ff.parse;

import java.io.Serializable;
import java.util.HashMap;

/** Record (0), composite (1) and field (2) definitions by name. */
public class DocumentPartHolder implements Serializable {
    String name;
    HashMap defs = new HashMap();

    DocumentPartHolder(String name) {
        this.name = name;
    }

    NodeDefinition find(String ref, short type) {
        return (NodeDefinition)defs.get(type + ":" + ref);
    }

    void put(String ref, NodeDefinition def) {
        defs.put(def.type + ":" + ref, def);
    }

    public NodeDefinition getDefinition(String ref, short type) throws StorageException {
        return find(ref, type);
    }
}
