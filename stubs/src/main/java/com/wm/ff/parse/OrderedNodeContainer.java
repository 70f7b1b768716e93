// Stand-in for the flat-file engine's OrderedNodeContainer (com.wm.ff.parse): records in a fixed order.
package com.wm.ff.parse;

public class OrderedNodeContainer extends NodeContainer {
    public void addNode(NodeUsage nu, interfaces.NodeUsageContainer children) {
        add(nu, children);
    }
}
