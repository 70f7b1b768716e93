/*
 * Drives a TRADACOMS transmission envelope from its STX record to its END record during parsing.
 * getBuildResults reads each header and decides whether a file (MHD), an RSGRSG message or a batch
 * follows, and createChildTemplate builds the matching child. addChildDocument then counts each
 * child and wraps it with the STX raw record before it and an END record after it. Start and end
 * records fill the envelope's DocumentInfo, and control numbers are checked and stored through
 * CntrlNumDBOps. close runs the final structural checks and decides on splitting and bizdoc
 * creation.
 */
package com.wm.edi.standard.tradacoms;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.edi.base.standard.framework.util.NSUtil;
import com.wm.edi.base.standard.tradacoms.Resources;
import com.wm.edi.base.standard.tradacoms.TransmissionInfo;
import com.wm.edi.base.standard.tradacoms.TransmissionUtils;
import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.ProcessControl;
import com.wm.edi.standard.framework.Template;
import com.wm.edi.standard.framework.util.BuildResult;
import com.wm.ff.parse.ErrorTracker;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.OrderedNodeContainer;
import com.wm.ff.parse.ParseStatus;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.StorageException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import wm.b2b.editn.EDIDocTypeCommon;
import wm.b2b.editn.db.CntrlNumDBOps;
import wm.b2b.editn.db.DuplicateControlNumberException;
import wm.b2b.editn.db.InvalidControlNumberException;
import wm.b2b.editn.db.OutOfSequenceControlNumberException;

/**
* The Transmission parent template of the TRADACOMS Standard.
*/

public class TradacomsTransmissionTemplate extends BaseTradacomsTemplate {
    /**
     * True while the current header is an MHD whose type is not RSGRSG. It is set in
     * getBuildResults and read by the later child calls for the same header.
     */
    protected boolean _startFile;
    /**
     * Type and version of the last MHD record; each file child template receives it.
     */
    protected MHDTypeVersion _verInfo;
    /**
     * Set when the last MHD had type RSGRSG, and cleared again in addChildDocument once that child
     * is added.
     */
    protected boolean _isRSGRSG;
    /**
     * The envelope's own DocumentInfo, set in createDocumentInfo; it must exist before children
     * are created or added, since they read its first record and add to its counts.
     */
    protected DocumentInfo _thisInfo;
    /**
     * The template from the latest createChildTemplate call; addChildDocument accepts only a child
     * built by it.
     */
    protected Template _lastChildTemplate;
    /**
     * Set once a file child has no ApplicationReference; after that, enforceApplicationReference
     * checks no further children.
     */
    protected boolean _hasInvalidAppRef;
    /**
     * Doc types of file children whose ApplicationReference differed; close logs them and then
     * sets the list to null.
     */
    protected List _invalidAppRef = new LinkedList();
    /**
     * Set after the first RSGRSG child is added; when validating, a second one logs TOO_MANY_RSG.
     */
    protected boolean _hasRSGRSG;

    /**
     * Turned on only by the custom setting "enforce" equal to "true", ignoring case; it is never
     * turned off again.
     */
    protected boolean _enforceApplicationReference;
    /**
     * One counter shared by every child template this envelope creates.
     */
    protected MHDCounter _mhdCounter = new MHDCounter();
    /**
     * Collects errors from parsing END and from validating other records; close reports them as
     * one structural error.
     */
    protected ErrorTracker _errorTracker = new ErrorTracker();

    // Constructors
    /**
    * init constructor
    * @param      root specific TRADACOMS termination envelope
    * @param      undefDataAllowed undefined data allowed in transaction record
    */
    public TradacomsTransmissionTemplate(OrderedNodeContainer root, boolean undefDataAllowed) {
        super(root,undefDataAllowed,false);
    }

    public TradacomsTransmissionTemplate() throws IOException {
        // Loads the envelope definition from NSUtil and allows undefined data; an IOException
        // while loading propagates to the caller.
        super(getTradacomsEnvelope(), true);
    }

    /**
    * get the specific TRADACOMS termination envelope.
    * @return OrderedNodeContainer the specific TRADACOMS termination envelope.
    * @exception IOException
    */
    private static OrderedNodeContainer getTradacomsEnvelope() throws IOException{
        return NSUtil.getTRADACOMSenv();
    }

