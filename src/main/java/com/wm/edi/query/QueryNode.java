package com.wm.edi.query;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element of the queried field paths: a record (optionally qualified, e.g. MHD[1]
 * or MHD[ORDHDR]), a composite or a field. Leaves collect the values found.
 */
public class QueryNode {
    private String pathElem;
    private QueryNode parent;
    /**
     * Insertion order, so children and toString output follow the order paths were first added.
     */
    private Map<String, QueryNode> children = new LinkedHashMap<String, QueryNode>();
    private Collection<String> value;

    QueryNode(String pathElem, QueryNode parent) {
        this.pathElem = pathElem;
        this.parent = parent;
    }

    public String getPathElem() {
        return pathElem;
    }

    public QueryNode getParent() {
        return parent;
    }

    /**
     * A leaf only until a longer path under it is added.
     */
    public boolean isNodeLeaf() {
        return children.isEmpty();
    }

    public Collection<QueryNode> getChildren() {
        return children.values();
    }

    public boolean hasChild(String pathElem) {
        return children.containsKey(pathElem);
    }

    /**
     * @return the child of that path element, or null
     */
    public QueryNode getChild(String pathElem) {
        return children.get(pathElem);
    }

    /**
     * Reuses an existing child, so paths with a common prefix share nodes and adding a path twice
     * changes nothing.
     */
    QueryNode addChild(String pathElem) {
        QueryNode child = children.get(pathElem);
        if (child == null) {
            child = new QueryNode(pathElem, this);
            children.put(pathElem, child);
        }
        return child;
    }

    void clearChildren() {
        children.clear();
    }

    public Collection<String> getValue() {
        return value;
    }

    public void setValue(Collection<String> value) {
        this.value = value;
    }
}
