/*
 * Lets the user pick a new document type in three linked steps, standard, then version, then
 * transaction, loading each list from server services under wm.b2b.editn.util.VersionSupport. A
 * selection change reaches the shared handler, which calls the matching reset method. That method
 * refills the combo box models below the change, tells the parent editor to set or clear the type,
 * and re-enables the boxes. Listeners are taken off while a reset edits the models and put back
 * afterward, so those edits don't trigger further resets. Every list starts with a prompt entry
 * added by addChoice, so index 0 means nothing has been chosen yet.
 */
package com.wm.edi.ui.client;

import com.wm.app.tn.ui.Server;
import com.wm.app.tn.ui.TradingNetworks;
import com.wm.app.tn.ui.util.swing.TNUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.ui2.UiException;
import com.wm.util.sort.QuickSort;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * internal UI component for picking the standard, version and transaction of a new document type
 */
public class NewDocTypePicker extends JPanel 
{
    protected ResourceBundle bundle;
    /**
     * Set true only by resetTransaction when a real transaction, not the prompt, is selected, and
     * set false by every other reset.
     */
    protected boolean        isValidType;
    protected JLabel         standardLabel;
    protected JLabel         versionLabel;
    protected JLabel         transactionLabel;
    protected JComboBox      standardComboBox;
    protected JComboBox      versionComboBox;
    protected JComboBox      transactionComboBox;
    protected DefaultComboBoxModel versionModel;
    protected DefaultComboBoxModel transactionModel;
    protected EDIDocTypeEditor parent;
    /**
     * Chooses between an editable, listening picker and a read-only one; disable() turns it off
     * for good.
     */
    protected boolean        isNew;


    // Listener for changes to the combo boxes;
    // the busy cursor is shown while the change is handled.
    ListDataListener handler = new ListDataListener() {
        // DefaultComboBoxModel reports selection changes through contentsChanged, so only this
        // callback drives the cascade. Sources are compared against the current models, and events
        // from any other source are ignored.
        public void contentsChanged(ListDataEvent e) {
            TradingNetworks.getTNInstance().getTNMainFrame().setBusy(true);
            try {
                Object source = e.getSource();
                if (source.equals(standardComboBox.getModel())) {
                    resetStandard();
                } else if (source.equals(versionComboBox.getModel())) {
                    resetVersion();
                } else if (source.equals(transactionComboBox.getModel())) {
                    resetTransaction();
                }
            } finally {
                TradingNetworks.getTNInstance().getTNMainFrame().setBusy(false);
            }
        }
        // Added and removed intervals come from the resets refilling the models, not from the
        // user, so they are ignored.
        public void intervalAdded(ListDataEvent e) {
        }
        public void intervalRemoved(ListDataEvent e) {
        }
    };

    private static final long serialVersionUID = -7984905159811974807L;

    public NewDocTypePicker(ResourceBundle bundle, EDIDocTypeEditor parent, boolean isNew) {
        this.bundle = bundle;
        this.parent = parent;
        this.isNew  = isNew;
        
        initComponents();
        layoutComponents();
    }


    /** disables the UI once the EDI type is chosen */
    @Override
    public void disable() {
        // Only the three combo boxes are disabled; the panel's own enabled state is left alone.
        // Removing the listeners means later changes to the models, such as setDocInfo, no longer
        // reach the parent editor.
        isNew = false;
        standardComboBox.setEnabled(false);
        versionComboBox.setEnabled(false);
        transactionComboBox.setEnabled(false);
        clearListeners();
    }


    // Create the various UI components.
    protected void initComponents() {
        // Label initialization
        standardLabel = TNUtil.newLabel(bundle.getString("standard-label"));
        versionLabel = TNUtil.newLabel(bundle.getString("version-label"));
        transactionLabel = TNUtil.newLabel(bundle.getString("transaction-label"));
        
        // Initialize standardComboBox
        Server tn = TradingNetworks.getTNInstance().getServer();
        // Unlike versions and transactions, standards are shown in the order the server returns
        // them, with only the prompt prepended.
        standardComboBox = TNUtil.newComboBox(getStandards(tn));

        standardComboBox.setEnabled(isNew);
        // Initialize ComboBox data models
        versionModel = new DefaultComboBoxModel();
        versionComboBox = TNUtil.newComboBox(versionModel);
        // Version and transaction stay disabled until a step above them is chosen;
        // enableComboBoxes applies the same rule after each reset.
        versionComboBox.setEnabled(false);
        transactionModel = new DefaultComboBoxModel();
        transactionComboBox = TNUtil.newComboBox(transactionModel);
        transactionComboBox.setEnabled(false);
        
        // Without listeners a picker for an existing type never reacts to its models.
        if (isNew) {
            setListeners();
        }
    }

