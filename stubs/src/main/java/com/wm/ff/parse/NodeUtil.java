// Stand-in for the flat-file engine's NodeUtil (com.wm.ff.parse): the namespace store of schemas and dictionaries.
package com.wm.ff.parse;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Schemas and dictionaries are kept by namespace name "folder.sub:node" in
 * &lt;server home&gt;/ns/folder/sub/node.ser (Java serialization), so that one run
 * finds what another saved.
 */
public class NodeUtil {
    private static final HashMap nodes = new HashMap();

    static File file(String nsName) {
        int i = nsName.lastIndexOf(':');
        File dir = new File(Server.getResources().getPackageDir("x").getParentFile().getParentFile(), "ns");
        return new File(new File(dir, nsName.substring(0, i).replace('.', File.separatorChar)),
                nsName.substring(i + 1) + ".ser");
    }

    public static synchronized Object load(String nsName) {
        if (nsName == null) {
            return null;
        }
        Object o = nodes.get(nsName);
        if (o == null && nsName.indexOf(':') > 0 && file(nsName).exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(nsName)))) {
                o = in.readObject();
                nodes.put(nsName, o);
            } catch (Exception e) {
                throw new RuntimeException("Can't read " + nsName + ": " + e);
            }
        }
        return o;
    }

    public static synchronized void store(String nsName, Object o, boolean toDisk) throws StorageException {
        nodes.put(nsName, o);
        if (toDisk) {
            File f = file(nsName);
            f.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
                out.writeObject(o);
            } catch (Exception e) {
                throw new StorageException("Can't save " + nsName + ": " + e);
            }
        }
    }

    /** The schema of that name, or null. */
    public static DocumentDefinition getDocument(String nsName) {
        Object o = load(nsName);
        return o instanceof DocumentDefinition ? (DocumentDefinition)o : null;
    }

    /** The namespace node (schema, dictionary) of that name, or null. */
    public static Object getNode(String nsName) {
        return load(nsName);
    }

    /** Saves the schema under nsName. */
    public static void addDocument(String nsName, String pkg, DocumentDefinition def) {
        try {
            store(nsName, def, true);
        } catch (StorageException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /** The dictionary of that name, or null. */
    public static DocumentPartHolder getDocumentPartHolder(String nsName) throws StorageException {
        return findDocumentPartHolder(nsName);
    }

    static DocumentPartHolder findDocumentPartHolder(String nsName) {
        Object o = load(nsName);
        return o instanceof DocumentPartHolder ? (DocumentPartHolder)o : null;
    }

    /** Throws unless each dot-separated part of the name is a letter or '_' followed by letters, digits or '_'. */
    public static void validateName(String name) throws com.wm.app.b2b.server.ServiceException {
        String[] parts = name.split("\\.", -1);
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new com.wm.app.b2b.server.ServiceException("Invalid name " + name + ": " + parts[i]);
            }
        }
    }
}
