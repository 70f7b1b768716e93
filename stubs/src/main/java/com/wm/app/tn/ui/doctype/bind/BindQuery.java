// Stand-in for Trading Networks console's query of a bound tree node (com.wm.app.tn.ui.doctype.bind.BindQuery).
package com.wm.app.tn.ui.doctype.bind;

import com.wm.data.IData;
import com.wm.ui2.UiException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The query of a node of the document tree: its path from the root, each step the
 * element name with its index among the siblings of the same name, e.g. /A[0]/B[1]/C[0].
 */
public class BindQuery {
    protected Object node;

    public BindQuery(Object node) {
        this.node = node;
    }

    /** The node's query (the other arguments are not used by this stand-in). */
    public String generateQueryStrings(String[] queries, String ns, String isRequired, IData[] sn, String sourceName,
            Object mutex) throws UiException {
        if (!(node instanceof DefaultMutableTreeNode)) {
            throw new UiException("Select a node of the document to bind", null);
        }
        StringBuffer q = new StringBuffer();
        TreeNode[] path = ((DefaultMutableTreeNode)node).getPath();
        for (int i = 0; i < path.length; i++) {
            String name = String.valueOf(((DefaultMutableTreeNode)path[i]).getUserObject());
            int index = 0;
            TreeNode parent = path[i].getParent();
            for (int c = 0; parent != null && parent.getChildAt(c) != path[i]; c++) {
                if (name.equals(String.valueOf(((DefaultMutableTreeNode)parent.getChildAt(c)).getUserObject()))) {
                    index++;
                }
            }
            q.append('/').append(name).append('[').append(index).append(']');
        }
        return q.toString();
    }
}
