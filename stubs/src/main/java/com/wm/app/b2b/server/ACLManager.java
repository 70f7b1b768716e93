// Stand-in for the integration server's ACL manager (com.wm.app.b2b.server.ACLManager): records the groups set.
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Map;

public class ACLManager {
    static final Map acls = new HashMap();

    public static void setAclGroup(String node, String acl) {
        acls.put(node + "/execute", acl);
    }

    public static void setBrowseAclGroup(String node, String acl) {
        acls.put(node + "/browse", acl);
    }

    public static void setReadAclGroup(String node, String acl) {
        acls.put(node + "/read", acl);
    }

    public static void setWriteAclGroup(String node, String acl) {
        acls.put(node + "/write", acl);
    }
}