    @Override
    public Template createChildTemplate(String id,OrderedNodeContainer children,boolean undefDataAllowed) {
        // The branch follows the flags getBuildResults set for the header just seen. MHD gives a
        // file template, RSGRSG gives a template bound to the envelope info, and anything else
        // gives a batch template. Every child inherits this envelope's validate setting.
        _lastChildTemplate = null;
        if(_startFile) {
            TradacomsFileTemplate tmp = new TradacomsFileTemplate(_verInfo,id,children,
                                                                  undefDataAllowed,_mhdCounter);
            tmp.setParentValidate(_validate);
            _lastChildTemplate = tmp;
        } else if(_isRSGRSG) {
            TradacomsRSGRSGTemplate tmp = new TradacomsRSGRSGTemplate(children,undefDataAllowed,_thisInfo,_mhdCounter);
            tmp.setParentValidate(_validate);
            _lastChildTemplate = tmp;
        } else {
            BatchTemplate tmp = new BatchTemplate(children,undefDataAllowed,_mhdCounter);
            tmp.setParentValidate(_validate);
            // Needs createDocumentInfo to have run first, because the batch is seeded with the
            // envelope's stored STX record.
            tmp.setFirstRecord(_thisInfo.getFirstRecord());
            _lastChildTemplate = tmp;
        }
        return _lastChildTemplate;
    }

    @Override
    public BuildResult[] getBuildResults(String id, ParsedElement record) {
        // Any id other than MHD clears _startFile, but _isRSGRSG keeps its value until
        // addChildDocument clears it.
        _startFile = "MHD".equals(id);
        if (_startFile) {
            _verInfo = new MHDTypeVersion(record);
            // An MHD of type RSGRSG is routed to the RSGRSG branch, not handled as a file.
            if(_verInfo.getType().equals("RSGRSG")) {
                _startFile = false;
                _isRSGRSG = true;
            }
        }
        BuildResult[] retval = super.getBuildResults(id, record);
        if (_startFile) {
            // For a file, START_ENVELOPE_RESULT goes first. If the parent returns 2 results, the
            // array grows to 3 with the start result at index 0.
            BuildResult[] tmp = new BuildResult[retval.length + 1];
            tmp[0] = BuildResult.START_ENVELOPE_RESULT;
            System.arraycopy(retval, 0, tmp, 1, retval.length);
            retval = tmp;
        }
        return retval;
    }

    /**
     * Stores the count found under key as the reported child count. For example, "3" becomes 3,
     * while a missing or non-numeric value leaves the count unchanged. The cursor is destroyed in
     * every case where data is not null.
     */
    public static void extractEndInfo(IData data, DocumentInfo info,String key) {
        if(data != null) {
            IDataCursor cur = data.getCursor();
            String s = (String)IDataUtil.get(cur,key);
            if(s != null) {
                try {
                    long l = Long.parseLong(s);
                    info.setReportedChildCount(l);
                } catch(NumberFormatException e) {
                }
            }
            cur.destroy();
        }
    }

    @Override
    public void setDocumentStartInfo(String id, ParsedElement record, DocumentInfo info, ParseStatus status, NodeUsage usage) throws StorageException {
        // Only the STX record is handled. Its raw text is kept as the first record, which
        // addChildDocument later prepends to every child.
        if(id != null && id.equals("STX")) {
            // Parse errors for STX go to the info's own tracker, while END and the other records
            // use _errorTracker.
            IData data = super.parseRecord(usage,id,record,info,status,info.getParseErrorTracker());
            info.setPipelineInfo("envelope",data);
            info.setFirstRecord(record.getRawData());
            extractTransmissionStartInfo(data,info);
        }
    }

    public static void extractTransmissionStartInfo(IData data,DocumentInfo info) {
        // Attributes from TransmissionUtils are copied first, then the fixed fields, so a fixed
        // setter overrides any same-named value the attribute copy set.
        info.setDocumentType("STX");
        TransmissionInfo tmp = TransmissionUtils.extractTransmissionStartInfo(data);

        Map attrib = tmp.getAttributes();

        for (Iterator i = attrib.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            info.addAttribute(key, (String) attrib.get(key));
        }
        info.setVersion(tmp.getVersion());
        info.setSenderQualifier(tmp.getSenderQualifier());
        info.setSenderID(tmp.getSenderID());
        info.setReceiverID(tmp.getReceiverID());
        info.setReceiverQualifier(tmp.getReceiverQualifier());
        info.setDocDate(tmp.getDocDate());
        info.setDocTime(tmp.getDocTime());
        info.setControlNumber(tmp.getControlNumber());
    }

