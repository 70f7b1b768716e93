package com.wm.edi.standard.tradacoms;

import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.util.OrderedContainerTemplate;
import com.wm.ff.parse.OrderedNodeContainer;
import com.wm.ff.parse.ParsedElement;

/**
 * The base class for now.
 */
public abstract class BaseTradacomsTemplate extends OrderedContainerTemplate {
	
	/**
	 * Builds a root template; the three-argument form builds nested ones.
	 */
	public BaseTradacomsTemplate(OrderedNodeContainer root, boolean undefDataAllowed) {
		super(root, undefDataAllowed);
	}
	
	public BaseTradacomsTemplate(OrderedNodeContainer children, boolean undefDataAllowed, boolean isRoot) {
		super(children, undefDataAllowed, isRoot);
	}

	/**
	 * This method performs the syntax validation for a single record.
	 * Does nothing by default.
	 * 
	 * @param rec the parsed record
	 * @param info the document info
	 */
	public void performSyntaxValidation(ParsedElement rec, DocumentInfo info) {
	}

	public String toString() {
		return super.toString();
	}
	
    public DocumentInfo createDocumentInfo() {
    	// A new info is made on every call, and none is kept.
    	return new DocumentInfo();
    } 

}
