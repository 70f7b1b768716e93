// Stand-in for the integration server's namespace name (com.wm.lang.ns.NSName): "folder.sub:node".
package com.wm.lang.ns;

public class NSName {
    private final String folder;
    private final String node;

    private NSName(String folder, String node) {
        this.folder = folder;
        this.node = node;
    }

    /** Parses "folder:node"; a name without a colon is a folder. */
    public static NSName create(String name) {
        int i = name.lastIndexOf(':');
        return i < 0 ? new NSName(name, null) : new NSName(name.substring(0, i), name.substring(i + 1));
    }

    public static NSName create(String folder, String node) {
        return new NSName(folder, node);
    }

    public String getInterfaceName() {
        return folder;
    }

    /** The parts of the folder name. */
    public com.wm.util.Name[] getInterfacePath() {
        String[] parts = folder.split("\\.");
        com.wm.util.Name[] path = new com.wm.util.Name[parts.length];
        for (int i = 0; i < parts.length; i++) {
            path[i] = new com.wm.util.Name(parts[i]);
        }
        return path;
    }

    public String getNodeName() {
        return node;
    }

    public boolean equals(Object o) {
        return o instanceof NSName && o.toString().equals(toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return node == null ? folder : folder + ":" + node;
    }
}