    /**
     * set up GridBagLayout
     */
    protected JComponent subLayout(JLabel label, JComboBox combobox)
    {
        JPanel retval = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        retval.setLayout(gridbag);
        
        // RELATIVE makes the label the next-to-last cell in the row, and REMAINDER ends the row
        // with the combo box. Because c is reused, fill and insets carry over, while weightx 1.0
        // lets only the combo box take extra width.
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2,5,2,5);
        gridbag.setConstraints(label, c);
        retval.add(label);
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        gridbag.setConstraints(combobox, c);
        retval.add(combobox);
        return retval;
    }

    /**
     * Layout all the components
     */
    protected void layoutComponents()
    {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(layout);
        // The same constraints are reused for all three sub-panels, and with the default relative
        // grid position each new one goes after the previous one. The panels therefore sit side by
        // side in a single row and share extra width equally.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2,5,2,5);
        c.weightx = 1.0;
        c.weighty = 1.0;
        // standard
        JComponent panel = null;
        panel = subLayout(standardLabel, standardComboBox);
        layout.setConstraints(panel, c);
        this.add(panel);
        // version
        panel = subLayout(versionLabel, versionComboBox);
        layout.setConstraints(panel, c);
        this.add(panel);
        // transaction
        panel = subLayout(transactionLabel, transactionComboBox);
        layout.setConstraints(panel, c);
        this.add(panel);
    }
    
    /**
     * Returns a new array with newChoice at index 0, so that index 0 can mean "nothing chosen".
     * For example {"A","B"} with prompt P becomes {P,"A","B"}. A null input gives null, which
     * callers treat as an empty list.
     */
    protected String[] addChoice(String[] choices, String newChoice) {
        String[] retval = null;
        if (choices != null) {
            retval = new String[choices.length + 1];
            retval[0] = newChoice;
            System.arraycopy(choices, 0, retval, 1, choices.length);
        }
        return retval;
    }

    
    protected String[] getStandards(Server tn) {
        String[] retval = null;
        try {
            IData pipe = IDataFactory.create();
            pipe = tn.invoke( 
                    "wm.b2b.editn.util.VersionSupport",
                    "getInstallableStandards",
                    pipe );
            
            retval = (String[]) ValuesEmulator.get(pipe, "standards");
            retval = addChoice(retval,bundle.getString("select-standard"));
        } catch(UiException ui) {
            TradingNetworks.getTNInstance().showError2(ui);
        }
        return retval;
    }
    
    protected String[] getVersions(Server tn, String standard) {
        String[] retval = null; 
        try {
            IData pipe = IDataFactory.create(
                    new Object[][] {{        "standard",      standard     }});
            pipe = tn.invoke( 
                            "wm.b2b.editn.util.VersionSupport",
                            "getVersionInfo",
                            pipe );
            
            retval = (String[]) ValuesEmulator.get(pipe, "versions");
            // Results are sorted before the prompt is prepended, so the prompt always stays at
            // index 0.
            retval = (String[]) QuickSort.sort(retval);
            retval = addChoice(retval, bundle.getString("select-version"));
        } catch(UiException ui) {
            TradingNetworks.getTNInstance().showError2(ui);
        }
        return retval;
    }
    
    protected String[] getTransactions(Server tn, String standard, String version) {
        String[] retval = null;
        try {
            IData pipe = IDataFactory.create(
                    new Object[][] {{        "standard",      standard     },
                                    {        "version",       version      }});
            pipe = tn.invoke( 
                            "wm.b2b.editn.util.VersionSupport",
                            "getTransactionInfo",
                            pipe );
            retval = (String[]) ValuesEmulator.get(pipe, "transactions");
            retval = (String[]) QuickSort.sort(retval);
            // The same prompt-at-index-0 rule holds here. resetTransaction relies on it to tell a
            // real transaction from the prompt.
            retval = addChoice(retval, bundle.getString("select-transaction"));
        } catch(UiException  ui) {
            TradingNetworks.getTNInstance().showError2(ui);
        }
        return retval;
    }

    
    protected void resetStandard() {
        isValidType = false;
        // Listeners come off first because removeAllElements and addElement change the models.
        // DefaultComboBoxModel also selects the first element added to an empty model, here the
        // prompt, which fires contentsChanged.
        clearListeners();
        transactionModel.removeAllElements();
        versionModel.removeAllElements();

        // Index 0 is the standard prompt, so no versions are loaded and both lower lists stay
        // empty. If the fetch fails it returns null, which also leaves them empty.
        if (standardComboBox.getSelectedIndex() != 0) {
            String versions[] = getVersions(TradingNetworks.getTNInstance().getServer(),
                            (String) standardComboBox.getSelectedItem());
            if (versions != null) {
                for (String version : versions) {
                    versionModel.addElement(version);
                }
            }
        }
        // Any earlier complete choice is no longer valid once the standard changes, so the
        // editor's type info is cleared.
        parent.clearDocTypeInfo();
        setListeners();
        enableComboBoxes();
    }
    
    protected void resetVersion() {
        isValidType = false;
        clearListeners();
        // Only the transaction list depends on the version, so the version list itself is kept.
        transactionModel.removeAllElements();

        String std = (String) standardComboBox.getSelectedItem();
        String ver = (String) versionComboBox.getSelectedItem();

        if (versionComboBox.getSelectedIndex() != 0) {
            String transactions[] = getTransactions(TradingNetworks.getTNInstance().getServer(),std,ver);
            if (transactions != null) {
                for (String transaction : transactions ) {
                    transactionModel.addElement(transaction);
                }
            }
        }
        parent.clearDocTypeInfo();
        setListeners();
        enableComboBoxes();
    }
    
    protected void resetTransaction() {
        clearListeners();
        // Index 0 is the transaction prompt. Any other index means all three levels are chosen,
        // and the three selected strings are handed to the editor.
        if (transactionComboBox.getSelectedIndex() != 0) {
            isValidType = true;
            parent.setDocTypeInfo((String) standardComboBox.getSelectedItem(),
                                  (String)versionComboBox.getSelectedItem(),
                                  (String)transactionComboBox.getSelectedItem());
                                  
        } else {
            isValidType = false;
            parent.clearDocTypeInfo();
        }
        setListeners();
        enableComboBoxes();
    }

    private void enableComboBoxes() {
        boolean enableVersion = false;
        boolean enableTransaction = false;
        
        // A box below is enabled only when every box above it has left its prompt at index 0.
        if (standardComboBox.getSelectedIndex() != 0) {
            enableVersion = true;
            if (versionComboBox.getSelectedIndex() != 0) {
                enableTransaction = true;
            } 
        }
        versionComboBox.setEnabled(enableVersion);
        transactionComboBox.setEnabled(enableTransaction);
    }

    /**
     * Always called after clearListeners, in matching pairs, so the handler is never registered
     * twice on one model.
     */
    private void setListeners()
    {
        standardComboBox.getModel().addListDataListener(handler);
        versionComboBox.getModel().addListDataListener(handler);
        transactionComboBox.getModel().addListDataListener(handler);
    }
    
    private void clearListeners()
    {
        standardComboBox.getModel().removeListDataListener(handler);
        versionComboBox.getModel().removeListDataListener(handler);
        transactionComboBox.getModel().removeListDataListener(handler);
    }
    
    /**
     * Shows an existing type by giving the version and transaction boxes one entry each, the given
     * value, selected at index 0. If the listeners are still attached, these model changes also
     * run the handler's resets. After disable() they only fill the boxes.
     */
    public void setDocInfo(String standard, String version, String transaction)
    {
        standardComboBox.setSelectedItem(standard);
        versionModel.removeAllElements();
        versionModel.addElement(version);
        versionComboBox.setSelectedIndex(0);
        transactionModel.removeAllElements();
        transactionModel.addElement(transaction);
        transactionComboBox.setSelectedIndex(0);

    }
}
