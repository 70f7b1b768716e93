package com.wm.edi.ui.client;

import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.ui.doctype.DocTypeEditorIf;
import com.wm.app.tn.ui.doctype.framework.UIAbstractEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.MissingResourceException;

/**
 * Editor for EDI envelope doc types; only shows the options panel.
 */
public class EDIEnvelopeDocTypeEditor extends UIAbstractEditor   {

	public static final String CLASS_NAME = EDIEnvelopeDocTypeEditor.class.getName();
	protected  OptionsPanel optionsPanel;
	
	BizDocType bizDocType;
	
	/**
	 * Create new DocType
	 * 
	 * @param doctype    the BizDocType
	 * @param isNew      whether this is a new or existing doctype
	 */
	public EDIEnvelopeDocTypeEditor(BizDocType doctype, boolean isNew) throws IllegalArgumentException, MissingResourceException {
		// bizDocType is set only in initComponents, not here.
		super(doctype,isNew);
	}

	/**
	 * Not used
	 */
	public void cleanup() {
	}
	/**
	 * Save panel and return biz doc type
	 */
	public BizDocType getEditorData()  throws Exception {
		// Works only after initComponents has set bizDocType and optionsPanel.
		optionsPanel.updateBizDoc(bizDocType);
		return bizDocType;
	}
	
	/**
	 * Create the components
	 * 
	 * @param doctype    the BizDocType
	 * @param isNew      whether this is a new or existing doctype
	 */
	protected void initComponents(BizDocType doctype, boolean isNew) throws IllegalArgumentException, MissingResourceException {
		bizDocType = doctype;
		optionsPanel = new OptionsPanel(bizDocType);
	}

	/**
	 * Arrange all the components.
	 */
	protected void layoutPanels() {

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(layout);
		
		// The options panel is the only component, so it fills the whole editor in both
		// directions.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(2, 5, 2, 5);
	    gbc.weightx = 1.0;
	    gbc.weighty = 1.0;
	    gbc.anchor = GridBagConstraints.NORTH;
		layout.setConstraints(optionsPanel, gbc);
		add(optionsPanel);
		
	}
	/**
	 * Not used.
	 */
	public void setExternalDataFromSource(Object o) {
	}

	/**
	 * Invoked by the constructor to set the resource bundle
	 */
	protected void setResourcesFromBundle()  throws java.util.MissingResourceException   {

	}
	
	public boolean usesConstantDocId() { return true; }

	public boolean allowCopy() {
		return false;
	}
	
	@Override
	public void setDocTypeEditorIf(DocTypeEditorIf docTypeEditor){
	  super.setDocTypeEditorIf(docTypeEditor);
	  // Name editing is turned off after the superclass has stored the interface.
	  docTypeEditor.setEditDocTypeNameEnabled(false);
	}

}