    public void setDocumentInfo(String id, ParsedElement record, DocumentInfo info, ParseStatus status, NodeUsage usage) throws StorageException {
        if(id != null) {
            if(id.equals("END")) {
                // END is parsed with validation on only when this template validates. The flag is
                // reset afterwards because the status object is shared with later records. END01
                // supplies the count that close compares.
                status.setValidation(_validate);
                IData data = super.parseRecord(usage,id,record,info,status,_errorTracker);
                extractEndInfo(data,info,"END01");
                status.setValidation(false);
            } else {
                // Other records are parsed only when validating; the parsed data is discarded and
                // only its errors in _errorTracker are kept.
                if(_validate) {
                    status.setValidation(_validate);
                    super.parseRecord(usage,id,record,info,status,_errorTracker);
                    status.setValidation(false);
                }
                // Runs for every non-END record; once the document is rejected,
                // validateControlNumber returns at once.
                validateControlNumber(_validateControlNumber,info,_dupAction,_outOfSequenceAction,info.getTNSenderID(),info.getTNReceiverID(), "ENVELOPE", "Envelope CtrlNum Status");
            }
        }
    }

    @Override
    public void close(DocumentInfo info) {
        super.close(info);
        // The control number is stored only when updating is enabled and the reprocessing level is
        // STX.
        if(updateControlNumber() && getReprocessingLevel().equals("STX")) {
            updateControlNumber(info,"ENVELOPE");
        }
        info.addAttribute("MessageVersion","1");
        info.addAttribute("Is Multiple Envelope", "false");
        info.addAttribute("Has RSGRSG", _hasRSGRSG ? "true" : "false");
        if(_validate) {
            String syntaxRules = info.getAttribute("SyntaxRulesIdentifier");
            // Under ANAA rules, an RSGRSG child is required, and its second control number and
            // receiver reference must equal the envelope's control number and receiver qualifier.
            // A null on either side counts as a mismatch. Under any other rules, checkForNoRSG
            // requires both second values to be absent.
            if("ANAA".equals(syntaxRules)) {
                if(_hasRSGRSG) {
                    String control1 = info.getControlNumber();
                    String control2 = info.getSecondControlNumber();
                    if(control1 == null || control2 == null || !control1.equals(control2))
                        info.addStructuralError(Resources
                                                .getMessage(Resources.INVALID_RSG_1_LONG,control1,control2));

                    String receiver1 = info.getReceiverQualifier();
                    String receiver2 = info.getSecondReceiverRef();
                    if(receiver1 == null || receiver2 == null || !receiver1.equals(receiver2))
                        info.addStructuralError(Resources
                                                .getMessage(Resources.INVALID_RSG_2_LONG,receiver1,receiver2));
                } else {
                    info.addStructuralError(Resources.getMessage(Resources.NO_RSGRSG_LONG));
                }
            } else {
                checkForNoRSG(info);
            }
            // For example, END01 of 3 with only 2 children counted adds INVALID_MESSAGE_COUNT with
            // "3" and "2".
            if(info.getChildCountForValidation() != info.getReportedChildCount()) {
                info.addStructuralError(Resources
                                        .getMessage(Resources.INVALID_MESSAGE_COUNT_LONG,
                                                    String.valueOf(info.getReportedChildCount()),
                                                    String.valueOf(info.getChildCountForValidation())));
            }
        }
        boolean okayToSplit = true;
        // These application-reference entries are logged whether or not validation is on.
        if(_hasInvalidAppRef) {
            info.addActivityLogEntries(0,
                                       Resources.getMessage(Resources.BAD_APPLICATION_REF_SHORT),
                                       Resources.getMessage(Resources.BAD_APPLICATION_REF_LONG));
        }
        int size = _invalidAppRef.size();
        for(int i=0;i<size;i++) {
            info.addActivityLogEntries(0,
                                       Resources.getMessage(Resources.APP_REF_DOESNT_MATCH_SHORT),
                                       Resources.getMessage(Resources.APP_REF_DOESNT_MATCH_LONG,info.getDocType(),
                                                            _invalidAppRef.get(i)));
        }
        // Nulled after logging, so an enforced application-reference check after close would fail
        // on the null list.
        _invalidAppRef = null;
        String errors = TradacomsMHDTemplate.getErrorString(_errorTracker);
        if(errors != null) {
            info.addStructuralError(Resources.getMessage(Resources.VALIDATION_ERROR_2_LONG,errors));
        }
        // A split happens only when _split is set and neither the envelope nor any child reports
        // errors.
        if(info.getErrorCount() > 0 || info.hasChildStructuralError()) {
            okayToSplit = false;
        }
        info.setSplitDocument(_split && okayToSplit);
        // Reprocessing never creates a bizdoc for the envelope.
        if(isReprocessing()) {
            info.setCreateBizDoc(false);
        } else {
            info.setCreateBizDoc(true);
        }
    }

