/*
 * Handles a batch envelope between a BAT start record and an EOB end record, built as a nested
 * template and sharing one MHDCounter with the file templates it creates for each message.
 * getBuildResults puts a start-envelope result in front of the base results for MHD records, and
 * createChildTemplate passes the record's version information and the parent's validation flag to
 * the new child. The BAT record sets the batch's type, version and control number and checks it,
 * and the EOB record supplies the end information. createDocumentInfo must run before
 * addChildDocument, since that method reads the batch info it stores in order to prefix, suffix
 * and tag each child. close decides whether a bizdoc is created and reports count and validation
 * errors.
 */
package com.wm.edi.standard.tradacoms;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.Template;
import com.wm.edi.standard.framework.util.BuildResult;
import com.wm.edi.standard.framework.util.OrderedContainerTemplate;
import com.wm.ff.parse.ErrorTracker;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.OrderedNodeContainer;
import com.wm.ff.parse.ParseStatus;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.StorageException;

import wm.b2b.editn.EDIDocTypeCommon;

public class BatchTemplate extends OrderedContainerTemplate {
	
	/**
	 * Built from every record at the start of getBuildResults but kept afterwards only for MHD
	 * records.
	 */
	private MHDTypeVersion _verInfo;
	private TradacomsFileTemplate _lastChildTemplate;
	private boolean _parentValidate;
	private MHDCounter _mhdCounter;
	/**
	 * Set only by createDocumentInfo; addChildDocument uses it, so it must have run first.
	 */
	private DocumentInfo _thisInfo;
	/**
	 * Collects element errors from validated parses of this batch's records; close reports them
	 * all at once.
	 */
	private ErrorTracker _errorTracker;
	/**
	 * Optional raw record text set from outside that addChildDocument puts ahead of the batch
	 * record in each child.
	 */
	private String _firstRecord;
	
	public BatchTemplate(OrderedNodeContainer root, boolean undefDataAllowed, MHDCounter mhdCounter) {
		super(root, undefDataAllowed, IS_NOT_ROOT);
		_mhdCounter = mhdCounter;
		_errorTracker = new ErrorTracker();
	}

	public void setParentValidate(boolean validate) {
		_parentValidate = validate;
	}

	public BuildResult[] getBuildResults(String recordName, ParsedElement rec) {
		// Built before the base call because createChildTemplate runs inside it and hands _verInfo
		// to the new file template.
		_verInfo = new MHDTypeVersion(rec);
    	BuildResult[] retval = super.getBuildResults(recordName, rec);
    	if ("MHD".equals(recordName)) {
    		//
    		// An MHD record also starts a new envelope, so
    		// prepend a start envelope result.
    		//
    		BuildResult[] tmp = new BuildResult[retval.length + 1];
    		// For MHD the result array grows by one, e.g. a single start result becomes start
    		// envelope followed by that start result.
    		tmp[0] = BuildResult.START_ENVELOPE_RESULT;
    		System.arraycopy(retval, 0, tmp, 1, retval.length);
    		retval = tmp;
    	} else {
    		// Any other record drops the version information, so it is not carried into a later
    		// record.
    		_verInfo = null;
    	}
    	return retval;
	}

	public Template createChildTemplate(String recordName, 
									OrderedNodeContainer children, 
									boolean undefDataAllowed) {
		TradacomsFileTemplate tmp =  new TradacomsFileTemplate(_verInfo, recordName, children, undefDataAllowed, _mhdCounter);
		// The child inherits this batch's parent validation flag, not its own _validate.
		tmp.setParentValidate(_parentValidate);
		_lastChildTemplate = tmp;
		return _lastChildTemplate;
	}
	
