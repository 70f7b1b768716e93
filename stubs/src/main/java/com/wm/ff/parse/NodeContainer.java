// Stand-in part of the flat-file engine (com.wm.ff.parse): the list behind both node containers.
package com.wm.ff.parse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Record usages in schema order, each with its child container (or null). */
abstract class NodeContainer implements interfaces.NodeUsageContainer, Serializable {
    List usages = new ArrayList();
    List children = new ArrayList();

    void add(NodeUsage nu, interfaces.NodeUsageContainer child) {
        usages.add(nu);
        children.add(child);
    }

    public int size() {
        return usages.size();
    }

    NodeUsage usage(int i) {
        return (NodeUsage)usages.get(i);
    }

    NodeContainer child(int i) {
        return (NodeContainer)children.get(i);
    }

    int indexOf(String name) {
        for (int i = 0; i < usages.size(); i++) {
            if (usage(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public interfaces.NodeContainerIterator getContainerIterator() {
        return new interfaces.NodeContainerIterator() {
            int i = -1;

            public boolean next() {
                return ++i < usages.size();
            }

            public interfaces.NodeUsageContainer getChildContainer() {
                return child(i);
            }

            public NodeUsage getNodeUsage() {
                return usage(i);
            }
        };
    }

    public interfaces.NodeUsageIterator getAlternateNameIterator() {
        return new interfaces.NodeUsageIterator() {
            int i = -1;

            public boolean isAllowed(String alternateName) {
                for (i = 0; i < usages.size(); i++) {
                    if (usage(i).getAlternateName().equals(alternateName)) {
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
                return null;
            }

            public NodeUsage nextManditory() {
                return null;
            }
        };
    }
}