    /**
     * Create a DocumentInfo object representing the current document
     * and keep it as this template's own info.
     *
     * @return a DocumentInfo instance representing the current document
     */
    @Override
    public DocumentInfo createDocumentInfo() {
        _thisInfo = super.createDocumentInfo();
        return _thisInfo;
    }

    public void addChildDocument(DocumentInfo childInfo,Template childTemplate) {
        // Enforces call order: each child added must come from the most recent createChildTemplate
        // call.
        if(childTemplate != _lastChildTemplate) {
            throw new RuntimeException("Assertion Failed: adding unexpected child document");
        }
        // An RSGRSG child is neither split nor turned into a bizdoc, and it counts as one child of
        // the envelope. Clearing the flag here lets the next header take another branch.
        if(_isRSGRSG) {
            _isRSGRSG = false;
            childInfo.setSplitDocument(false);
            childInfo.setCreateBizDoc(false);
            setRsgInfo(childInfo);
            if(_validate) {
                if(_hasRSGRSG) {
                    _thisInfo.addActivityLogEntries(0,
                                               Resources.getMessage(Resources.TOO_MANY_RSG),
                                               Resources.getMessage(Resources.TOO_MANY_RSG));
                }
            }
            _hasRSGRSG = true;
            _thisInfo.incrementChildCountForValidation();
        } else if(_startFile) {
            // A file child gets an END record carrying its own child count, such as "END=4'" for
            // four messages. Its validation count is added to the envelope's total.
            childInfo.setAppendContents("END="+childInfo.getChildCount()+"'");
            if(_validate) {
                if(_enforceApplicationReference) {
                    enforceApplicationReference(childInfo);
                }
            }
            _thisInfo.addChildCountForValidation(childInfo.getChildCountForValidation());
        } else {
            // A batch child always counts as one message and gets "END=1'".
            childInfo.setAppendContents("END=1'");
            if(_validate) {
            }
            _thisInfo.incrementChildCountForValidation();
        }
        // Every child gets the STX raw record in front, so each stored child reads as a complete
        // transmission.
        childInfo.setPrependContents(_thisInfo.getFirstRecord());
        updateChildAttributes(childInfo);
    }

    @Override
    public void setChildDocumentInfo(DocumentInfo parentInfo,DocumentInfo childInfo) {
        // The relation label follows the same flags as createChildTemplate, so this must run
        // before addChildDocument clears _isRSGRSG.
        if(EDIDocTypeCommon.useNewRelationshipLabel()) {
            if(_isRSGRSG) {
                childInfo.setRelatedDocName("Transmission - RSGRSG");
            } else if(_startFile) {
                childInfo.setRelatedDocName("Transmission - File");
            } else {
                childInfo.setRelatedDocName("Transmission - Batch");
            }
        }

        // Passes the envelope's control-number result down to the child.
        childInfo.addAttribute("Envelope CtrlNum Status",
                parentInfo.getAttribute("Envelope CtrlNum Status"));
    }

    @Override
    public String getDocType() {
        return "envelopeDocuments";
    }

    private void updateChildAttributes(DocumentInfo info) {
        // Does nothing before createDocumentInfo has run. File children are also marked as having
        // no group control number.
        if(_thisInfo != null) {
            info.addAttribute("ApplicationReference",_thisInfo.getAttribute("ApplicationReference"));
            info.addAttribute("PriorityCode",_thisInfo.getAttribute("PriorityCode"));
            if(_startFile) {
                info.addAttribute("Group CtrlNum Status","Not Present");
            }
        }
    }

