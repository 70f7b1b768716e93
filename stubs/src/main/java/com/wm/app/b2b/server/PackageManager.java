// Stand-in for the integration server's package manager (com.wm.app.b2b.server.PackageManager).
package com.wm.app.b2b.server;

public class PackageManager {
    /** The package installed in the server home under that name, or null. */
    public static Package getPackage(String name) {
        return name != null && Server.getResources().getPackageDir(name).isDirectory() ? new Package(name) : null;
    }
}
