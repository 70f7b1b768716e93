// Stand-in for the integration server's Resources (com.wm.app.b2b.server): folders under the server home.
package com.wm.app.b2b.server;

import java.io.File;

public class Resources {
    private final File home;

    Resources(File home) {
        this.home = home;
    }

    public File getPackageDir(String pkg) {
        return new File(new File(home, "packages"), pkg);
    }

    public File getPackageConfigDir(String pkg) {
        return new File(getPackageDir(pkg), "config");
    }
}