    private void enforceApplicationReference(DocumentInfo info) {
        // A null reference sets _hasInvalidAppRef and stops later checks. A reference that differs
        // from the child's doc type adds that doc type to the list.
        if(!_hasInvalidAppRef) {
            String appRef = info.getAttribute("ApplicationReference");
            if(appRef == null) {
                _hasInvalidAppRef = true;
            } else if(!appRef.equals(info.getDocType())) {
                _invalidAppRef.add(info.getDocType());
            }
        }
    }

    private void setRsgInfo(DocumentInfo info) {
    }

    private void checkForNoRSG(DocumentInfo info) {
        // Without ANAA rules, a second control number is reported against RSGA and a second
        // receiver reference against RSGB.
        if(info.getSecondControlNumber() != null) {
            info.addStructuralError(Resources.getMessage(Resources.INVALID_RSG_3_LONG,"RSGA",info.getSecondControlNumber()));
        }
        if(info.getSecondReceiverRef() != null) {
            info.addStructuralError(Resources.getMessage(Resources.INVALID_RSG_3_LONG,"RSGB",info.getSecondReceiverRef()));
        }
    }

    @Override
    public void getCustomSettings(ProcessControl control) {
        String tmp = control.getCustomSetting("enforce");
        if("true".equalsIgnoreCase(tmp)) {
            _enforceApplicationReference = true;
        }
    }

    public static void updateControlNumber(DocumentInfo info,String controlNumberDocType) {
        String senderId  = info.getTNSenderID();
        String receiverId = info.getTNReceiverID();
        // A null control number skips the update. A non-numeric number or a database failure
        // becomes a level-1 activity log entry with the stack trace and is not rethrown.
        String tmp = info.getControlNumber();
        if(tmp != null) {
            tmp = tmp.trim();
            // skip the all-zero sender/receiver IDs
            if (!"000000000000000000000000".equals(senderId) && !"000000000000000000000000".equals(receiverId)) {
                try {
                    BigDecimal controlNum = new BigDecimal(tmp);
                    CntrlNumDBOps cndb = CntrlNumDBOps.getInstance();
                    cndb.setControlNumber(senderId,null,
                                          receiverId,null,
                                          info.getStandardName(),
                                          Constants.PROD_MODE_PRODUCTION,
                                          info.getVersion(),
                                          controlNumberDocType,
                                          controlNum,false);
                } catch(Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String msg = Resources.getMessage(Resources.CANT_UPDATE_CONTROL_NUMBER);
                    String msgLong = Resources.getMessage(Resources.CANT_UPDATE_CONTROL_NUMBER,sw.toString());
                    info.addActivityLogEntries(1,msg,msgLong);
                }
            }
        }
    }

