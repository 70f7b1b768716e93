/*
 * Handles one RSGRSG message. It counts records, takes the MHD control number, passes MTR end info
 * on, and copies the RSG fields into the parent document as the second control number and receiver
 * reference. With parent validation, close checks the segment count and the control number.
 */
package com.wm.edi.standard.tradacoms;

import com.wm.data.IData;
import com.wm.edi.base.standard.tradacoms.Resources;
import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.Template;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.OrderedNodeContainer;
import com.wm.ff.parse.ParseStatus;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.StorageException;

public class TradacomsRSGRSGTemplate extends BaseTradacomsTemplate {
   protected DocumentInfo _parent;
   MHDCounter _mhdCounter;
   private boolean _parentValidate;
	
   public TradacomsRSGRSGTemplate(OrderedNodeContainer root, boolean undefDataAllowed, DocumentInfo parent,
                                  MHDCounter mhdCounter) {
	  super(root, undefDataAllowed, false);
       _parent = parent;
	  _mhdCounter = mhdCounter;
   }
	
   /**
    * This message has no nested templates, so it returns null.
    */
   public Template createChildTemplate(String id, OrderedNodeContainer children, boolean undefDataAllowed) {
	  return null;
   }
   
   public DocumentInfo createDocumentInfo() {
	  DocumentInfo retval = new DocumentInfo();
	  retval.setDocumentType("RSGRSG");
	  return retval;
   }

   public void setDocumentStartInfo(String id, ParsedElement record, DocumentInfo info, ParseStatus status, NodeUsage usage) throws StorageException {
	// Field 1 of an MHD with more than two fields becomes the control number.
	if ("MHD".equals(id)) {
			if (record.getChildCount() > 2) {
				info.setControlNumber(record.getFieldString(1, false));
			}
		}
	}
	
   public void setDocumentInfo(String id, ParsedElement record, DocumentInfo info, ParseStatus status, NodeUsage usage) throws StorageException {
	  // Every record counts toward the segment check in close.
	  info.incrementChildCountForValidation();
	  if ("MTR".equals(id)) {
		// Need to parse the info so we can bust out the end information
		IData data = this.parseRecord(usage, id, record, info, status);
		if (data != null) {
			TradacomsTransmissionTemplate.extractEndInfo(data, info, "MTR01");
		}
	} else if ("RSG".equals(id)){
		// Only an RSG with exactly three fields is used; its fields 1 and 2 go to the parent
		// DocumentInfo.
		if (record.getChildCount() == 3) {
			String rsga = record.getFieldString(1, false);
			String rsgb = record.getFieldString(2, false);
			_parent.setSecondControlNumber(rsga);
			_parent.setSecondReceiverRef(rsgb);
		}
	}
   }
   
   public void addChildDocument(DocumentInfo childInfo, Template childTemplate) {
	  
   }
	
   public void setParentValidate(boolean validate) {
      this._parentValidate = validate;
   }
	
   public void close(DocumentInfo info) {
	  super.close(info);
	  if (this._parentValidate) {
		if (info.getChildCountForValidation() != info.getReportedChildCount()) {
			String value = Resources.getMessage(Resources.INVALID_SEGMENT_COUNT_LONG,
					String.valueOf(info.getReportedChildCount()),
					String.valueOf(info.getChildCountForValidation()));
			info.addStructuralError(value);
	     }
		this._mhdCounter.validate(info.getControlNumber(), info);
	  }
   }
}
