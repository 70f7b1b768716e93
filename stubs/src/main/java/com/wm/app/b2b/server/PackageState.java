// Stand-in for the integration server's package state (com.wm.app.b2b.server.PackageState).
package com.wm.app.b2b.server;

public class PackageState {
    private final boolean enabled;

    PackageState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
