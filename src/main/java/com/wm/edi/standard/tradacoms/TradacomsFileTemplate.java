/*
 * Tracks the order of messages inside one TRADACOMS file and decides how each one is stored. The
 * constructor looks up the expected detail, VAT and trailer message names for the file's type and
 * version. getBuildResults then classifies each incoming MHD record against that structure and
 * records the content part name, storage mode and placement for the next child; getChildTemplate
 * hands this state to a new TradacomsMHDTemplate. createDocumentInfo must run before
 * getChildTemplate and addChildDocument, which use the stored file DocumentInfo when alternate
 * storage is on. close turns the received flags into structural errors and attributes, validates
 * or updates the control number, and sets the storage options.
 */
package com.wm.edi.standard.tradacoms;

import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.Part;
import com.wm.edi.standard.framework.ProcessControl;
import com.wm.edi.standard.framework.Template;
import com.wm.edi.standard.framework.util.BasicTemplate;
import com.wm.edi.standard.framework.util.BuildResult;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.OrderedNodeContainer;
import com.wm.ff.parse.ParseStatus;
import com.wm.ff.parse.ParsedElement;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class TradacomsFileTemplate extends BasicTemplate {
   // Container for file messages
   protected OrderedNodeContainer _container;
   protected boolean _undefDataAllowed;
   /**
    * True once the trailer has been seen or the file type is unknown; it is passed to each child
    * MHD template, which then also ends this file when its own message ends.
    */
   protected boolean _isDoubleStop;
   protected FileMessageStructure _typeInfo;
   protected MHDTypeVersion _verInfo;
   protected boolean _receivedBody;
   protected boolean _receivedVAT;
   protected boolean _receivedTrailer;
   /**
    * Structural error messages from the latest getBuildResults call; close copies them into the
    * DocumentInfo and empties the list.
    */
   protected List _errors;
   /**
    * Type and version from the latest MHD record, or null after a non-MHD record; given to the
    * next child template.
    */
   protected MHDTypeVersion _lastVerInfo;
   protected String _controlNumber;
   /**
    * Content part name for the next child message, chosen in getBuildResults from the message's
    * role; it starts as the header name.
    */
   protected String _nextContentPartName;
   /**
    * Counts detail messages; each one is numbered from 0 in its part name, and the total is
    * reported when alternate storage is off.
    */
   protected long _detailCount;
   protected long _errorCount;
   private boolean _parentValidate;
   private MHDCounter _mhdCounter;
   private DocumentInfo _thisInfo;
   private boolean _useAlternateStorage;
   /**
    * True when the next child message should become its own business document under alternate
    * storage, false when it is kept as a part of this file's document.
    */
   private boolean _bizDocForNextMHD;
   /**
    * Chooses whether the next part goes at the front (the initial header setting) or at the end
    * (VAT and trailer) of this file's document.
    */
   private boolean _prepend;
   /**
    * Counts the children passed to addChildDocument; close hands the total to the DocumentInfo for
    * count validation.
    */
   private long _childCount;
   private Part _thisPart;
   
   static final int TYPE_HEADER = 0;
   static final int TYPE_DETAIL = 1;
   static final int TYPE_VAT = 2;
   static final int TYPE_TRAILER = 3;
   static final int TYPE_ERROR = 4;
	
   public TradacomsFileTemplate(MHDTypeVersion verInfo, String id, OrderedNodeContainer children,
                                boolean undefDataAllowed, MHDCounter mhdCounter) {
	  _verInfo = verInfo;
	  _lastVerInfo = _verInfo;
	  _typeInfo = TradacomsConfig.getTradacomsConfig().getMHDTypes(verInfo);
	  _container = children;
	  _undefDataAllowed = undefDataAllowed;
	  _errors = new ArrayList();
	  // An unknown type or version leaves no structure to check against, so each later MHD is
	  // classified as an error that becomes its own biz doc, and child templates get the
	  // double-stop flag.
	  if (_typeInfo == null) {
     _isDoubleStop = true;
     addErrorMessage("Unknown file type: " + verInfo.getType() + " version " + verInfo.getVersion());
     _bizDocForNextMHD = true;
	  }
	  _prepend = true;
	  _nextContentPartName = MessageUtils.getHeaderContentPartName();
	  _mhdCounter = mhdCounter;
   }
	
   /**
    * Builds the template for the next MHD message from the state left by the latest
    * getBuildResults call, or by the constructor's initial header settings. With alternate
    * storage, and a message that stays inside this file, it also registers a Part under the next
    * content part name so addChildDocument can fill it.
    */
   public Template getChildTemplate() {
	  Writer contents = null;
	  TradacomsMHDTemplate retval = new TradacomsMHDTemplate(_container, _undefDataAllowed, this._isDoubleStop, this,
                                                            this._lastVerInfo, this._nextContentPartName, _mhdCounter,
                                                            contents, this._typeInfo);
	  retval.setParentValidate(_parentValidate);
	  if (_useAlternateStorage && !_bizDocForNextMHD) {
		 _thisPart = new Part(this._nextContentPartName);
       if (_prepend) {
         _thisInfo.addPrependPart(_thisPart);
       } else {
         _thisInfo.addAppendPart(_thisPart);
       }
	  } else {
		 // Clearing the part stops addChildDocument from saving a child into an earlier message's
		 // part when that child becomes its own biz doc or when alternate storage is off.
		 _thisPart = null;
	  }
	  return retval;
   }
	
   /**
    * Classifies one record. Only an MHD is accepted, and its type is matched in order: with VAT,
    * detail messages may repeat until the VAT message, after which only the trailer is allowed;
    * without VAT, details are followed by the trailer, and anything after the trailer is reported
    * as expecting MTR. Accepted messages return ONE_START; rejected ones return ONE_ERROR and add
    * an error message.
    */
   public BuildResult[] getBuildResults(String id, ParsedElement record) {
	  // Only errors raised by this call are kept for close.
	  this._errors.clear();
	  int type = TYPE_ERROR;
	  BuildResult[] retval;
	  if ("MHD".equals(id)) {
		 MHDTypeVersion info = new MHDTypeVersion(record);
		 this._lastVerInfo = info;
       // With no known structure, every MHD is started but handled as an error, and no error
       // message is added.
       if (_typeInfo == null) {
         retval = BuildResult.ONE_START;
         type = TYPE_ERROR;
         _isDoubleStop = true;
		 } else {
         if (_typeInfo.hasVAT()) {
			  // After the VAT message only the trailer is valid; the trailer also sets the
			  // double-stop flag, so its message closes the file.
			  if (_receivedVAT) {
				 if (info.getType().equals(_typeInfo.getTrailerName())) {
					_receivedTrailer = true;
               retval = BuildResult.ONE_START;
               _isDoubleStop = true;
               type = TYPE_TRAILER;
				 } else {
					retval = BuildResult.ONE_ERROR; 
					addErrorMessage("Received messsage: " + info.getType() + " expecting: " + 
                               _typeInfo.getTrailerName());
               type = TYPE_ERROR;
				 }
			  } else if (info.getType().equals(_typeInfo.getVATName())) {
               type = TYPE_VAT;
					_receivedVAT = true;
					retval = BuildResult.ONE_START;					
			  } else if (info.getType().equals(_typeInfo.getDetailName())) {
               type = TYPE_DETAIL;
					_receivedBody = true;
					retval = BuildResult.ONE_START;
				} else {
               type = TYPE_ERROR;
					retval = BuildResult.ONE_ERROR; 
					addErrorMessage("Received unexpected messsage: " + info.getType() +
                               " expecting: " + _typeInfo.getDetailName() + " or " +
                               _typeInfo.getVATName());
				}
         } else {
			  if (info.getType().equals(_typeInfo.getDetailName())) {
				   _receivedBody = true;
               type = TYPE_DETAIL;
               retval = BuildResult.ONE_START;
            } else if (info.getType().equals(_typeInfo.getTrailerName())) {
				  type = TYPE_TRAILER;
				  _receivedTrailer = true;
				  retval = BuildResult.ONE_START;
				  _isDoubleStop = true;
			 } else {
            type = TYPE_ERROR;
				  retval = BuildResult.ONE_ERROR; 
            if (!_receivedTrailer) {
               addErrorMessage("Received unexpected messsage: " + info.getType() + " expecting: " + 
                               _typeInfo.getDetailName() + " or " + _typeInfo.getTrailerName());
				  } else {
               addErrorMessage("Received unexpected messsage: " + info.getType() + 
                               " Expected MTR ");
				  }
			 }
		 }
		 }
	  } else {
		 // A non-MHD record at this level is an error, and the next child gets no version info.
		 this._lastVerInfo = null;
		 retval = BuildResult.ONE_ERROR;
       type = TYPE_ERROR;
		 addErrorMessage("Unknown File Type: " + _verInfo.getType() + " ver " + _verInfo.getVersion());
	  }
	  // Sets up the next child from the classification. A detail message, for example the third
	  // one, gets detail part number 2 and becomes its own biz doc. VAT and trailer messages are
	  // appended to this file's document. Errors are numbered the same way as details and also
	  // become their own biz docs.
	  switch (type)  {
      case TYPE_HEADER:
         this._nextContentPartName = MessageUtils.getHeaderContentPartName();
		 _bizDocForNextMHD = false;
		 _prepend = true;
		 break;
        case TYPE_DETAIL:
		 _bizDocForNextMHD = true;
		 this._nextContentPartName = MessageUtils.getDetailContentPartName(this._detailCount);
		 this._detailCount++;
		 break;
      case TYPE_VAT:
		 _bizDocForNextMHD = false;
		 _prepend = false;
		 this._nextContentPartName = MessageUtils.getVatContentPartName();
		 break;
      case TYPE_TRAILER:
		 _bizDocForNextMHD = false;
		 _prepend = false;
		 this._nextContentPartName = MessageUtils.getTrailerContentPartName();
		 break;
      case TYPE_ERROR:
		 _prepend = true;
		 _bizDocForNextMHD = true;
		 this._nextContentPartName = MessageUtils.getErrorContentPartName(this._errorCount);
		 this._errorCount++;
		 break;
	  }
	  return retval;
   }
	
   /**
    * Keeps the file's DocumentInfo, typed with the constructor's type and version, for
    * getChildTemplate and addChildDocument.
    */
   public DocumentInfo createDocumentInfo() {
	  DocumentInfo retval = new DocumentInfo();
	  retval.setDocumentType(this._verInfo.getType());
	  retval.setVersion(this._verInfo.getVersion());
	  _thisInfo = retval;
	  return retval;
   }
   
   public boolean startsEnvelope(String id) {
	  return false;
   }
   
   public boolean endsEnvelope(String id) {
	  return false;
   }
   
   public String toString() {
	  return super.toString() + (_typeInfo == null ? "null" :
      _typeInfo.getHeaderName() + " " + _typeInfo.getDetailName() + " " + 
      _typeInfo.getVATName() + " " + _typeInfo.getTrailerName());
   }
   
   /**
    * Reports the VAT flag and copies pending errors. It then adds an error for each of the body,
    * VAT (when the structure has one) and trailer messages that never arrived.
    */
   public void close(DocumentInfo info) {
	  if (this._receivedVAT) {
       info.addAttribute("Has VAT Message", "yes");
	  } else {
       info.addAttribute("Has VAT Message", "no");			
	  }
	  info.addStructuralErrors(_errors);
	  if (this._controlNumber != null) {
		 info.setControlNumber(this._controlNumber);
	  }
	  if (_typeInfo != null) {
		 if (!this._receivedBody) {
			info.addStructuralError("Did not receive expected body message: " + _typeInfo.getDetailName());
		 }
		 if (_typeInfo.hasVAT()) {
			if (!this._receivedVAT) {
         info.addStructuralError("Did not receive expected VAT message: " + _typeInfo.getVATName());
			}
		 }
		 if (!this._receivedTrailer) {
			info.addStructuralError("Did not receive expected trailer message: " + _typeInfo.getTrailerName());
		 }
	  }
	  // Without a structure the control number isn't checked. When reprocessing at a level other
	  // than STX or BATCH, the number is only updated, and only if updateControlNumber allows it.
	  // Otherwise it is validated for duplicates and sequence, and a rejected document falls back
	  // to normal storage.
	  if (_typeInfo == null) {
		 info.addAttribute("Transaction CtrlNum Status", "Not Validated");
	  } else {
       if (isReprocessing() && !getReprocessingLevel().equals("STX") && !getReprocessingLevel().equals("BATCH")) {
			 if (updateControlNumber()) {
             TradacomsTransmissionTemplate.updateControlNumber(info, info.getDocType());
          }
		 } else {
             TradacomsTransmissionTemplate.validateControlNumber(_validateControlNumber, info, _dupAction, 
                                                                       _outOfSequenceAction, info.getTNSenderID(),
                                                                       info.getTNReceiverID(), info.getDocType(),
                                                                       "Transaction CtrlNum Status");
            if (info.isDocRejected()) _useAlternateStorage = false;
		 }
	  }
	  _errors.clear();
	  // Alternate storage reports a detail count of 1 and creates no file biz doc, since detail
	  // messages become their own docs. Otherwise the file is one biz doc whose children are
	  // content parts, and the real detail count is reported.
	  if (_useAlternateStorage) {
       info.addAttribute("Detail Message Count", "1");
       info.setSplitDocument(false);
		 info.setCreateBizDoc(false);
		 info.setStoreChildrenAsContentPart(false);
		 info.useAlternateStorage();
	  } else {
       info.addAttribute("Detail Message Count", String.valueOf(this._detailCount));
		 info.setSplitDocument(false);
		 info.setCreateBizDoc(true);
		 info.setStoreChildrenAsContentPart(true);
	  }
	  info.setChildCountForValidation(_childCount);
   }

   protected void addErrorMessage(Object message) {
	  this._errors.add(message);
   }
	
   public void setDocumentInfo(String id, ParsedElement record, DocumentInfo info, ParseStatus status, NodeUsage usage) {
	  
   }
	
   public void setControlNumber(String flgn) {
	  this._controlNumber = flgn;
   }
   
   
   
   // With alternate storage, detail and error messages become their own biz docs;
   // the other messages are saved as parts of this file's document
   public void addChildDocument(DocumentInfo childInfo, Template childTemplate){
	  // Copies this file's type, version, ApplicationReference and PriorityCode onto the child's
	  // biz doc; this needs createDocumentInfo to have run first.
	  if (_useAlternateStorage && _bizDocForNextMHD) {
		 childInfo.setCreateBizDoc(true);
		 childInfo.setDocumentType(this._verInfo.getType());
		 childInfo.setVersion(this._verInfo.getVersion());
		 childInfo.addAttribute("ApplicationReference", this._thisInfo.getAttribute("ApplicationReference"));
		 childInfo.addAttribute("PriorityCode", _thisInfo.getAttribute("PriorityCode"));
	  }
	  // Non-null only for a message kept inside this file's document, as set by getChildTemplate.
	  if (_thisPart != null) {
		 _thisPart.saveContents(childInfo);
	  }
	  _childCount++;
   }
   
   public void setChildDocumentInfo(DocumentInfo parentInfo, DocumentInfo childInfo) {
	  childInfo.setRelatedDocName(parentInfo.getRelatedDocName());
   }
	
   public void setParentValidate(boolean validate) {
	  this._parentValidate = validate;
   }
	
   /**
    * Alternate storage is on only when the altStorage setting equals "true", ignoring case; any
    * other value, or no value, turns it off.
    */
   public void getCustomSettings(ProcessControl control) {
	  String tmp = control.getCustomSetting("altStorage");
	  if ("true".equalsIgnoreCase(tmp)) {
		 _useAlternateStorage = true;
	  } else {
		 _useAlternateStorage = false;
	  }
   }   
	
   public String getDocType() {
      return "transactionDocuments";
   }
	
   public void setValidate(boolean validate) {
      // Validation is forced off when reprocessing at a level other than STX or BATCH, which is
      // the same case in which close updates the control number instead of validating it.
      if (isReprocessing() && !getReprocessingLevel().equals("STX") && !getReprocessingLevel().equals("BATCH")) {
			 super.setValidate(false);
		 } else {
			 super.setValidate(validate);
		 }
   }
	
	public void setValidateControlNumber(boolean validate) {
      // Applies the same reprocessing rule as setValidate, here to control number checks.
      if (isReprocessing() && !getReprocessingLevel().equals("STX") && !getReprocessingLevel().equals("BATCH")) {
			 super.setValidateControlNumber(false);
		 } else {
			 super.setValidateControlNumber(validate);
		 }
   }
}
