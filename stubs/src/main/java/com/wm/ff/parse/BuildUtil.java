// Stand-in for the flat-file engine's BuildUtil (com.wm.ff.parse): fills a target dictionary while a schema is built.
package com.wm.ff.parse;

import com.wm.lang.ns.NSName;

/**
 * Definitions go to the target dictionary (replacing one of the same name only when
 * overwrite is set) unless a source dictionary already has them. Without a target
 * dictionary they are kept in memory only, inside the schema that uses them.
 */
public class BuildUtil {
    private static int count;
    DocumentPartHolder target;
    DocumentPartHolder[] sources;
    boolean overwrite;
    boolean save;

    public BuildUtil(String targetDict, String[] sourceDicts, boolean overwrite) {
        this.overwrite = overwrite;
        save = targetDict != null && targetDict.trim().length() > 0;
        String name = save ? targetDict : "wm.ff.local:dictionary" + (++count);
        target = NodeUtil.findDocumentPartHolder(name);
        if (target == null) {
            target = new DocumentPartHolder(name);
            try {
                NodeUtil.store(name, target, false);
            } catch (StorageException e) {
                // kept in memory only
            }
        }
        int n = sourceDicts == null ? 0 : sourceDicts.length;
        sources = new DocumentPartHolder[n];
        for (int i = 0; i < n; i++) {
            sources[i] = NodeUtil.findDocumentPartHolder(sourceDicts[i]);
        }
    }

    public NodeDefinition getFromSource(String name, short type) {
        for (int i = 0; i < sources.length; i++) {
            if (sources[i] != null && sources[i].find(name, type) != null) {
                return sources[i].find(name, type);
            }
        }
        return null;
    }

    public void addToTarget(String name, NodeDefinition def) throws StorageException {
        if (overwrite || target.find(name, def.type) == null) {
            target.put(name, def);
        }
    }

    /** The dictionary that holds the definition: the target, else a source that has it. */
    public NSName getTarget(String name, short type) throws StorageException {
        if (target.find(name, type) == null) {
            for (int i = 0; i < sources.length; i++) {
                if (sources[i] != null && sources[i].find(name, type) != null) {
                    return NSName.create(sources[i].name);
                }
            }
        }
        return NSName.create(target.name);
    }

    public void saveTarget() {
        if (save) {
            try {
                NodeUtil.store(target.name, target, true);
            } catch (StorageException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }
}
