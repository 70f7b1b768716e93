package com.wm.edi.standard.framework;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.data.IData;
import com.wm.ff.parse.ErrorTracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What is known of one document (envelope, group, message ...) found in EDI data:
 * its place in the data source (start and end character positions, end exclusive),
 * the text to put before and after it when it is taken out on its own, who sent it
 * to whom, its control numbers and counts, its errors and attributes, and how it is
 * to be stored (as its own business document, split into its children, or with its
 * children as content parts).
 */
public class DocumentInfo implements Serializable {
  /**
   * Serializable: the structural errors, parts and pipeline info held here must be serializable
   * too for this info to be written.
   */
  private String _key;
  private boolean _closed;
  private long _startPosition;
  /**
   * End is exclusive: a document from 100 to 250 spans 150 characters.
   */
  private long _endPosition;
  /**
   * Starts at 0 and only goes up; kept apart from the count used for validation.
   */
  private long _childCount;
  private String _standardName;
  private String _prependContents;
  private String _appendContents;
  private String _firstRecord;
  /**
   * The part lists are handed out as they are, so changes made through getPrependParts or
   * getAppendParts change this info.
   */
  private List _prependParts = new ArrayList();
  private List _appendParts = new ArrayList();
  /**
   * Default name; Part.saveContents replaces it with the part's own.
   */
  private String _contentPartName = "EDIdata";

  private String _docType;
  private String _version;
  private String _controlNumber;
  private String _secondControlNumber;
  private String _secondReceiverRef;
  private String _senderID;
  private String _senderQualifier;
  private String _receiverID;
  private String _receiverQualifier;
  private String _tnSenderID;
  private String _tnReceiverID;
  private String _docDate;
  private String _docTime;
  private String _relatedDocName;

  /**
   * Counted while parsing and compared with _reportedChildCount, the count the trailer gives.
   */
  private long _childCountForValidation;
  private long _reportedChildCount;

  private boolean _createBizDoc;
  private boolean _splitDocument;
  private boolean _storeChildrenAsContentPart;
  private boolean _alternateStorageMethod1;
  /**
   * 0 means not rejected; any other value rejects, and setting 0 again clears the rejection.
   */
  private int _docRejectedReason;

  private List _structuralErrors = new ArrayList();
  private boolean _hasChildStructuralError;
  private List _activityLog = new ArrayList();
  private Map _attributes = new LinkedHashMap();

  private String _pipelineInfoName;
  private IData _pipelineInfo;
  private ErrorTracker _parseErrorTracker = new ErrorTracker();

  public String getKey() {
    return _key;
  }

  public void setKey(String key) {
    _key = key;
  }

  public boolean isClosed() {
    return _closed;
  }

  public void setClosed(boolean closed) {
    _closed = closed;
  }

  public long getStartPosition() {
    return _startPosition;
  }

  public void setStartPosition(long position) {
    _startPosition = position;
  }

  public long getEndPosition() {
    return _endPosition;
  }

  public void setEndPosition(long position) {
    _endPosition = position;
  }

  /**
   * Returns the number of child documents stored.
   */
  public long getChildCount() {
    return _childCount;
  }

  public void incrementChildCount() {
    // Only counts up, from 0.
    _childCount++;
  }

  public String getStandardName() {
    return _standardName;
  }

  public void setStandardName(String standardName) {
    _standardName = standardName;
  }

  public String getPrependContents() {
    return _prependContents;
  }

  public void setPrependContents(String contents) {
    _prependContents = contents;
  }

  public String getAppendContents() {
    return _appendContents;
  }

  public void setAppendContents(String contents) {
    _appendContents = contents;
  }

  public String getFirstRecord() {
    return _firstRecord;
  }

  public void setFirstRecord(String record) {
    _firstRecord = record;
  }

  public List getPrependParts() {
    return _prependParts;
  }

  public void addPrependPart(Part part) {
    _prependParts.add(part);
  }

  public List getAppendParts() {
    return _appendParts;
  }

  public void addAppendPart(Part part) {
    _appendParts.add(part);
  }

  /**
   * Returns the name of the content part holding this document ("EDIdata" unless set).
   */
  public String getContentPartName() {
    return _contentPartName;
  }

  public void setContentPartName(String name) {
    _contentPartName = name;
  }

  public String getDocType() {
    return _docType;
  }

  public void setDocumentType(String docType) {
    _docType = docType;
  }

  public String getVersion() {
    return _version;
  }

  public void setVersion(String version) {
    _version = version;
  }

  public String getControlNumber() {
    return _controlNumber;
  }

  public void setControlNumber(String controlNumber) {
    _controlNumber = controlNumber;
  }

  public String getSecondControlNumber() {
    return _secondControlNumber;
  }

  public void setSecondControlNumber(String controlNumber) {
    _secondControlNumber = controlNumber;
  }

  public String getSecondReceiverRef() {
    return _secondReceiverRef;
  }

  public void setSecondReceiverRef(String ref) {
    _secondReceiverRef = ref;
  }

  public String getSenderID() {
    return _senderID;
  }

  public void setSenderID(String id) {
    _senderID = id;
  }

  public String getSenderQualifier() {
    return _senderQualifier;
  }

  public void setSenderQualifier(String qualifier) {
    _senderQualifier = qualifier;
  }

  public String getReceiverID() {
    return _receiverID;
  }

  public void setReceiverID(String id) {
    _receiverID = id;
  }