    /**
     * Validates the control number of the document and records the outcome
     * in the given attribute.
     */
    public static void validateControlNumber(boolean validate, DocumentInfo info, int dupAction,int outOfSequenceAction, String senderID,String receiverID,String controlNumberDocType,String attributeType) {
        // A rejected document skips everything here, including writing the attribute.
        if(info.isDocRejected()) {
            return;
        }
        boolean retval = true;
        boolean duplicateControlNumber = false;
        boolean outOfSequenceControlNumber = false;
        // Stays "Not Validated" when validate is false or when the ID check below skips the
        // lookup.
        String attributeValue = "Not Validated";
        String msg = null;
        if(validate) {
            try {
                String tmp = info.getControlNumber();
                // A null control number is classed as out of sequence with message 000299.
                if(tmp != null) {
                    tmp = tmp.trim();
                    CntrlNumDBOps cndb = CntrlNumDBOps.getInstance();
                    // A non-numeric value such as "12A" throws NumberFormatException here and is
                    // classed as out of sequence with message 000300.
                    BigDecimal number = new BigDecimal(tmp);
                    // skip the all-zero sender/receiver IDs
                    if (!"000000000000000000000000".equals(senderID) && !"000000000000000000000000".equals(receiverID)) {
                        if (info == null) {
                            throw new Exception("Null info!");
                        }
                        // The two booleans after true are false only when the matching action is
                        // 5.
                        cndb.validateControlNumber(senderID,
                                                   null,
                                                   receiverID,
                                                   null,
                                                   info.getStandardName(),
                                                   Constants.PROD_MODE_PRODUCTION,
                                                   info.getVersion(),
                                                   controlNumberDocType,
                                                   true,
                                                   dupAction != 5,
                                                   outOfSequenceAction != 5,
                                                   number,
                                                   Constants.DEFAULT_CONTROL_NUMBER_CAP,
                                                   Constants.DEFAULT_CONTROL_NUMBER_MIN, Constants.DEFAULT_CONTROL_NUMBER_INCREMENT, Constants.DEFAULT_CONTROL_NUMBER_WINDOW);
                        attributeValue = "Valid";
                    }
                } else {
                    outOfSequenceControlNumber = true;
                    msg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000299",new String[] { info.getControlNumber() });
                    attributeValue = "Out Of Sequence";                // Not valid
                }
            } catch(NumberFormatException e) {
                outOfSequenceControlNumber = true;
                msg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000300",new String[] { info.getControlNumber() });
                attributeValue = "Out Of Sequence";                // Not valid
            } catch(DuplicateControlNumberException e) {
                duplicateControlNumber = true;
                msg =  e.getLocalizedMessage();
                attributeValue = "Duplicate";                      // Not valid
            } catch(OutOfSequenceControlNumberException e) {
                outOfSequenceControlNumber = true;
                msg =  e.getLocalizedMessage();
                attributeValue = "Out Of Sequence";                // Not valid
            } catch(InvalidControlNumberException e) {
                outOfSequenceControlNumber = true;
                attributeValue = "Out Of Sequence";                // Not valid
                msg =  e.getLocalizedMessage();
            } catch(Exception e) {
                // Any other failure is also classed as out of sequence, and the full stack trace
                // is used as the message.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                outOfSequenceControlNumber = true;
                msg =  sw.toString();
                attributeValue = "Out Of Sequence";                // Not valid
            }
            // Action 3 logs at level 0. Action 5 logs at level 0, rejects the document with the
            // duplicate status and sets "EDI Status". Action 4 logs at level 1. Any other value
            // adds only the attribute.
            if(duplicateControlNumber) {
                if(dupAction == 3) {
                    info.addActivityLogEntries(0,
                            EDIDocTypeCommon
                            .formatMessage("EDIFTN.000010.000245",
                                    null),
                            msg);
                } else if(dupAction == 5) {
                    info.addActivityLogEntries(0,
                            EDIDocTypeCommon
                            .formatMessage("EDIFTN.000010.000245",
                                    null),
                            msg);
                    info.setDocRejected(Constants.STATUS_DUPLICATE);
                    retval = false;
                    info.addAttribute("EDI Status", "Duplicate Control Number");
                } else if(dupAction == 4) {
                    info.addActivityLogEntries(1,
                            EDIDocTypeCommon.
                            formatMessage("EDIFTN.000010.000245",
                                    null),
                            msg);
                }
            }
            // Out-of-sequence handling mirrors the duplicate case, using message 000246 and the
            // out-of-sequence reject status.
            if(outOfSequenceControlNumber) {
                if(outOfSequenceAction == 3) {
                    info.addActivityLogEntries(0,
                            EDIDocTypeCommon
                            .formatMessage("EDIFTN.000010.000246",
                                    null),
                            msg);
                } else if(outOfSequenceAction == 5) {
                    info.addActivityLogEntries(0,
                            EDIDocTypeCommon
                            .formatMessage("EDIFTN.000010.000246",
                                    null),
                            msg);
                    info.setDocRejected(Constants.STATUS_OUTOFSEQUENCE);
                    retval = false;
                    info.addAttribute("EDI Status", "Out of Sequence Control Number");
                } else if(outOfSequenceAction == 4) {
                    info.addActivityLogEntries(1,
                            EDIDocTypeCommon.
                            formatMessage("EDIFTN.000010.000246",
                                    null),
                            msg);
                }
            }
        }

        // Written even when validation is off, so children copying "Envelope CtrlNum Status"
        // always find a value unless the document was already rejected.
        info.addAttribute(attributeType, attributeValue);
    }

    @Override
    public void setValidate(boolean validate) {
        // Reprocessing forces validation off whatever the argument is.
        if(isReprocessing()) {
            super.setValidate(false);
        } else {
            super.setValidate(validate);
        }
    }

    @Override
    public void setValidateControlNumber(boolean validate) {
        // Control numbers are not validated while reprocessing.
        if(isReprocessing())
            super.setValidateControlNumber(false);
        else
            super.setValidateControlNumber(validate);
    }
}
