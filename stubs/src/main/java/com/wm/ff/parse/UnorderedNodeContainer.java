// Stand-in for the flat-file engine's UnorderedNodeContainer (com.wm.ff.parse): records in any order.
package com.wm.ff.parse;

public class UnorderedNodeContainer extends NodeContainer {
    /** Adds nu; a usage of the same name added before is replaced in its place. */
    public void addNodeUsage(NodeUsage nu, UnorderedNodeContainer children) {
        int i = indexOf(nu.getName());
        if (i < 0) {
            add(nu, children);
        } else {
            usages.set(i, nu);
            this.children.set(i, children);
        }
    }
}