  public String getReceiverQualifier() {
    return _receiverQualifier;
  }

  public void setReceiverQualifier(String qualifier) {
    _receiverQualifier = qualifier;
  }

  /**
   * Returns the TN internal id of the sender.
   */
  public String getTNSenderID() {
    return _tnSenderID;
  }

  public void setTNSender(String id) {
    _tnSenderID = id;
  }

  /**
   * Returns the TN internal id of the receiver.
   */
  public String getTNReceiverID() {
    return _tnReceiverID;
  }

  public void setTNReceiver(String id) {
    _tnReceiverID = id;
  }

  public void setDocDate(String date) {
    _docDate = date;
  }

  public void setDocTime(String time) {
    _docTime = time;
  }

  /**
   * Returns the label of the relationship to the parent document.
   */
  public String getRelatedDocName() {
    return _relatedDocName;
  }

  public void setRelatedDocName(String name) {
    _relatedDocName = name;
  }

  /**
   * Returns the count (of children or records) found, to check against the reported one.
   */
  public long getChildCountForValidation() {
    return _childCountForValidation;
  }

  public void setChildCountForValidation(long count) {
    _childCountForValidation = count;
  }

  public void addChildCountForValidation(long count) {
    _childCountForValidation += count;
  }

  public void incrementChildCountForValidation() {
    _childCountForValidation++;
  }

  /**
   * Returns the count the document's trailer reports.
   */
  public long getReportedChildCount() {
    return _reportedChildCount;
  }

  public void setReportedChildCount(long count) {
    _reportedChildCount = count;
  }

  public boolean shouldCreateBizDoc() {
    return _createBizDoc;
  }

  public void setCreateBizDoc(boolean create) {
    _createBizDoc = create;
  }

  public boolean shouldSplitDocument() {
    return _splitDocument;
  }

  public void setSplitDocument(boolean split) {
    _splitDocument = split;
  }

  public boolean isStoreChildrenAsContentPart() {
    return _storeChildrenAsContentPart;
  }

  public void setStoreChildrenAsContentPart(boolean store) {
    _storeChildrenAsContentPart = store;
  }

  /**
   * Whether each detail child becomes a business document holding the other children as parts.
   */
  public boolean usesAlternateStorage() {
    return _alternateStorageMethod1;
  }

  public void useAlternateStorage() {
    // One-way: nothing turns it off again.
    _alternateStorageMethod1 = true;
  }

  public boolean isDocRejected() {
    return _docRejectedReason != 0;
  }

  /**
   * Rejects the document: 120 duplicate, 210 out of sequence control number.
   */
  public void setDocRejected(int status) {
    _docRejectedReason = status;
  }

  public int getDocRejectedReason() {
    return _docRejectedReason;
  }

  public void addStructuralError(Object error) {
    _structuralErrors.add(error);
  }

  public void addStructuralErrors(List errors) {
    // A null list adds nothing.
    if (errors != null)
      _structuralErrors.addAll(errors);
  }

  public List getStructuralErrors() {
    return _structuralErrors;
  }

  public int getErrorCount() {
    // Counts structural errors only, not activity log entries.
    return _structuralErrors.size();
  }

  public boolean hasChildStructuralError() {
    return _hasChildStructuralError;
  }

  /**
   * Once set, it stays set.
   */
  public void setHasChildStructuralError() {
    _hasChildStructuralError = true;
  }

  /**
   * Adds an activity log entry: level 0 error, 1 warning, 2 information.
   */
  public void addActivityLogEntries(int level, String brief, String full) {
    // Stored as {Integer level, brief, full}; putActivityLogEntries casts them back in that order.
    _activityLog.add(new Object[] {Integer.valueOf(level), brief, full});
  }

  /**
   * Puts the activity log entries and the structural errors on the business document.
   */
  public void putActivityLogEntries(BizDocEnvelope env) {
    // Log entries go first. Then each structural error follows as a level 0 entry, with its text
    // as both brief and full message. Nothing is cleared, so a second call adds everything again.
    for (Iterator it = _activityLog.iterator(); it.hasNext();) {
      Object[] entry = (Object[])it.next();
      env.getErrorSet().addError(new ActivityLogEntry(((Integer)entry[0]).intValue(), "EDI for TN", (String)entry[1], (String)entry[2]));
    }
    for (Iterator it = _structuralErrors.iterator(); it.hasNext();) {
      // String.valueOf, as an error may be any object; null becomes "null".
      String error = String.valueOf(it.next());
      env.getErrorSet().addError(new ActivityLogEntry(0, "EDI for TN", error, error));
    }
  }

  public void addAttribute(String name, String value) {
    // A repeated name replaces the value but keeps its first place in the order.
    _attributes.put(name, value);
  }

  public String getAttribute(String name) {
    // Null if the attribute was never added.
    return (String)_attributes.get(name);
  }

  public Iterator getAttributeKeys() {
    // A live view: adding an attribute while iterating makes the iterator throw
    // ConcurrentModificationException.
    return _attributes.keySet().iterator();
  }

  /**
   * Keeps parsed envelope records to put into the pipeline under the name.
   */
  public void setPipelineInfo(String name, IData data) {
    _pipelineInfoName = name;
    _pipelineInfo = data;
  }

  public String getPipelineInfoName() {
    return _pipelineInfoName;
  }

  public IData getPipelineInfo() {
    return _pipelineInfo;
  }

  public ErrorTracker getParseErrorTracker() {
    return _parseErrorTracker;
  }
}
