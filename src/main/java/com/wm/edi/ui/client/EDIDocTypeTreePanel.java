package com.wm.edi.ui.client;

import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.ui.doctype.bind.BindQuery;
import com.wm.app.tn.ui.doctype.xml.DocTypeTreePanel;

import javax.swing.JPanel;

/**
 * Subclassed for EDI to normalize query strings
 */
public class EDIDocTypeTreePanel extends DocTypeTreePanel    {
	

	EDIDocTypeEditor editor;

	public EDIDocTypeTreePanel(BizDocType data, EDIDocTypeEditor editor) {
		super(data ,true);
		this.editor = editor;
	}


	/**
	 * Get a panel to display the file
	 */
	protected JPanel getFilePanel()    {
		
		// Returning null means no file panel is shown.
		return null;   // nothing to return

	}
	
	public void setDocumentString(String doc) {
		setData(doc);
	}
	

	
	/**
	 * Every bind query goes through EDIBindQuery, so generated queries are normalized by the
	 * server for the editor's standard, version and transaction.
	 */
	protected BindQuery newBindQuery(Object node)    { return new EDIBindQuery(this.editor,node); };

}
