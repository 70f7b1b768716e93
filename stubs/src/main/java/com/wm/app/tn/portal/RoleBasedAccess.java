// Stand-in for Trading Networks' role-based access (com.wm.app.tn.portal.RoleBasedAccess): functional privileges.
package com.wm.app.tn.portal;

import java.util.Arrays;

/**
 * The current user holds the functional privileges listed (comma-separated) in the
 * system property tn.portal.privileges; while it is unset the user holds them all.
 */
public class RoleBasedAccess {
    public static boolean testFunctionalPrivilege(String fpName) {
        String granted = System.getProperty("tn.portal.privileges");
        return granted == null || Arrays.asList(granted.split("\\s*,\\s*")).contains(fpName);
    }
}
