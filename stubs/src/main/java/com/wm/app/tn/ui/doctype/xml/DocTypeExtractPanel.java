// Stand-in for Trading Networks console's extract panel of a document type (com.wm.app.tn.ui.doctype.xml.DocTypeExtractPanel).
package com.wm.app.tn.ui.doctype.xml;

import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.ui.TradingNetworks;
import com.wm.app.tn.ui.cache.CacheManager;
import com.wm.app.tn.ui.doctype.DocTypeAttribute;
import com.wm.ui2.UiException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The attributes a document type extracts, each with its query: a tree of the document
 * on top (addTopComponent), below it the table of attributes. An attribute is added from
 * the list of the default envelope rows and the defined attributes, or by a new name typed
 * into that list; "Bind" gives the selected row the query of the node selected in the tree.
 */
public class DocTypeExtractPanel extends JPanel {
    protected String EQRY_CNVID;

    protected DocTypeTreePanel treePanel;
    private final List<DocTypeAttribute> attributes = new ArrayList<DocTypeAttribute>();
    private final JPanel top = new JPanel(new BorderLayout());
    private final JComboBox choices = new JComboBox();
    private final AbstractTableModel model = new AbstractTableModel() {
        private final String[] names = {"Attribute", "Query", "Required"};

        public int getRowCount() {
            return attributes.size();
        }

        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int c) {
            return names[c];
        }

        public Class getColumnClass(int c) {
            return c == 2 ? Boolean.class : String.class;
        }

        public boolean isCellEditable(int r, int c) {
            return c > 0;
        }

        public Object getValueAt(int r, int c) {
            DocTypeAttribute a = attributes.get(r);
            return c == 0 ? a.getName() : c == 1 ? a.getQuery() : Boolean.valueOf(a.isRequired());
        }

        public void setValueAt(Object v, int r, int c) {
            if (c == 1) {
                attributes.get(r).setQuery((String)v);
            } else {
                attributes.get(r).setRequired(Boolean.TRUE.equals(v));
            }
        }
    };
    private final JTable table = new JTable(model);

    public DocTypeExtractPanel(BizDocType data, DocTypeTreePanel treePanel) {
        super(new BorderLayout());
        this.treePanel = treePanel;
        EQRY_CNVID = ResourceBundle.getBundle("com.wm.app.tn.ui.resources.doctype_DocTypeExtractPanelRes")
            .getString("ui.doctype.DocTypeExtractPanel.EQRY_CNVID");
        String[][] defaults = getDefaultAttributeList();
        for (int i = 0; i < defaults.length; i++) {
            choices.addItem(defaults[i][0]);
        }
        List<BizDocAttribute> defined = CacheManager.getDocumentAttributeCache().getItems();
        for (int i = 0; i < defined.size(); i++) {
            choices.addItem(defined.get(i).getName());
        }
        choices.setEditable(true);
        JButton add = new JButton("Add");
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    addChoice((String)choices.getEditor().getItem());
                } catch (UiException ex) {
                    TradingNetworks.getTNInstance().showError2(ex);
                }
            }
        });
        JButton bind = new JButton("Bind selected node");
        bind.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    bind(table.getSelectedRow());
                } catch (UiException ex) {
                    TradingNetworks.getTNInstance().showError2(ex);
                }
            }
        });
        JButton remove = new JButton("Remove");
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (table.getSelectedRow() >= 0) {
                    attributes.remove(table.getSelectedRow());
                    model.fireTableDataChanged();
                }
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(choices);
        buttons.add(add);
        buttons.add(bind);
        buttons.add(remove);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(new JScrollPane(table), BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.SOUTH);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom);
        split.setResizeWeight(0.6);
        add(split, BorderLayout.CENTER);
        setFields(data);
    }

    /** Loads the type's attributes into the panel. */
    protected void setFields(BizDocType data) {
    }

    /** Rows {label, id} of the envelope attributes every type of this kind offers. */
    protected String[][] getDefaultAttributeList() {
        return new String[][] {{EQRY_CNVID, "ConversationID"}};
    }

    /** The content part the queries run on. */
    protected String getContentPartName() {
        return null;
    }

    public void addAttribute(DocTypeAttribute a) {
        attributes.add(a);
        model.fireTableDataChanged();
    }

    public List<DocTypeAttribute> getDocTypeAttributes() {
        return attributes;
    }

    /**
     * Adds the default row or defined attribute of that name, without a query; a name not
     * defined yet is first defined in TN as a STRING attribute and added to the list.
     */
    public void addChoice(String name) throws UiException {
        String[][] defaults = getDefaultAttributeList();
        for (int i = 0; i < defaults.length; i++) {
            if (defaults[i][0].equals(name)) {
                addAttribute(new DocTypeAttribute(name, defaults[i][1], null, -1, null, null, false, true));
                return;
            }
        }
        BizDocAttribute a = CacheManager.getDocumentAttributeCache().getItemByID(name);
        if (a == null && name != null && name.length() > 0) {
            a = new BizDocAttribute(name, null, null, "STRING", false);
            try {
                BizDocAttribute.define(a);
            } catch (SQLException e) {
                throw new UiException("Cannot define the attribute " + a.getName(), e);
            }
            choices.addItem(a.getName());
        }
        if (a != null) {
            addAttribute(new DocTypeAttribute(a.getName(), a.getId(), null, -1, null, null, false, false));
        }
    }

    /** Gives the attribute in the row the query of the node selected in the tree. */
    public void bind(int row) throws UiException {
        if (row < 0 || row >= attributes.size()) {
            throw new UiException("Select the attribute to bind", null);
        }
        attributes.get(row).setQuery(treePanel.bindSelected());
        model.fireTableRowsUpdated(row, row);
    }

    /** Whether the name is the label of one of the default (envelope) rows. */
    public boolean isEnvelopeAttribute(String name) {
        return defaultId(name) != null;
    }

    public boolean isSenderOrReceiver(String name) {
        String id = defaultId(name);
        return "SenderID".equals(id) || "ReceiverID".equals(id);
    }

    private String defaultId(String name) {
        String[][] defaults = getDefaultAttributeList();
        for (int i = 0; i < defaults.length; i++) {
            if (defaults[i][0].equals(name)) {
                return defaults[i][1];
            }
        }
        return null;
    }

    public void setMyFocus(boolean focus) {
        if (focus) {
            table.requestFocusInWindow();
        }
    }

    /** Puts the component (the document tree) above the attribute table. */
    public void addTopComponent(Component c) {
        top.add(c, BorderLayout.CENTER);
    }
}
