// Stand-in for Trading Networks console's document tree of a document type (com.wm.app.tn.ui.doctype.xml.DocTypeTreePanel).
package com.wm.app.tn.ui.doctype.xml;

import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.ui.doctype.bind.BindQuery;
import com.wm.ui2.UiException;

import java.awt.BorderLayout;
import java.io.StringReader;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Shows a sample document (XML text) as a tree of its elements; a node is bound to an
 * attribute through the query {@link #newBindQuery(Object)} makes for it.
 */
public class DocTypeTreePanel extends JPanel {
    protected BizDocType data;
    protected final JTree tree = new JTree(new DefaultTreeModel(null));

    public DocTypeTreePanel(BizDocType data, boolean showTree) {
        super(new BorderLayout());
        this.data = data;
        add(new JScrollPane(tree), BorderLayout.CENTER);
        JPanel file = getFilePanel();
        if (file != null) {
            add(file, BorderLayout.SOUTH);
        }
    }

    /** A panel to load a sample file from; none here. */
    protected JPanel getFilePanel() {
        return null;
    }

    protected BindQuery newBindQuery(Object node) {
        return new BindQuery(node);
    }

    /** Shows the XML text as a tree; null or text that is not XML gives an empty tree. */
    public void setData(String xml) {
        DefaultMutableTreeNode root = null;
        if (xml != null) {
            try {
                Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
                root = node(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        ((DefaultTreeModel)tree.getModel()).setRoot(root);
    }

    private static DefaultMutableTreeNode node(Element e) {
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(e.getTagName());
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                n.add(node((Element)c));
            }
        }
        return n;
    }

    public JTree getTree() {
        return tree;
    }

    /** The query of the selected node. */
    public String bindSelected() throws UiException {
        Object node = tree.getLastSelectedPathComponent();
        return newBindQuery(node).generateQueryStrings(null, null, "false", null, null, null);
    }
}
