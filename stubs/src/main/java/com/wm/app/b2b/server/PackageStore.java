// Stand-in for the integration server's package store (com.wm.app.b2b.server.PackageStore): a package's folders.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

import java.io.File;

/** A package's files: pub holds its web files, ns its namespace folders (one folder per name part). */
public class PackageStore {
    private final File dir;

    PackageStore(File dir) {
        this.dir = dir;
    }

    public File getPackageDir() {
        return dir;
    }

    public File getPubDir() {
        return new File(dir, "pub");
    }

    /** Whether the package holds the node (a folder made by wm.server.ns:makeNode). */
    public boolean descriptionExists(NSName name) throws ServiceException {
        return new File(new File(dir, "ns"), name.toString().replace('.', File.separatorChar)
                .replace(':', File.separatorChar)).isDirectory();
    }
}
