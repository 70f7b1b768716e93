/*
 * Backs the Swing editor for an EDI document type: it keeps the chosen standard, version and
 * transaction, asks the server for the matching flat file schema, and builds either an
 * EDIBizDocEnvelope or an EDITransactionDocType from them. The picker, tree panel, extract panel
 * and options panel are created together in _initComponents and share this editor, and
 * EDIBindQuery reads its standard, version and transaction when normalizing queries.
 * getFFSchemaInfo calls the "consoleSupport" service and sets ffSchemaExists, ffSchemaName,
 * schemaAsXml and useNewStyleDocType from the reply. The layout shows a card panel that starts on
 * a create-schema prompt and moves to the extract and options tabs once the schema exists.
 * getEditorData then makes sure a schema exists, builds the doc type if it is new, and saves both
 * panels into it.
 */
package com.wm.edi.ui.client;

import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.ui.Server;
import com.wm.app.tn.ui.TradingNetworks;
import com.wm.app.tn.ui.doctype.DocTypeEditorIf;
import com.wm.app.tn.ui.doctype.framework.UIAbstractEditor;
import com.wm.app.tn.ui.error.ErrorHandler;
import com.wm.app.tn.ui.error.ErrorMessage;
import com.wm.app.tn.ui.util.swing.TNUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.edi.EDIBizDocEnvelope;
import com.wm.edi.Util;
import com.wm.ui2.UiException;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import wm.b2b.editn.EDITransactionDocType;

/**
 * The main control panel that gets displayed
 */
public class EDIDocTypeEditor extends UIAbstractEditor   {

	/**
	 * Must be set before _initComponents runs, because the picker is built with it, and before
	 * _layoutPanels and testIsValid, which read labels and messages from it.
	 */
	protected ResourceBundle bundle;
	protected BizDocType docType;
	protected boolean isNew;
	/**
	 * Together with version and transaction, null until loaded from an existing doc type or set by
	 * setDocTypeInfo; all three must be non-null for isValidType and for the create button to be
	 * enabled.
	 */
	protected String standard;
	protected String version   ;
	protected String transaction;
	/**
	 * Name returned by the server; the extract panel stores it with every attribute and
	 * conversation id query it saves.
	 */
	protected String ffSchemaName;
	protected DocTypeEditorIf docTypeEditor;
	protected NewDocTypePicker newDocTypePicker;
	protected EDIDocTypeTreePanel treePanel;
	protected EDIDocTypeExtractPanel extractorPanel;
	protected OptionsPanel optionsPanel;
	protected JPanel promptForSchemaPanel;
	protected JPanel cardPanel;
	protected JButton createButton;
	/**
	 * Set from the server's "newBizDocType" reply and defaults to false; testIsValid uses it to
	 * choose between EDIBizDocEnvelope and EDITransactionDocType.
	 */
	protected boolean useNewStyleDocType;
	/**
	 * Decides which card is shown, and whether getEditorData must ask the server to create the
	 * schema first.
	 */
	protected boolean ffSchemaExists;
	protected String schemaAsXml;

	/**
	 * Creates a new instance of EDIDocTypeEditor
	 */
	public EDIDocTypeEditor(final BizDocType doctype, final boolean isNew)
		throws IllegalArgumentException, MissingResourceException   {
		super(doctype, isNew);
		
		// For a new doc type this reference is later replaced by the object testIsValid builds.
		this.docType = doctype;
		this.isNew = isNew;
	}

	/*
	 * create the components
	 */
	protected void initComponents(final BizDocType bizDocType, final boolean isNew) throws IllegalArgumentException, MissingResourceException    {
		// Runtime failures are printed and swallowed, so the editor can be left with some panels
		// null.
		try {
			_initComponents(bizDocType ,isNew);
		} catch ( RuntimeException e) {
			e.printStackTrace();
		}
	}

