/*
 * A ProcessControl whose every answer switches processing off: nothing is validated, control
 * numbers are not checked, nothing is split, no sender, receiver or custom setting is found, and
 * both control-number actions are 0. It keeps no state, so one instance can serve any number of
 * documents.
 */
package com.wm.edi.standard.framework.util;

import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.ProcessControl;

/**
 * A process control that is empty.
 * 
 */
public class EmptyProcessControl implements ProcessControl {

	/* (non-Javadoc)
	 * @see com.wm.edi.standard.framework.ProcessControl#shouldValidate(com.wm.edi.standard.framework.DocumentInfo)
	 */
	public boolean shouldValidate(DocumentInfo thisDoc) {
		// Returns false for every document, whatever thisDoc holds.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.wm.edi.standard.framework.ProcessControl#shouldValidateControlNumber()
	 */
	public boolean shouldValidateControlNumber() {
		return false;
	}

	public boolean shouldSplit() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.wm.edi.standard.framework.ProcessControl#identifySender(com.wm.edi.standard.framework.DocumentInfo, com.wm.edi.standard.framework.DocumentInfo)
	 */
	public String identifySender(DocumentInfo parent, DocumentInfo data) {
		// Sender and receiver lookups return null for any parent and data, so callers get no
		// partner identity from this control.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.wm.edi.standard.framework.ProcessControl#identifyReceiver(com.wm.edi.standard.framework.DocumentInfo, com.wm.edi.standard.framework.DocumentInfo)
	 */
	public String identifyReceiver(DocumentInfo parent, DocumentInfo data) {
		return null;
	}

	public String getCustomSetting(String name) {
		return null;
	}

    /* (non-Javadoc)
     * @see com.wm.edi.standard.framework.ProcessControl#getOutOfSequenceAction()
     */
    public int getOutOfSequenceAction() {
    	// The out-of-sequence and duplicate actions are both the fixed code 0.
    	return 0;
    }

    /* (non-Javadoc)
     * @see com.wm.edi.standard.framework.ProcessControl#getDuplicateAction()
     */
    public int getDuplicateAction() {
    	return 0;
    }


}
