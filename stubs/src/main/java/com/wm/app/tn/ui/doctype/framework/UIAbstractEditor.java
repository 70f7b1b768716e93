// Stand-in for Trading Networks console's document type editor base (com.wm.app.tn.ui.doctype.framework.UIAbstractEditor): a Swing panel.
package com.wm.app.tn.ui.doctype.framework;

import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.ui.doctype.DocTypeEditorIf;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/** The constructor loads the resources, builds the components for the type and lays them out. */
public abstract class UIAbstractEditor extends JPanel {
    protected DocTypeEditorIf docTypeEditorIf;

    public UIAbstractEditor(BizDocType docType, boolean isNew) throws IllegalArgumentException, MissingResourceException {
        setResourcesFromBundle();
        initComponents(docType, isNew);
        layoutPanels();
    }

    protected abstract void setResourcesFromBundle() throws MissingResourceException;

    protected abstract void initComponents(BizDocType docType, boolean isNew) throws IllegalArgumentException, MissingResourceException;

    protected abstract void layoutPanels();

    /** The edited type, with the editor's values put into it. */
    public abstract BizDocType getEditorData() throws Exception;

    public abstract void cleanup();

    public abstract void setExternalDataFromSource(Object o);

    public boolean usesConstantDocId() {
        return false;
    }

    public boolean allowCopy() {
        return true;
    }

    public void setDocTypeEditorIf(DocTypeEditorIf editorIf) {
        docTypeEditorIf = editorIf;
    }

    protected ResourceBundle getBundle(String name) throws MissingResourceException {
        return ResourceBundle.getBundle(name);
    }
}