	public void setDocumentInfo(String recordName,
			ParsedElement rec,
			DocumentInfo info,
			ParseStatus parseStatus,
			NodeUsage usage) throws StorageException {
		
		if (recordName != null) {
			if (recordName.equals("EOB")) {
				/*
				 * Turn on validation if the parent validates.
				 */
				if (_parentValidate) {
					// Validation is switched on only for this parse and switched off again right
					// after it.
					parseStatus.setValidation(_parentValidate);
				}
				IData data = super.parseRecord(usage, recordName, rec, info, parseStatus, _errorTracker);
				// Reads the EOB01 field into the batch info as the end information.
				TradacomsTransmissionTemplate.extractEndInfo(data, info, "EOB01");

				parseStatus.setValidation(false);
			} else if (recordName.equals("BAT")) {
				/*
				 * Set the batch type and check its control number.
				 */
				info.setDocumentType("BATCH");
				// The batch always gets version 1 and the MessageVersion attribute 1, whatever the
				// record holds.
				info.setVersion("1");
				info.addAttribute("MessageVersion", "1");
				// The check uses the trading-network sender and receiver IDs already in the info,
				// the BATCH type and the "Group CtrlNum Status" attribute name.
				TradacomsTransmissionTemplate.validateControlNumber(_validateControlNumber, info, _dupAction, _outOfSequenceAction, info.getTNSenderID(), info.getTNReceiverID(), "BATCH", "Group CtrlNum Status");
			}
		} 
		
		// EOB is left out because the branch above already parsed it with validation; every other
		// record with a usage is parsed again only to collect errors.
		if (usage != null && _parentValidate && !"EOB".equals(recordName)) {
			parseStatus.setValidation(_parentValidate);
			super.parseRecord(usage, recordName, rec, info, parseStatus, _errorTracker);
			parseStatus.setValidation(false);
		}
	}

	public void setDocumentStartInfo(String recordName,
			ParsedElement rec,
			DocumentInfo info,
			ParseStatus parseStatus,
			NodeUsage usage) throws StorageException {
		
		if (recordName != null && recordName.equals("BAT")) {
			// Parsed through the overload with a throwaway ErrorTracker, so only the data is used
			// here.
			IData data = super.parseRecord(usage, recordName, rec, info, parseStatus);
			/*
			 * Save the batch info in the pipeline.
			 */
			info.setPipelineInfo("group", data);
			// The raw BAT text is kept so that addChildDocument can put it in front of each child.
			info.setFirstRecord(rec.getRawData());
			extractBatchStartInfo(data, info);
		}
	}

	public void addChildDocument(DocumentInfo childInfo, Template childTemplate) {
		// Adds the child's own count to this batch's running count, which close compares with the
		// EOB value.
		_thisInfo.addChildCountForValidation(childInfo.getChildCountForValidation());
		if (_thisInfo.getFirstRecord() != null) {
			childInfo.setPrependContents(_thisInfo.getFirstRecord());
		}
		// The external first record goes ahead of the batch record, e.g. first record R and BAT
		// text B give prepend contents R followed by B.
		if (_firstRecord != null){
			childInfo.setPrependContents(_firstRecord + childInfo.getPrependContents());
		}
		
		/*
		 * Copy the outer attributes to the child.
		 */
		childInfo.addAttribute("ApplicationReference", _thisInfo.getAttribute("ApplicationReference"));
		childInfo.addAttribute("PriorityCode", _thisInfo.getAttribute("PriorityCode"));
        childInfo.addAttribute("Group CtrlNum Status", _thisInfo.getAttribute("Group CtrlNum Status"));
        childInfo.addAttribute("Envelope CtrlNum Status", _thisInfo.getAttribute("Envelope CtrlNum Status"));
		// The trailer text uses the child's count, e.g. 3 gives EOB=3'END=1'.
		childInfo.setAppendContents("EOB=" + childInfo.getChildCount() + "'END=1'");
	}

	/* (non-Javadoc)
	 * @see com.wm.edi.standard.framework.util.BasicTemplate#setChildDocumentInfo(com.wm.edi.standard.framework.DocumentInfo, com.wm.edi.standard.framework.DocumentInfo)
	 */
	public void setChildDocumentInfo(DocumentInfo parentInfo, DocumentInfo childInfo) {
		// The relationship label is set only when the newer labels are in use; otherwise the child
		// keeps whatever label it has.
		if (EDIDocTypeCommon.useNewRelationshipLabel() ){
			childInfo.setRelatedDocName("Batch - File");
		} 
	}
    public DocumentInfo createDocumentInfo() {
		// Stored so that addChildDocument can read this batch's first record and attributes.
		_thisInfo = new DocumentInfo();
		return _thisInfo;
    }

