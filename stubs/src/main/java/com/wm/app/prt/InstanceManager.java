// Stand-in for the process runtime's instance manager (com.wm.app.prt): this host has no process database.
package com.wm.app.prt;

public class InstanceManager {
    /** Whether process instances are kept in a database; never in this stand-in. */
    public static boolean isDBConfigured() {
        return false;
    }
}
