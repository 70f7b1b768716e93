/*
 * Holds the queried field paths as a tree of QueryNode under a nameless root, so paths with a
 * common start share nodes and each path ends at a leaf holding its values. addQueryField builds
 * nodes and find walks them; both first go through split, which rejects null paths and empty
 * elements.
 */
package com.wm.edi.query;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The queried field paths ("SEG/ELEM[/SUB]", records possibly qualified as SEG[n] or
 * SEG[docType]) as a tree under an unnamed root.
 */
public class QueryTree {
    private QueryNode root = new QueryNode("", null);

    /**
     * Adds a path.
     * @throws IllegalArgumentException if the path is empty or has an empty element
     */
    public void addQueryField(String fldPath) throws IllegalArgumentException {
        String[] elems = split(fldPath);
        QueryNode node = root;
        for (int i = 0; i < elems.length; i++) {
            // addChild returns an existing child, so adding the same path twice adds nothing.
            node = node.addChild(elems[i]);
        }
    }

    /**
     * A prefix of a longer queried path is found but is not a leaf, so it gives false.
     */
    public boolean isFieldInQuery(String fldPath) {
        QueryNode node = find(fldPath);
        return node != null && node.isNodeLeaf();
    }

    public void clearQueries() {
        // The root itself stays, so paths can be added again afterwards.
        root.clearChildren();
    }

    /**
     * @return the values collected for the path, null if none or not queried
     */
    public Collection<String> getValue(String fldPath) {
        QueryNode node = find(fldPath);
        return node == null ? null : node.getValue();
    }

    public QueryNode getRootNode() {
        return root;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(root, "", sb);
        return sb.toString();
    }

    private void append(QueryNode node, String path, StringBuilder sb) {
        // The root has no element of its own and is never printed, even with no paths.
        if (node.isNodeLeaf() && node != root) {
            sb.append(path).append(" = ").append(node.getValue()).append('\n');
        }
        for (QueryNode child : node.getChildren()) {
            append(child, path + QueryAttributeListener.s_FieldPathSepChar + child.getPathElem(), sb);
        }
    }

    private QueryNode find(String fldPath) {
        String[] elems = split(fldPath);
        QueryNode node = root;
        // Stops at the first missing element and returns null.
        for (int i = 0; node != null && i < elems.length; i++) {
            node = node.getChild(elems[i]);
        }
        return node;
    }

    private static String[] split(String fldPath) {
        if (fldPath == null) {
            throw new IllegalArgumentException("No field path");
        }
        String path = fldPath.startsWith(QueryAttributeListener.s_FieldPathSepChar) ? fldPath.substring(1) : fldPath;
        // The limit of -1 keeps trailing empty elements, so a path ending in the separator, or an
        // empty path, is rejected below.
        String[] elems = path.split(QueryAttributeListener.s_FieldPathSepChar, -1);
        ArrayList<String> l = new ArrayList<String>();
        for (int i = 0; i < elems.length; i++) {
            if (elems[i].length() == 0) {
                throw new IllegalArgumentException("Empty element in field path " + fldPath);
            }
            l.add(elems[i]);
        }
        return l.toArray(new String[l.size()]);
    }
}
