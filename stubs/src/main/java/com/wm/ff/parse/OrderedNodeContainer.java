// Stand-in for the flat-file engine's OrderedNodeContainer (com.wm.ff.parse): records in a fixed order.
package com.wm.ff.parse;

public class OrderedNodeContainer extends NodeContainer {
    public void addNode(NodeUsage nu, interfaces.NodeUsageContainer children) {
        add(nu, children);
    }

    /**
     * Walks the usages in order: a name is allowed at the current usage while it may
     * repeat, or at a later one; mandatory usages passed over are kept as skipped.
     */
    public interfaces.NodeUsageIterator getNodeUsageIterator() {
        return new interfaces.NodeUsageIterator() {
            int i = -1;
            int count;
            int mandatory = -1;
            java.util.LinkedList skipped = new java.util.LinkedList();

            public boolean isAllowed(String alternateName) {
                if (i >= 0 && usage(i).getAlternateName().equals(alternateName)
                        && (usage(i).maxOccur == -1 || count < usage(i).maxOccur)) {
                    count++;
                    return true;
                }
                for (int j = i + 1; j < size(); j++) {
                    if (usage(j).getAlternateName().equals(alternateName)) {
                        for (int k = i + 1; k < j; k++) {
                            if (usage(k).required) {
                                skipped.add(usage(k));
                            }
                        }
                        i = j;
                        count = 1;
                        mandatory = j;
                        return true;
                    }
                }
                return false;
            }

            public NodeUsage getNodeUsage() {
                return usage(i);
            }

            public interfaces.NodeUsageContainer getChildContainer() {
                return child(i);
            }

            public NodeUsage getSkippedNode() {
                return skipped.isEmpty() ? null : (NodeUsage)skipped.removeFirst();
            }

            public NodeUsage nextManditory() {
                while (++mandatory < size()) {
                    if (mandatory > i && usage(mandatory).required) {
                        return usage(mandatory);
                    }
                }
                return null;
            }
        };
    }
}
