package com.wm.edi.standard.framework.util;

import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.ProcessControl;
import com.wm.edi.standard.framework.Template;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.ParseStatus;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.StorageException;

/**
 * Holds per-document settings for subclasses. All flags start false, both actions start at 0, and
 * the reprocessing level is null until setReprocessing is called.
 */
public abstract class BasicTemplate implements Template {

	protected boolean _split;
	protected boolean _validate;
	protected boolean _validateControlNumber;
	protected int _dupAction;
	protected int _outOfSequenceAction;
	private boolean _isReprocessing;
	private String _reprocessingLevel;
    private boolean _updateControlNumber;
	

	public BasicTemplate() {
		super();
	}
    
    /**
     * Should this document be split. false if no, true if yes.
     * @param split whether to split
     */
    public void setSplit(boolean split) {
        _split = split;
    }

    /**
     * Should this document be validated. false if no, true if yes.
     * @param validate whether to validate
     */
    public void setValidate(boolean validate) {
        _validate = validate;
    }

    /**
     * Should this document's control be validated. false if no, true if yes.
     * @param validate whether to validate the control number
     */
    public void setValidateControlNumber(boolean validate) {
        _validateControlNumber = validate;
    }
    
    public void getCustomSettings(ProcessControl control) {}

    /**
     * What to do on duplicate control numbers.
     * @param dupAction action to be taken
     */
    public void setDuplicateControlNumberAction(int dupAction) {
        _dupAction = dupAction;
    }


    /**
     * What to do on out of sequence control numbers.
     * @param oosAction action to be taken
     */
    public void setOutOfSequenceControlNumberAction(int oosAction) {
        _outOfSequenceAction = oosAction;
    }

    public void setDocumentStartInfo(String id, ParsedElement record, DocumentInfo info, ParseStatus status, NodeUsage usage) throws StorageException {};

    public void getInfoFromParent(DocumentInfo thisInfo, DocumentInfo parentInfo) {};

    public String getDocType() {
        return "BAD";
    }

    
    /**
     * Marks this template as reprocessing at the given level.
     */
    public void setReprocessing(String level) {
        // Once set, reprocessing stays on for this instance, because no method here turns it off.
        _isReprocessing = true;
        _reprocessingLevel = level;
    }
    
    /**
     * Returns true if reprocessing.
     */
    public boolean isReprocessing() {
        return _isReprocessing;
    }
    
    /**
     * Returns the reprocessing level.
     */
    public String getReprocessingLevel() {
        // Null until setReprocessing is called, so callers that compare it must check
        // isReprocessing first.
        return _reprocessingLevel;
    }

    public void setChildDocumentInfo(DocumentInfo parentInfo, DocumentInfo childInfo) {
    }
    
	/**
	 * Subclasses read this through updateControlNumber() when deciding whether to update the
	 * stored control number.
	 */
	public void setUpdateControlNumber(boolean updateControlNumber) {
		_updateControlNumber = updateControlNumber;
	}

	public boolean updateControlNumber() {
		return _updateControlNumber;
	}
}