	protected void _initComponents(final BizDocType bizDocType, final boolean isNew) throws IllegalArgumentException, MissingResourceException    {

		this.newDocTypePicker = new NewDocTypePicker(this.bundle,this,isNew);
		this.treePanel = new EDIDocTypeTreePanel(bizDocType,this);
		this.optionsPanel = new OptionsPanel(bizDocType);
		this.extractorPanel = new EDIDocTypeExtractPanel(bizDocType,treePanel,this);

		// A new doc type leaves the three fields null until the picker calls setDocTypeInfo.
		if ( ! isNew ) {
			if ( bizDocType instanceof EDITransactionDocType ) {
				EDITransactionDocType transType = (EDITransactionDocType)bizDocType;
				this.standard = transType.getStandard();
				this.version = transType.getVersion();
				this.transaction = transType.getTransaction();
				// VDA replaces the generic extract panel built above, so the tabs show the VDA
				// variant.
				if ( "VDA".equals(standard))  { // VDA USES ITS OWN EXTRACT PANEL
					this.extractorPanel = new EDIVDADocTypeExtractPanel(bizDocType,treePanel,this);
				}
				// false only looks up the schema; an existing doc type never creates one here.
				getFFSchemaInfo(false);
			} else 
				if ( bizDocType instanceof EDIBizDocEnvelope ) {
					EDIBizDocEnvelope transType = (EDIBizDocEnvelope)bizDocType;
					this.standard = transType.getStandard();
					this.version = transType.getVersion();
					this.transaction = transType.getFileType();
					getFFSchemaInfo(false);
				}
			newDocTypePicker.setDocInfo( standard,  version, transaction); // EXISTING
		}

	}
	/**
	 * Make sure we have a valid transaction.
	 */
	protected void testIsValid()   throws Exception {
		// Builds a fresh doc type from the three fields, so any attributes held by the doc type
		// passed to the constructor are dropped; saveAttributes later writes onto this new object.
		if ( isValidType() ) {

			// GENERATE A NEW ONE
			if ( useNewStyleDocType ) {
				this.docType = new EDIBizDocEnvelope(standard, version, transaction);
			} else {
				EDITransactionDocType type = new EDITransactionDocType(standard, version, transaction);
				docType = type;
			}	
			Util.updateBizDocId(this.docType);
			
		} else {
			throw new Exception(bundle.getString("invalid-std-ver-type"));
		}
	}
	/**
	 * Save panels and return biz doc type
	 */
	public BizDocType getEditorData()  throws Exception   {
		
		// Asks the server to create the schema if it is still missing, so getFFSchemaName returns
		// a value before saveAttributes stores it with the queries.
		if ( ! this.ffSchemaExists ) {
			getFFSchemaInfo(true);
		}
		
		// This must run before saveAttributes so that the attributes land on the newly built doc
		// type and not on the original one.
		if ( isNew ) testIsValid();
				
		// The failure is printed and then rethrown, so the caller still sees why saving failed.
		try {
			extractorPanel.saveAttributes(docType);
		} catch ( Throwable t ) {
			t.printStackTrace();
			throw t;
		}
		
		optionsPanel.updateBizDoc(docType);
		
		return docType;
	}

	/**
	 * Guard that keeps _layoutPanels from adding the components a second time.
	 */
	protected boolean set = false;
									  
