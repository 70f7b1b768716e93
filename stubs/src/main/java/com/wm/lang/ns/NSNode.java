// Stand-in for the integration server's namespace node (com.wm.lang.ns.NSNode).
package com.wm.lang.ns;

/** A node of the namespace; serializable so that the namespace store can keep it on disk. */
public class NSNode implements java.io.Serializable {
}
