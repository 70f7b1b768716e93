// Stand-in for the integration server's namespace node (com.wm.lang.ns.NSNode).
package com.wm.lang.ns;

public class NSNode {
}
