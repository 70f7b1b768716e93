// Stand-in for the integration server's package handle (com.wm.app.b2b.server.Package).
package com.wm.app.b2b.server;

public class Package implements java.io.Serializable {
    private final String name;

    public Package(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PackageState getState() {
        return new PackageState(java.util.Arrays.asList(ServerAPI.getEnabledPackages()).contains(name));
    }

    public PackageStore getStore() {
        return new PackageStore(Server.getResources().getPackageDir(name));
    }
}