	/**
	 * Layout the panels: the doc type picker on top and below it a card panel
	 * that goes from the schema prompt to the main tabbed panel once a schema exists.
	 */
	protected void layoutPanels()   {
		try {
			_layoutPanels();
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
	}
	protected void _layoutPanels() {
		
		if ( set ) return;
		set = true;
				
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(layout);
		
		// PUT THE DOCTYPE CHOOSER AT THE TOP
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(2, 5, 2, 5);
	    gbc.weightx = 1.0;
	    gbc.weighty = 1.0;
	    gbc.anchor = GridBagConstraints.NORTH;
		layout.setConstraints(newDocTypePicker, gbc);
		add(newDocTypePicker);
		
		// PUT THE prompt panel in the init position
		promptForSchemaPanel = new JPanel();
		JLabel promptLabel = new JLabel(bundle.getString("label-install-schema"));
		createButton = new JButton(bundle.getString("label-button-create"));
		GridBagLayout l = new GridBagLayout();
		promptForSchemaPanel.setLayout(l);
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = 0;
		g.gridy = 0;
		l.setConstraints(promptLabel, g);
		promptForSchemaPanel.add(promptLabel);
		g.gridy = 1; 
		l.setConstraints(createButton, g);
		promptForSchemaPanel.add(createButton);


		// PUT THE MAIN TAB PANEL BELOW
		this.extractorPanel.setMyFocus(true);
		extractorPanel.addTopComponent(treePanel);
		
		// WHEN TO ENABLE ..
		createButton.setEnabled((standard != null && version != null && transaction != null));
		// Card "1" is the schema prompt and card "2" is the tab pane; CardLayout shows the first
		// card added, so the prompt is visible until next() is called.
		cardPanel = new JPanel();
		CardLayout cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);
		cardPanel.add(promptForSchemaPanel,"1");
		// gridy 1 puts the cards below the picker, and BOTH lets them take the remaining space.
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		
		final JTabbedPane tabPane = TNUtil.newTabbedPane();
		layout.setConstraints(cardPanel, gbc);
		tabPane.setTabPlacement(JTabbedPane.TOP);
		tabPane.add(extractorPanel,bundle.getString("label-extract-tab"));
		tabPane.add(optionsPanel,bundle.getString("label-options-tab"));
		cardPanel.add(tabPane,"2");
		add(cardPanel);

		// ONE TIME ONLY
		if ( this.ffSchemaExists) {
			// An existing doc type whose schema already exists skips straight from the prompt to
			// the tabs.
			cardLayout.next(cardPanel);
		}
			
		// HANDLE INSTALLATION OF NEW SCHEMA
		createButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent event) { 
				// The fields are checked again at click time because clearDocTypeInfo may have
				// nulled them after the button was enabled.
				if ( (standard != null && version != null && transaction != null ) ) {
					
					// VDA REPLACE THE PANEL TO ACCOMODATE VDA DOCTYPE STUFF
					if ( "VDA".equals(standard) )   {
						// Both tabs are removed and added back so the options tab still comes
						// after the new VDA extract tab.
						tabPane.remove(extractorPanel);
						tabPane.remove(optionsPanel);
						extractorPanel = new EDIVDADocTypeExtractPanel(docType,treePanel,EDIDocTypeEditor.this);
						extractorPanel.setMyFocus(true);
						extractorPanel.addTopComponent(treePanel);
						tabPane.add(extractorPanel,bundle.getString("label-extract-tab"));
						tabPane.add(optionsPanel,bundle.getString("label-options-tab"));
						tabPane.repaint();
					} 
	
					// RIGHT HERE IS WHERE THE SWITCH TAKES PLACE ....
					TradingNetworks.getTNInstance().getTNMainFrame().setBusy(true);
					// The busy flag is cleared in finally, so a failing server call cannot leave
					// the main frame marked busy.
					try {
						// true lets the server create the schema; once it exists the tabs are
						// shown and the picker is disabled, so the standard, version and
						// transaction can no longer change.
						getFFSchemaInfo(true);
						if ( ffSchemaExists) {
							cardLayout.next(cardPanel);
							newDocTypePicker.disable();
						}
					} finally {
						TradingNetworks.getTNInstance().getTNMainFrame().setBusy(false);
					}
				} else {
					// With any of the three fields null, the user sees the invalid-type message
					// and nothing is created.
					ErrorMessage em = new ErrorMessage();
					em.setClassName("EDIDocTyepEditor");
					em.setMethodName("actionPerformed");
					em.setErrorLevel(ErrorMessage.ERROR_LEVEL_ERROR_S);
					em.setSuggestedActions(bundle.getString("invalid-std-ver-type"));
					ErrorHandler.writeError(em, true);
				}
			} 
		});

	}
	/**
	 * Set external data
	 */
	public void setExternalDataFromSource(Object data)   {
		// Not applicable
	}

	protected void setDocTypeInfo(String standard, String version, String doctype) {

		this.standard = standard;
		this.version = version;
		this.transaction = doctype;
		
		// For example, "X12", "4010" and "850" give the name "X12 4010 850". setDocTypeEditorIf
		// must have run before this, and the layout must already exist so that createButton is
		// set.
		docTypeEditor.setDocTypeName(this.standard+" "+this.version+" "+this.transaction);
		createButton.setEnabled(true);
	}
	public void clearDocTypeInfo() {
		standard = null;
		version = null;
		transaction = null;
		docTypeEditor.setDocTypeName("");
		createButton.setEnabled(false);
	}
	// make sure the guys are all set
	protected boolean isValidType() {
		
		// True only when standard, version and transaction are all non-null; their content is not
		// checked.
		boolean retval = false;
		
		if ( standard != null && version != null &&  transaction != null  ) retval = true;
		
		return retval;
	}
	/**
	 * Load up the schema as text.
	 * @param createIfNotFound indicates whether the server should create the schema
	 * for the standard, version and transaction if it doesn't exist yet.
	 */
	protected void getFFSchemaInfo(boolean createIfNotFound) {
		
		// ASK THE SERVER FOR THE SCHEMA INFO
		Server tn = TradingNetworks.getTNInstance().getServer();
		// The flag goes to the server as the string "true" or "false".
		IData pipe = IDataFactory.create(new Object[][] {
				{"standard",standard},
				{"version",version},
				{"transaction",transaction},
				{"createIfNotFound",createIfNotFound?"true":"false"}
				});
		try {
			// The reply may hold "exists", "ffSchemaName", "asXML" and "newBizDocType"; a missing
			// key keeps the default set below.
			pipe = tn.invoke("wm.b2b.editn.console", "consoleSupport", pipe);
			IDataCursor cur = pipe.getCursor();
			// Reset before reading the reply, so a reply without "exists" counts as no schema.
			this.ffSchemaExists = false;
			if ( cur.first("exists"))  {
				String tmp = (String)cur.getValue();
				if ("true".equalsIgnoreCase(tmp)) this.ffSchemaExists = true;
			}
			if ( cur.first("ffSchemaName")) {
				this.ffSchemaName = (String)cur.getValue();
			}
			// Cleared on each reply so that old XML is not kept; the tree panel gets null when the
			// reply has no "asXML".
			this.schemaAsXml = null;
			if ( cur.first("asXML"))  // XML AS TEXT FOR JTREE OBJECT
				schemaAsXml = (String)cur.getValue();
			
			treePanel.setDocumentString(schemaAsXml);

			if ( cur.first("newBizDocType"))  { // VERSION IN WHICH BizDOCTYPE IS ENVELOPE
				String tmp = (String)cur.getValue();
				if ("true".equalsIgnoreCase(tmp)) 
					this.useNewStyleDocType = true;
				else 
					this.useNewStyleDocType = false;
			} else {
				this.useNewStyleDocType = false;
			}
		} catch ( UiException ui) {
			TradingNetworks.getTNInstance().showError2(ui);
		} catch ( Throwable e) {
			e.printStackTrace();
		}
	}

	public String getFFSchemaName() {
		return ffSchemaName;
	}

	/**
	 * Invoked by the constructor to set the resource bundle
	 */
	protected void setResourcesFromBundle()  throws java.util.MissingResourceException   { 
		// Loads the bundle named by EDI_EDITOR_RES.
		bundle = getBundle(EDIDocTypeEditor.EDI_EDITOR_RES);
	}

	public void setBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}
	
	@Override
	public void setDocTypeEditorIf(DocTypeEditorIf docTypeEditor) {
		this.docTypeEditor = docTypeEditor;
		// Name editing is turned off because setDocTypeInfo builds the name from standard, version
		// and transaction.
		docTypeEditor.setEditDocTypeNameEnabled(false);
	}

	/**
	 * Not used
	 */
	public void cleanup() {
	}
	public static final String CLASS_NAME = "com.wm.edi.ui.client.EDIDocTypeEditor";
	public static final String EDI_EDITOR_RES = "com.wm.app.tn.ui.resources.EDIDocTypePanelRes";
	private static final long serialVersionUID = 1L;

	public  boolean usesConstantDocId() { return true; }

	public boolean allowCopy() {
		return false;
	}

}