	private void extractBatchStartInfo(IData data, DocumentInfo info) {
		if (data != null) {
			IDataCursor cur = data.getCursor();
			String bat01 = (String)IDataUtil.get(cur, "BAT01");
			info.addAttribute("BatchRecipientsReference", bat01);
			// BAT01 is both the recipients-reference attribute and the batch control number.
			info.setControlNumber(bat01);
			cur.destroy();
		}
	}

	/**
	 * Adds missing segment, message count and validation errors to the
	 * batch info and decides whether a bizdoc is created.
	 */
	public void close(DocumentInfo info) {
		super.close(info);
		
		// Splitting follows the flag set through setSplit.
		info.setSplitDocument(_split);
        
        // Outside reprocessing a bizdoc is always created; when reprocessing, only the STX level
        // creates one.
        if (isReprocessing()) {
        	if (getReprocessingLevel().equals("STX")) {
            	info.setCreateBizDoc(true);
            } else if (getReprocessingLevel().equals("BATCH") && updateControlNumber()) {
            	info.setCreateBizDoc(false);
                TradacomsTransmissionTemplate.updateControlNumber(info, "BATCH");
            } else {
            	info.setCreateBizDoc(false);
            }
        } else {
            info.setCreateBizDoc(true);   
        }
           
        if (_parentValidate) {
	        // Only when the parent validates: the summed child counts must equal the reported
	        // count, else an error lists both numbers.
	        if (info.getChildCountForValidation() != info.getReportedChildCount()) {
	        	info.addStructuralError(com.wm.edi.base.standard.tradacoms.Resources.getMessage(com.wm.edi.base.standard.tradacoms.Resources.INVALID_MESSAGE_COUNT_LONG, 
	        			String.valueOf(info.getReportedChildCount()),
	        			String.valueOf(info.getChildCountForValidation())));
	        }
        }
        /*
         * Add the errors we caught back in validation, if any.
         */
        String errors = TradacomsMHDTemplate.getErrorString(_errorTracker);
        // Null means the tracker holds no errors, and nothing is added.
        if (errors != null) {
        	info.addStructuralError(com.wm.edi.base.standard.tradacoms.Resources.getMessage(com.wm.edi.base.standard.tradacoms.Resources.VALIDATION_ERROR_2_LONG, errors));
        }
	}
	
	public void setFirstRecord(String firstRecord) {
		_firstRecord = firstRecord;
	}

	/* (non-Javadoc)
	 * @see com.wm.edi.standard.framework.util.BasicTemplate#getInfoFromParent(com.wm.edi.standard.framework.DocumentInfo, com.wm.edi.standard.framework.DocumentInfo)
	 */
	public void getInfoFromParent(DocumentInfo thisInfo, DocumentInfo parentInfo) {
		thisInfo.addAttribute("ApplicationReference", parentInfo.getAttribute("ApplicationReference"));
		thisInfo.addAttribute("PriorityCode", parentInfo.getAttribute("PriorityCode"));
		
	}

	/* (non-Javadoc)
	 * @see com.wm.edi.standard.framework.util.BasicTemplate#getDocType()
	 */
	public String getDocType() {
		return "groupDocuments";
	}
	
    public void setValidate(boolean validate) {
        // When reprocessing at any level but STX, validation is forced off, whatever is asked for.
        if (isReprocessing() && !getReprocessingLevel().equals("STX")) {
            super.setValidate(false);
        } else {
            super.setValidate(validate);
        }
        
    }
    
    public void setValidateControlNumber(boolean validate) {
        // Same rule as setValidate: control-number checks run during reprocessing only at the STX
        // level.
        if (isReprocessing() && !getReprocessingLevel().equals("STX")) {
            super.setValidateControlNumber(false);
        } else {
            super.setValidateControlNumber(validate);
        }   
    }
}
