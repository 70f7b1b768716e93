/*
 * Models one EDI transaction type, identified by standard, version and transaction, as a Trading
 * Networks document type. It recognizes pipelines that carry an editn_xtn record and builds a
 * BizDocEnvelope from them, filling in sender, receiver, content, statuses and attributes.
 * createEnvelope drives the flow: it copies IDs and content and applies the FA rules, then
 * doDocQuery parses the content through the template and conversion services and evaluates the
 * attribute path queries, and last the instance-ID query yields a conversation ID. For the VDA
 * standard, queries are rewritten to the schema's alternate names, envelope queries set the
 * parties, trailer record counts are checked, and inbound control numbers are validated against
 * the database according to trading-partner settings. The type's configuration round-trips through
 * getIData and setIData, which must use the same keys.
 */
package wm.b2b.editn;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocAttributeTransform;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.doc.EnvelopeData;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.edi.QueriableDocType;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.StorageException;
import com.wm.ff.parse.interfaces;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.Debug;
import com.wm.util.EncodingNames;
import com.wm.util.Values;
import com.wm.util.tspace.Reservation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import wm.b2b.editn.db.CntrlNumDBOps;
import wm.b2b.editn.db.DBConst;
import wm.b2b.editn.db.DuplicateControlNumberException;
import wm.b2b.editn.db.InvalidControlNumberException;
import wm.b2b.editn.db.ItemNotFoundException;
import wm.b2b.editn.db.OutOfSequenceControlNumberException;
import wm.b2b.editn.db.StatusDBops;

/**
 * Configuration lives in the fields below and round-trips through getIData and setIData. The
 * runtime methods createEnvelope, doDocQuery and isDocRejected only read these fields and never
 * change them.
 */
public class EDITransactionDocType extends BizDocType implements QueriableDocType {

    /* Key values for the IData
    */
    private static final String KEY_EDIXTN = "editn_xtn";
    /**
     * MIME type prefix for the EDIdata content part; a charset parameter is appended whenever a
     * part is added.
     */
    private static final String KEY_CONTENTTYPE = "application/EDI";
    private static final String KEY_STD = "standard";
    private static final String KEY_VERSION = "version";
    private static final String KEY_XTN = "type";
    /**
     * Pipeline key for a Reservation; when it is present, the content stays in tspace and is
     * referenced by the part instead of being copied into the envelope.
     */
    private static final String KEY_RID = "_RID_";
    private static final String KEY_CONTENT = "Content";
    private static final String KEY_SENDERID = "SenderID";
    private static final String KEY_RECEIVERID = "ReceiverID";
    private static final String KEY_DOCID = "DocumentID";
    private static final String KEY_GROUPID = "GroupID";
	/**
	 * Prefix passed, together with the type ID, the parties and the instance ID, when a
	 * conversation ID is requested.
	 */
	private static final String TRANS_PREFIX = "EDI_TRANS";

    private static final String QUERY_KEY = "queries";

    private static final String VERSION_NO = "1.0";
    /**
     * Installed as the validation service by the no-argument constructor.
     */
    static final NSName EDIXTN_VALIDATION_SVC = NSName.create("wm.b2b.editn:validateTransaction");
    /**
     * parseDocument calls this template service first; the template it returns is the input to the
     * conversion service below.
     */
    static final NSName GET_TEMPLATE_SVC = NSName.create("wm.b2b.edi.templateMgr:getTemplate");
    static final NSName TO_VALUES_SVC = NSName.create("wm.b2b.edi:convertToValues");

    /* Type members
    */
    private String _standard;
    private String _version;
    private String _transaction;
    /**
     * Path query for the instance ID; when it is null or blank, createEnvelope assigns no
     * conversation ID.
     */
    private String _iidQuery = null;
    /**
     * Maps an attribute ID to a path query string; doDocQuery evaluates each entry against the
     * parsed document.
     */
    private IData _queries;
    /**
     * Maps an attribute name to its EnvelopeData. setEnvelopeQuery creates it lazily, and only the
     * VDA branch of doDocQuery reads it, where the SenderID and ReceiverID entries set the
     * parties.
     */
    private IData envelopeIData;

    public EDITransactionDocType(String standard, String version, String transaction) {
        // Chains to the no-argument constructor so the validation service and an empty query map
        // exist before the identifying fields are set.
        this();
        _standard = standard;
        _version = version;
        _transaction = transaction;
        _queries = IDataFactory.create();
    }

    public EDITransactionDocType() {
        setValidationService(EDIXTN_VALIDATION_SVC);
        _queries = IDataFactory.create();
    }

    /**
     * Does not run the no-argument constructor; every field comes from setIData.
     */
    public EDITransactionDocType(IData in) {
        setIData(in);
    }

    /**
        Does the IData carry the EDI transaction element.
    */
    public boolean isType(IData in) {
        // Only the key's presence counts here; the record's standard, version and type are
        // compared by recognize.
        return ValuesEmulatorUtil.containsKey(in, KEY_EDIXTN) != null;
    }

    /**
        Does the system run-time envelope IData represent this document type.
    */
    public boolean recognize(IData in) throws BizDocTypeException {
        IData edixtn = (IData) ValuesEmulatorUtil.get(in, KEY_EDIXTN);
        IDataCursor hc = edixtn.getCursor();
        // The cursor is positioned on each key before its value is read. Short-circuiting means a
        // missing key or the first mismatch ends the check with false, and all three values must
        // equal this type's fields exactly, with case respected.
        return hc.first(KEY_STD) && _standard.equals(IDataUtil.getString(hc)) &&
            hc.first(KEY_VERSION) && _version.equals(IDataUtil.getString(hc)) &&
            hc.first(KEY_XTN) && _transaction.equals(IDataUtil.getString(hc));
    }

    public EnvelopeData getEnvelopeData(String attr) {
		// Returns null both when no envelope query was ever set and when none exists for this
		// name.
		return ((envelopeIData != null) ? (EnvelopeData) ValuesEmulator.get(envelopeIData, attr) : null);
    }

    public void setEnvelopeQuery(String attr, String qry, int xFn,String[] args) {

		// Convenience form: the attribute is required, and no pre-transform function (-1) or
		// pre-transform arguments are used.
		setEnvelopeQuery( attr,  true,  qry,  xFn, args,-1,null);
    }

    public void setEnvelopeQuery(String attr, boolean required, String qry, int xFn,String[] args, int preFn, String[] preFnArgs) {

    	// Created lazily so that types without envelope queries keep a null map, which doDocQuery
    	// checks before it iterates.
    	if (envelopeIData == null)
			envelopeIData = IDataFactory.create();

		// Each envelope attribute is described as a STRING in the fixed group envelope. The same
		// name is the key in envelopeIData, so setting a query again under that name puts the new
		// EnvelopeData in its place.
		BizDocAttribute bda = new BizDocAttribute(attr, "envelope",null,"STRING",false);
    	
    	EnvelopeData ed = new EnvelopeData(attr, qry, new BizDocAttributeTransform(bda,xFn, args,preFn,preFnArgs));
		ValuesEmulator.put(envelopeIData, attr, ed);
    	
		// The required flag is recorded against the ID reported by the EnvelopeData.
		setAttributeRequirement(ed.getId(),required);
    }

    /**
     * Rejects the envelope for a control-number problem. It becomes internally persisted and gets
     * an error whose short text depends on whether the status is duplicate or out-of-sequence. It
     * is then given the EDI Status passed in and rejected through StatusDBops. A database failure
     * is recorded as a further error and not thrown, so callers always continue.
     */
    protected void rejectDoc(BizDocEnvelope bizdocEnv, int dbStatus, String reason, String status) {
        //treat this as an internal doc(not receivable or sendable)
        bizdocEnv.setInternalPersistOption(true);
		if (dbStatus != DBConst.STATUS_DUPLICATE && dbStatus != DBConst.STATUS_OUTOFSEQUENCE) {
			EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000290", null), reason);
		} else {
			EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000247", null), reason);
		}
        bizdocEnv.setStringValue("EDI Status", status);
        try {
            StatusDBops.getInstance().rejectDoc(bizdocEnv, dbStatus);
        }
        catch (Exception e) {
            EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000260", null), e.getMessage());
        }

    }

     /**
      * Returns true when the envelope must be rejected: when enabled VDA structure counts fail, or
      * when a duplicate or out-of-sequence number meets a configured action of REJECT. Settings
      * come from trading-partner data, with the partner record and the default record both handed
      * to getTPAValue. NOTE and IGNORE only add an error or a warning. oldCNum is the second
      * control number the caller supplies alongside the document ID.
      */
     public boolean isDocRejected(BizDocEnvelope env, IData docAsIData, String oldCNum) {

         boolean retval = false;
         boolean outOfSequence = false;
         boolean duplicate = false;
         String msg = null;
         IData defaultTPAData = null;
         IData userTPAData = null;
         String senderID = env.getSenderId();
         String receiverID = env.getReceiverId();
         Map<String,String> attrMap = new HashMap<String, String>();
         String documentID = env.getDocumentId();
         BigDecimal cnum = null;
         BigDecimal oldCN = null;        
         // NOTE is only the starting value; getAction below overwrites both actions from the
         // settings.
         int dupAction = EDIEnvelopeDocType.NOTE;
         int outOfSequenceAction = EDIEnvelopeDocType.NOTE;
         // Always this mode value here; it is passed unchanged to the database check and to the
         // TPA seeding call.
         int  prodMode = DBConst.PROD_MODE_OTHER;          

         // A non-numeric control number is recorded as -1 with a warning.
         try {
             // Both strings are parsed in one try, so one bad value sets both to -1. For example,
             // "00012" parses to 12, but "A12" sends both to -1 and adds a warning.
             cnum = new BigDecimal(documentID.trim());
             oldCN = new BigDecimal(oldCNum.trim());
         }
         catch (java.lang.NumberFormatException e) {
             final String msg1 = EDIDocTypeCommon.formatMessage
                     ("EDIFTN.000010.000222", new String[] {_standard});
             final String msg2 = EDIDocTypeCommon.formatMessage
                     ("EDIFTN.000010.000223", new String[] {documentID});
             EDIDocTypeCommon.addWarning(env,msg1,msg2);
             cnum = DBConst.BIG_DECIMAL_NEGATIVE_ONE;
             oldCN = DBConst.BIG_DECIMAL_NEGATIVE_ONE;
         }

   		 // A failure fetching agreement data is ignored and leaves that record null for the
   		 // lookups below.
   		 try {
			 defaultTPAData = EDIDocTypeCommon.getDefaultTPAData();
			 // The lookup fills attrMap with the TPAId, Sender and Receiver that the message below
			 // reports.
			 userTPAData = EDIDocTypeCommon.getTPAData(senderID, receiverID, attrMap);
		 }
		 catch (Exception ignore) {
		 }

		 // The processing message is added only when a partner-specific agreement was found.
		 if (userTPAData != null) {
			 String tpaUsageMessage = EDIDocTypeCommon.formatMessage
					 ("EDIFTN.000040.000024", new String[] {attrMap.get("TPAId"),attrMap.get("Sender"),attrMap.get("Receiver")});
			 EDIDocTypeCommon.addProcessingMessage(env, tpaUsageMessage, tpaUsageMessage);
		 }

         String validateControlNumberStructure = EDIDocTypeCommon.getTPAValue(defaultTPAData, userTPAData, "ControlNumberManagement/VDA/validateStructure");
		 String validateControlNumber = EDIDocTypeCommon.getTPAValue(defaultTPAData, userTPAData, "ControlNumberManagement/validateInboundEnvelopeControlNumbers");
		 String dupActionString = EDIDocTypeCommon.getTPAValue(defaultTPAData, userTPAData, "ControlNumberManagement/duplicateControlNumberAction");
		 String outOfSequenceActionString = EDIDocTypeCommon.getTPAValue(defaultTPAData, userTPAData,
				 "ControlNumberManagement/outOfSequenceControlNumberAction");

		 // The action strings map to the NOTE, REJECT or IGNORE constants compared further down.
		 dupAction = EDIEnvelopeDocType.EnvelopeStatus.getAction(dupActionString);
		 outOfSequenceAction = EDIEnvelopeDocType.EnvelopeStatus.getAction(outOfSequenceActionString);		 

         boolean validateCtrlStr = false;

         if ("true".equalsIgnoreCase(validateControlNumberStructure)) {
             validateCtrlStr = true;
         }

         if (validateCtrlStr) {
             // checkStructureControlNumber returns true when the counts agree, so retval becomes
             // true only on a mismatch. It stays true even if control-number validation later
             // passes.
             retval = !checkStructureControlNumber(env, docAsIData);
         }

         boolean validateCtrl = false;

         if ("true".equalsIgnoreCase(validateControlNumber)) {
             validateCtrl = true;
         }

         if (!validateCtrl) {             
             //no validation return only retval from control structure
             return retval;
         }

         try {
             // Both numbers are validated against their original strings before the database is
             // consulted; an exception here skips the database call and lands in the catches
             // below.
             EDIEnvelopeDocType.validateControlNumberParsed(cnum,documentID);
             EDIEnvelopeDocType.validateControlNumberParsed(oldCN,oldCNum);
             try {
                 CntrlNumDBOps cndb = CntrlNumDBOps.getInstance();
                 // The two flags are true unless the configured duplicate or out-of-sequence
                 // action is REJECT.
                 cndb.validateControlNumber(senderID, null, receiverID,
                         null, _standard, prodMode, _version,
                         "ENVELOPE", false,
                         dupAction != EDIEnvelopeDocType.REJECT,
                         outOfSequenceAction != EDIEnvelopeDocType.REJECT,
                         oldCN, cnum);
             }
             catch (ItemNotFoundException nfd) {

                 // No stored control number exists for this sender, receiver, standard and
                 // version, so one is seeded from agreement data with the current number.
                 EDIEnvelopeDocType.setCtrlFromTPA(env, userTPAData, defaultTPAData, senderID, receiverID, _standard,
                             prodMode, _version, cnum);
             }
         }
         catch (OutOfSequenceControlNumberException e) {
             outOfSequence = true;
             msg= e.getLocalizedMessage();

         }
         catch (DuplicateControlNumberException e) {
             duplicate = true;
             msg= e.getLocalizedMessage();
         }
         catch (InvalidControlNumberException e) {
             outOfSequence = true; // invalid numbers are handled as out of sequence
             msg= e.getLocalizedMessage();
         }
         catch (Exception e) {
             // Any other failure only adds a warning. Neither flag is set, so no reject follows
             // and the status below ends as Valid.
             e.printStackTrace();
                 final String msg1 = EDIDocTypeCommon.formatMessage
                         ("EDIFTN.000010.000226", new String[] {_standard});
                 final String msg2 = EDIDocTypeCommon.formatMessage
                         ("EDIFTN.000010.000229", new String[] {_standard, e.toString()});
                 EDIDocTypeCommon.addWarning(env,msg1,msg2);
             }

             // Actions other than NOTE, REJECT and IGNORE add nothing. Only REJECT changes the
             // return value and calls rejectDoc with the matching database status.
             if (duplicate) {
                 if (dupAction == EDIEnvelopeDocType.NOTE) {
                     EDIDocTypeCommon.addError(env, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000245", null), msg);
                 }
                 else if (dupAction == EDIEnvelopeDocType.REJECT) {
                     retval = true;
                     rejectDoc(env,DBConst.STATUS_DUPLICATE,msg, "Duplicate Control Number");
                 }
                 else if (dupAction == EDIEnvelopeDocType.IGNORE) {
                     EDIDocTypeCommon.addWarning(env, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000245", null), msg);
                 }
             }
             if (outOfSequence) {
                 if (outOfSequenceAction == EDIEnvelopeDocType.NOTE) {
                     EDIDocTypeCommon.addError(env, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000246", null), msg);
                 }
                 else if (outOfSequenceAction == EDIEnvelopeDocType.REJECT) {
                     retval = true;
                     rejectDoc(env,DBConst.STATUS_OUTOFSEQUENCE,msg, "Out of Sequence Control Number");
                 }
                 else if (outOfSequenceAction == EDIEnvelopeDocType.IGNORE) {
                     EDIDocTypeCommon.addWarning(env, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000246", null), msg);
                 }
             }

         String envelopeControlNumberStatus = null;
         if (!validateCtrl) {
             envelopeControlNumberStatus = "Not Validated";
         } else if (duplicate) {
             envelopeControlNumberStatus = "Duplicate";
         } else if (outOfSequence) {
             envelopeControlNumberStatus = "Out Of Sequence";
         } else {
             envelopeControlNumberStatus = "Valid";
         }
         // For VDA documents this overwrites the status that createEnvelope copied from the
         // pipeline, since createEnvelope reaches here through doDocQuery after setting it.
         env.setStringValue("Envelope CtrlNum Status",envelopeControlNumberStatus);


         return retval;
    }

    /**
        Create the Business document instance
    */
    public BizDocEnvelope createEnvelope(IData in) throws BizDocTypeException {

        // Builds the envelope in a fixed order. IDs and content come first, then statuses and FA
        // handling, then doDocQuery, which for VDA also sets the parties and validates control
        // numbers. The instance-ID query runs last because the conversation ID uses the sender and
        // receiver already on the envelope. Problems are recorded as errors on the envelope, not
        // thrown.
        BizDocEnvelope env = newEnvelope();
        String batch = EDIEnvelopeDocType.getBatchInd(in);
        // Used both as the charset in the part's MIME type and to encode String content into
        // bytes.
        String encoding = ValuesEmulator.getString(in, "encodingUsed");
        String envelopeControlNumberStatus = ValuesEmulator.getString(in, "envelopeControlNumberStatus");        
        String groupControlNumberStatus = ValuesEmulator.getString(in, "groupControlNumberStatus");        

        IData edixtn = (IData) ValuesEmulatorUtil.get(in, KEY_EDIXTN);
        if (edixtn != null) {
            String senderID = ValuesEmulatorUtil.getString(edixtn, KEY_SENDERID);
            String receiverID = ValuesEmulatorUtil.getString(edixtn, KEY_RECEIVERID);
            String sq = ValuesEmulatorUtil.getString(edixtn, "SenderQualifier");
            String sid = ValuesEmulatorUtil.getString(edixtn, "SenderIdentifier");
            String rq = ValuesEmulatorUtil.getString(edixtn, "ReceiverQualifier");
            String rid = ValuesEmulatorUtil.getString(edixtn, "ReceiverIdentifier");

            // A null sender, or one equal to the sentinel string, leaves the envelope sender
            // unset. For VDA no error is added, since the parties can come from envelope queries
            // in doDocQuery.
            if (senderID != null && !"000000000000000000000000".equals(senderID))
                env.setSenderId(senderID);
            else if (!"VDA".equals(_standard)) {
                EDIDocTypeCommon.addError( env,
                    EDIDocTypeCommon.formatMessage("EDIFTN.000010.000233", null),
                    EDIDocTypeCommon.formatMessage("EDIFTN.000010.000232", new String[] {sq, sid}));
            }
            if (receiverID != null && !"000000000000000000000000".equals(receiverID))
                env.setReceiverId(receiverID);
            else if (!"VDA".equals(_standard)) {
                EDIDocTypeCommon.addError( env,
                    EDIDocTypeCommon.formatMessage("EDIFTN.000010.000234", null),
                    EDIDocTypeCommon.formatMessage("EDIFTN.000010.000232", new String[] {rq, rid}));
            }

            String documentID = ValuesEmulatorUtil.getString(edixtn, KEY_DOCID);
            String thisEnvelopeID = ValuesEmulatorUtil.getString(edixtn, "EnvelopeID");
            env.setDocumentId(documentID);
            // A Reservation means the content lives in tspace: the part references it, and inline
            // content is cleared.
            Object res = ValuesEmulator.get(in, KEY_RID);
            if (res != null) {
                env.addContentPart("EDIdata", KEY_CONTENTTYPE + "; charset=" + encoding , 0, -1, "tspace", (Reservation) res);
                env.setContent(null);
            }
            else {
                // Inline content may be a String, encoded with encodingUsed, or raw bytes; any
                // other type leaves the envelope without content and adds no error.
                Object o = ValuesEmulatorUtil.get(in, KEY_CONTENT);
                if (o == null) {
                    EDIDocTypeCommon.addError(env, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000301", null), null);
                }
                else if (o instanceof String) {
                    try {
                        EDIEnvelopeDocType.setContentBytes(env, ((String) o).getBytes(encoding),encoding);
                    } catch (UnsupportedEncodingException e) {
                        String shortmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000102", new String[]{getName()});
                        String fullmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000114", new String[]{encoding});
                        EDIDocTypeCommon.addError(env, shortmsg, fullmsg);
                    }
                }
                else if (o instanceof byte[]) {
                    EDIEnvelopeDocType.setContentBytes(env, (byte[]) o,encoding);
                }
            }

            String thisGroupId = ValuesEmulatorUtil.getString(edixtn, KEY_GROUPID);
            env.setGroupId(thisGroupId);
            String eps = ValuesEmulatorUtil.getString(in, "processingMode");
            env.setStringValue("EDI Processing Mode", eps);

			String FACN = ValuesEmulatorUtil.getString(edixtn, "FGControlNumber");
			if (FACN != null && FACN.length() > 0 )
				env.setStringValue("EDI FA Control Number",FACN);

			//transaction Group type(etc. FA,FC,FD)
            String FAGroupType = ValuesEmulatorUtil.getString(edixtn, "FGGroupType");
			String s = ValuesEmulator.getString(in,"FAReconciliation");
			boolean FAReconciliation = "true".equalsIgnoreCase(s);
			String FAAckStatus = ValuesEmulator.getString(edixtn, "FGAckStatus");
            String groupType = ValuesEmulator.getString(edixtn, "type");
           
			env.setStringValue("EDI Batch", batch);

			// With reconciliation on, the acknowledgment starts as NONE; otherwise it is DISABLE.
			env.setStringValue("EDI Acknowledgment", (FAReconciliation ? "NONE" : "DISABLE"));
			env.setStringValue("EDI Status", "Processed");            

			env.setStringValue("Envelope CtrlNum Status",envelopeControlNumberStatus);
            env.setStringValue("Group CtrlNum Status",groupControlNumberStatus);

			String processDocument = ValuesEmulatorUtil.getString(in, "processDocument");
			String transFAStatus = ValuesEmulatorUtil.getString(in, "FAStatus");
			// A missing FAStatus is treated as A, which checkFAStatus accepts under every setting
			// without adding an error.
			if (transFAStatus == null)
				transFAStatus = "A";

			// This will kick off FA processing for transactions.
			if (EDIDocTypeCommon.isFATransaction(_standard, _transaction)) {
                if ("EANCOM".equalsIgnoreCase(_standard) || "UNEDIFACT".equalsIgnoreCase(_standard)
                        || "ODETTE".equalsIgnoreCase(_standard)) {
                    EDIDocTypeCommon.updateTrackingData(false, env, FACN, null, documentID,groupType,_version,
						EDIDocTypeCommon.getFAAckStatus(FAAckStatus,false),
                            thisGroupId,thisEnvelopeID, getId(),FAReconciliation, null);

                } else {
                    EDIDocTypeCommon.updateTrackingData(true, env, null, FACN, documentID,groupType,
						_version, EDIDocTypeCommon.getFAAckStatus(FAAckStatus,true),
                            thisGroupId,thisEnvelopeID,getId(),FAReconciliation, FAGroupType);
                }

			}
			// The FA status rules are skipped for VDA.
			if (! "VDA".equals(_standard)) {
				checkFAStatus(env, processDocument, transFAStatus);
			}
			
            // When the content lives in tspace, getContentBytes may return null, so up to the XQL
            // threshold of bytes is read from the Reservation for parsing.
            byte[] temp = env.getContentBytes();
			IData docAsIData = null;			
			if (temp == null && res != null)	
				temp = getLimitedBytes((Reservation) res);

			// docAsIData starts null so that doDocQuery parses on demand; its result is reused
			// below so the document is not parsed twice.
			docAsIData = doDocQuery(env, temp, (Reservation) res, encoding, docAsIData);
            if (_iidQuery != null && _iidQuery.trim().length() != 0) {
                String transid = null;
                try {
                    if (docAsIData == null) {
                        docAsIData = parseDocument(temp, encoding);
                    }
                    // The path is evaluated on the parsed tree; for VDA, getInstanceId first
                    // rewrites it to alternate names.
                    Object tmp = getInstanceId(_iidQuery, docAsIData);
                    if (tmp != null)
                        transid = tmp.toString();

                    if (transid == null) {
                        String shortmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000102", new String[]{getName()});
                        String fullmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000104", new String[]{_iidQuery});
                        EDIDocTypeCommon.addError(env, shortmsg, fullmsg);
                    }
                    else {
                        // The switch indicator is passed through as the force flag of the
                        // conversation lookup.
                        boolean force = EDIEnvelopeDocType.getSwitchInd(in);
                        String cid = EDIEnvelopeDocType.getConversationID(TRANS_PREFIX, getId(), env.getSenderId(), env.getReceiverId(),
                                transid, force);
                        if (cid == null) {
                            String shortmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000102", new String[]{getName()});
                            String fullmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000106", null);
                            EDIDocTypeCommon.addError(env, shortmsg, fullmsg);
                        }
                        else {
                            env.setConversationId(cid);
                        }
                    }
                }
                catch (Exception e) {

                    String shortmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000102", new String[]{getName()});
                    String fullmsg = e.toString();
                    EDIDocTypeCommon.addError(env, shortmsg, fullmsg);

                }
            }
		} else {
			// Without the transaction record, the envelope gets sentinel parties, no document ID
			// and no content, yet it is still registered below and returned.
			env.setReceiverId("000000000000000000000000");
			env.setSenderId("000000000000000000000000");
			env.setDocumentId(null);
			env.setContentBytes(null);
		}

		// Publishes the new document's internal ID, type ID and type name in the pipeline under
		// transactionDocuments.
		Values v = new Values();
        v.put("docID", env.getInternalId());
        v.put("docTypeID", getId());
        v.put("docTypeName", getName());
        ValuesEmulator.put(in, "transactionDocuments", v);

        String ignorePrtDocument = ValuesEmulator.getString(in, "prtIgnoreDocument");
		if (ignorePrtDocument != null)
			EDIDocTypeCommon.addPRTIgnoreDocumentAttr(env, ignorePrtDocument);

        return env;
    }

	/**
	 * Reads at most the configured XQL threshold of bytes from the start of the reservation,
	 * looping because one read may return fewer bytes than asked. The array always has threshold
	 * length: if the stream is shorter, the rest stays zero, and on an IOException whatever was
	 * read so far is returned. Example: a threshold of 1000 and a 300-byte stream give 300 content
	 * bytes followed by 700 zero bytes.
	 */
	private byte[] getLimitedBytes(Reservation reservation) {

		byte[] temp = null;
		int read = 0;
		int bytesRead = 0;

		try {
			int threshold = Config.getXqlThresholdForXML();
			temp = new byte[threshold];
			InputStream inres = reservation.getInputStream();

			while ( (bytesRead < threshold) && ((read = inres.read(temp,bytesRead,threshold-bytesRead)) != -1) ) {
				bytesRead += read;
			}
		}
		catch(IOException io) {}

		return temp;
	}
		    
    /**
     * Parses the document at most once and returns the tree so the caller can reuse it; the result
     * is null if nothing needed parsing or if parsing yielded nothing. The VDA branch always
     * parses, applies the envelope queries and runs isDocRejected. Then every entry in _queries is
     * evaluated and stored as an attribute, and each failure is recorded as an error without
     * stopping the rest.
     */
    private IData doDocQuery(BizDocEnvelope env, byte[] temp , Reservation res, String encoding, IData docAsIData) {
		if (temp == null && res != null)	
			temp = getLimitedBytes(res);

		if ("VDA".equals(_standard)) {
	        // Kept when parsing fails, or when a tree was already passed in and the raw bytes are
	        // not read.
	        String oldCNum = "00000";

			try {
                         if (docAsIData == null) {
            	             docAsIData = parseDocument(temp, encoding);
                	     // Reads five characters starting at byte offset 23 of the raw content,
                	     // decoded with the document encoding; this line is reached only after a
                	     // successful parse.
                	     oldCNum = new String(temp,23,5,encoding);
			}
                     } catch (Exception ex) {
                         String shortmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000102", new String[]{getName()});
                         String fullmsg = ex.toString();
                         EDIDocTypeCommon.addError(env, shortmsg, fullmsg);
                     }

            if (envelopeIData != null) {
            	Enumeration e = ValuesEmulatorUtil.keys(envelopeIData);
                while (e.hasMoreElements()) {
                	String name = (String)e.nextElement();
					EnvelopeData ed = getEnvelopeData(name);

					if (ed == null)
						continue;

					String[] qry_result = null;
					Object xform_val = null;

					String e_id = ed.getId();
		            String e_xql = ed.getQuery();
					BizDocAttributeTransform e_bdat = ed.getAttributeTransform();


                     try {
						// A non-string or missing node ends in the catch below, which records an
						// error for this envelope attribute only.
						Object attribValue = (String) getInstanceId(e_xql, docAsIData);
						qry_result = new String[]{attribValue.toString()};

                         // Function -1 means no transform, so the raw query value is used.
                         if (e_bdat != null && e_bdat.getFunction() != -1)
                         	xform_val = e_bdat.apply(qry_result);
                        else
                            xform_val = attribValue;

                         if (xform_val != null) {
							// Only the SenderID and ReceiverID entries reach the envelope; other
							// envelope attribute names are evaluated but not applied.
							if (e_id.equals("SenderID"))
		                     	BizDocAttributeTransform.validateAndSetSender(env, xform_val.toString(),qry_result[0]);
							else if (e_id.equals("ReceiverID"))
							   BizDocAttributeTransform.validateAndSetReceiver(env, xform_val.toString(),qry_result[0]);
                         }
                     } catch (Exception ex) {
                         String shortmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000102", new String[]{getName()});
                         String fullmsg = ex.toString();
                         EDIDocTypeCommon.addError(env, shortmsg, fullmsg);
                     }
                }
 
            }
            // Called once per VDA document, after the parties are set, because the control-number
            // checks look up agreements by sender and receiver.
            isDocRejected(env, docAsIData, oldCNum);
        }

        // Each query runs independently: an exception in one is recorded and iteration continues,
        // and the cursor is destroyed in finally.
        if (_queries != null) {
        	 IDataCursor cur = _queries.getCursor();
	        try {
	            while (cur.hasMoreData()) {
	            	cur.next();
	                try {
	                    String attribId = cur.getKey();
	                    String query = (String) cur.getValue();

						if (docAsIData == null)  {
							docAsIData = parseDocument(temp, encoding);
						}

	                    Object attribValue = getInstanceId(query, docAsIData);
	                    setAttribute(env, attribId, attribValue, getAttributeTransform(attribId), docAsIData);
	                }
	                catch (Exception e) {
						String shortmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000102", new String[]{getName()});
						String fullmsg = e.toString();
						EDIDocTypeCommon.addError(env, shortmsg, fullmsg);
	                }
	            }
	        }
	        finally {
	        	cur.destroy();
	        }
    	}

    	return (docAsIData);
    }

    /**
     * Transforms the raw value, then stores it through the wm.tn.doc:setAttribute service.
     * Function -1 keeps the value, 99 calls the custom transform with the parsed document passed
     * as SourceDoc, and any other code uses apply. A null or blank result stores nothing; it adds
     * a Missing Required Attribute error only when the type marks the attribute required. The
     * transform argument must be non-null.
     */
    public static void setAttribute(BizDocEnvelope env, String attribId, Object value,BizDocAttributeTransform transform, IData src)
        throws Exception {

        int transformFunction = transform.getFunction();

        switch (transformFunction) {
            case -1: break;
            case 99:
                      IData pipe = IDataFactory.create
                                        (new Object[][] { { "SourceDoc", src}});
                      value = transform.applyCustom(new String[]{value ==null?null:value.toString()}, pipe);
                      break;
            default:  value = transform.apply(new String[]{value ==null?null:value.toString()});
        }

        if (value != null && value.toString().trim().length() > 0 ) {
        	IData pipe = IDataFactory.create
                (new Object[][] { {"bizdoc", env}, {"attribId", attribId}, {"attribValue", value}});
            pipe = Service.doInvoke("wm.tn.doc", "setAttribute", pipe);
        } else {
            if (env.getDocType().isAttributeRequired(attribId)) {
                BizDocAttribute attributeDef = env.getDocType().getAttribute(attribId);
                EDIDocTypeCommon.addError(env, "Missing Required Attribute: " + attributeDef.getName(),"");
            }
        }
    }


    /**
     * Check FA Status
     * @param processDocument  Configuration value.
     * @param transFAStatus Extracted from document.
     */
    private void checkFAStatus(BizDocEnvelope bizdocEnv, String processDocument, String transFAStatus) {
        // Decides from the processing setting whether the transaction's FA status rejects it. Only
        // Accepted passes FA, A and E; Not Rejected also passes P; any other setting rejects
        // nothing. A passing status other than A or FA still gets an error. Example: status P is
        // rejected under Only Accepted, but under Not Rejected it passes with an error.
        boolean rejected = false;
        String FAStatusString = EDIDocTypeCommon.getFAStatusString(transFAStatus);
        String reason = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000274", new String[]{FAStatusString});

        if ("Only Accepted".equals(processDocument)) {
            //Only Accepted
            rejected = !("FA".equals(transFAStatus) || "A".equals(transFAStatus)
							|| "E".equals(transFAStatus));

        } else if ("Not Rejected".equals(processDocument)) {
            //Not Rejected
            rejected = !("FA".equals(transFAStatus) || "A".equals(transFAStatus)
							|| "P".equals(transFAStatus) || "E".equals(transFAStatus));
        }

        if (rejected) {
            rejectDoc(bizdocEnv, reason, "Generate FA - " + FAStatusString);
        } else {
            if ("A".equals(transFAStatus) || "FA".equals(transFAStatus)) {
            	;
            } else {
           		EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000291", null), reason);
            }
        }
    }

    /**
     * A lighter reject than the protected overload: no database update, one fixed error text and
     * the given status.
     */
    private void rejectDoc(BizDocEnvelope bizdocEnv, String reason, String status) {
		bizdocEnv.setInternalPersistOption(true);
		//treat this as an internal doc(not receivable or sendable)
		EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000290", null), reason);
		bizdocEnv.setStringValue("EDI Status", status);
    }

    public String getContentType(BizDocEnvelope bizdoc) {
        return EDIDocTypeCommon.getContentType(bizdoc);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Type: " + getName() + " Standard: " + _standard + " Version " + _version +
            " Transaction: " + _transaction + " Instance Id Query: " + _iidQuery + "\n");
        return sb.toString();
    }

    /**
     * Copies by round-tripping through the stored map, so only what getIData writes and setIData
     * reads carries over.
     */
    public BizDocType copy() {
        EDITransactionDocType edt = new EDITransactionDocType();
        edt.setIData(getIData());
        return edt;
    }

    /**
     * Looks up the template for this standard, version and transaction in the WmEDIforTN package,
     * then converts the decoded bytes into an IData tree. The same pipeline carries the template
     * into the conversion call under the renamed key EDItemplate. Returns null if no template came
     * back or if the conversion produced no EDIValues.
     */
    public IData parseDocument(byte[] b, String encoding) throws Exception {
        IData retval = null;
        IData pipe = IDataFactory.create();
        IDataCursor cur = pipe.getCursor();
        cur.insertAfter("name", _transaction);
        cur.insertAfter("packageName", "WmEDIforTN");
        cur.insertAfter(KEY_STD, _standard);
        cur.insertAfter(KEY_VERSION, _version);
        Service.doInvoke(GET_TEMPLATE_SVC, pipe);
        if (cur.first("templateObject") && cur.getValue() != null) {
            cur.setKey("EDItemplate");
            String edidata = new String(b, encoding);
			if ("VDA".equals(_standard)) {
				// For VDA, every LF and CR character is removed from the whole text before
				// conversion.
				edidata = edidata.replaceAll("\n","");
				edidata = edidata.replaceAll("\r","");
			}
            // Repositions the cursor on the first entry so that edidata is inserted right after
            // it.
            cur.first();
            cur.insertAfter("edidata", edidata);
            Service.doInvoke(TO_VALUES_SVC, pipe);
            if (cur.first("EDIValues")) {
                retval = (IData) cur.getValue();
            }
        }
        return retval;
    }

    /**
     * Evaluates a slash path against the parsed tree; null data gives null. The flat-file schema
     * name is built from the fields: for example, standard X12, version 4010 and transaction 850
     * give EDIFFSchema.X12.V4010:T850. For VDA the path is rewritten by updateQuery to the
     * alternate names; other standards use the query as given.
     */
    public Object getInstanceId(String query, IData data) throws Exception {
        Object retval = null;
        if (data == null) return retval;
        WmPathItem[] path = null;
        String schema = "EDIFFSchema."+_standard+".V"+_version+":T"+_transaction;
        DocumentDefinition docDef = NodeUtil.getDocument(schema);
        interfaces.NodeUsageContainer nuc = docDef.getNodeUsageContainer();
        interfaces.NodeContainerIterator nci = nuc.getContainerIterator();
        // next() positions the iterator on the first top-level node before updateQuery reads it.
        if ("VDA".equals(_standard) && nci.next()) {
            //Use nci.getNodeUsage() to get the first element name
            StringTokenizer st = new StringTokenizer(query, "/");
            String queryNew = "";
            if(st.hasMoreTokens()) {
                queryNew = updateQuery(st, nci, st.nextToken());
            } else {
                queryNew = query;
            }

            while(st.hasMoreTokens())queryNew = queryNew + "/" + st.nextToken();
            query=queryNew;
        }
        path = WmPathInfo.parsePath(query);
        retval = IDataWmPathProcessor.getNode(data, path);
        return retval;
    }

    /**
     * Rewrites path tokens into alternate names by walking the schema. The first token must match
     * the current node's name, ignoring any [n] suffix, which is kept. The next token is then
     * sought among the related node's usages, and failing that, recursively through child
     * containers. Once a level fails to match, that token and all remaining tokens are appended
     * unchanged. Example: tokens A, B[2], C, with A and B found under alternate names a and b,
     * give /a/b[2]/C.
     */
    public String updateQuery(StringTokenizer st, interfaces.NodeContainerIterator nci, String token) {
        String newQuery = "";
        String nodeName;
        String altName;
        int index;
        boolean match=false;
        NodeUsage nu = nci.getNodeUsage();
        nodeName = nu.getName();
        altName = nu.getAlternateName();
        index = token.indexOf('[');
        if(index == -1)
            match = token.equals(nodeName);
        else
            /* If token has [#] on the end, then
             * token.substring(0, index) would chop
             * that off leaving just the name to compare
             */
            match = token.substring(0, index).equals(nodeName);


            /* If the names match,
             * Append "/" + altName + any [#]...
             * If st.hasMoreTokens(), the use
             * nu.getRelatedNode().getNodeUsages
             * to iterate to find the next match
             * for the next token.
             * If match lost, then just append
             * token on the end of newQuery
             */
        if(match) {
            // The [n] suffix is carried over so that repeated segments keep their index.
            newQuery += "/" + altName + ((index != -1) ? token.substring(index) : "");
            if(st.hasMoreTokens()) {
                token = st.nextToken();

                NodeDefinition nd = null;
                try {
                    // A node without children throws here; the rest of the path is then appended
                    // as is.
                    nd = nu.getRelatedNode();
                }catch(StorageException se) {
                    /* an exception occurs when there is nothing
                     * as a child.  Simply append the rest of the
                     * query and return immediately
                     */
                    while(st.hasMoreTokens())newQuery += "/" + st.nextToken();
                    return newQuery;
                }
                match=false;
                NodeUsage[] nodeUsages = nd.getNodeUsages();
                //Iterate through to find next token
                for(int i=0; i<nodeUsages.length; i++) {
                    NodeUsage nodeUsage = nodeUsages[i];
                    nodeName = nodeUsage.getName();
                    altName = nodeUsage.getAlternateName();
                    index = token.indexOf('[');
                    if(index == -1)
                        match = token.equals(nodeName);
                    else
                        /* If token has [#] on the end, then
                         * token.substring(0, index) would chop
                         * that off leaving just the name to compare
                         */
                        match = token.substring(0, index).equals(nodeName);
                    if(match) {
                        newQuery += "/" + altName + ((index != -1) ? token.substring(index) : "");
                        break;
                    }
                }
                if(match) {
                    /* token matched, so
                     * continue with the rest of
                     * query tokens and return */
                    while(st.hasMoreTokens())newQuery += "/" + st.nextToken();
                    return newQuery;
                } else {
                    /* no token in the nested level matched
                     * so search nested levels for match
                     */
                    interfaces.NodeContainerIterator childIterator = null;
                    // The child search uses the children of the iterator passed in, and a match
                    // there recurses so that deeper tokens can be translated too.
                    if(nci.getChildContainer() != null) {
                        childIterator = nci.getChildIterator();
                    }
                    while(childIterator != null && childIterator.next()) {
                        NodeUsage nodeUsage = childIterator.getNodeUsage();
                        nodeName = nodeUsage.getName();
                        altName = nodeUsage.getAlternateName();
                        index = token.indexOf('[');
                        if(index == -1)
                            match = token.equals(nodeName);
                        else
                            /* If token has [#] on the end, then
                             * token.substring(0, index) would chop
                             * that off leaving just the name to compare
                             */
                            match = token.substring(0, index).equals(nodeName);
                        if(match) {
                            newQuery += updateQuery(st, childIterator, token);
                            break;
                        }
                    }
                    if(!match) {
                        /* if we get here, then no
                         * match was able to be found
                         * in the current or any nested
                         * levels so just append the
                         * token on the end of the query
                         * and return
                         */
                        newQuery += "/" + token;
                        while(st.hasMoreTokens())newQuery += "/" + st.nextToken();
                    }
                    return newQuery;
                }
            } else {
                /* newQuery is matched all the way
                 * to the end, so return that as is
                 */
                return newQuery;
            }
        } else {
            /* No match was found in the current
             * level so simply append the token
             * on the end and return
             */
            newQuery += "/" + token;
            while(st.hasMoreTokens())newQuery += "/" + st.nextToken();
            return newQuery;
        }
    }

    /**
     * Checks VDA trailer counts against the records actually present. Returns false on any
     * mismatch or non-numeric count, and true otherwise: also when data is null, the standard is
     * not VDA, the first key is not a known header or no trailer exists. The header is counted
     * once, and every nested record is counted by name through countIData.
     */
    private boolean checkStructureControlNumber(BizDocEnvelope env, IData data) {
        boolean retval = true;
        Map<String,Integer> map = null;
        if (data != null && "VDA".equals(_standard)) {
			IDataCursor cur = data.getCursor();
			if (! cur.first()) {
				return true; // Empty set -> no records
			}
			String headerKey = null;
			String trailerKey = null;
            String key = cur.getKey();
            
            //Guard against a missing key at this element.
            if (key == null)
                return true;

			// VDAHeaders pairs a header key with its trailer key; the first top-level key selects
			// the pair, and if several pairs match, the last one wins.
			for (int i = 0; i<EDIdata.VDAHeaders.length; i++) {
				if (EDIdata.VDAHeaders[i][0].equals(key)) {
					headerKey = key;
					trailerKey = EDIdata.VDAHeaders[i][1];
				}
            }

            Debug.log(4, "EDI", "checkStructureControlNumber: headerKey:" + headerKey);
            if (headerKey == null)
				return true;

			map = new HashMap<String,Integer>();
			map.put(headerKey,new Integer(1));
			IData vdaRecord = (IData) cur.getValue();
			cur.destroy();
			IData trailerRecord = null;
			countIData(vdaRecord, map);
			// The trailer is looked up inside the header record; if it repeats, only its first
			// occurrence is checked.
			Object trailer = ValuesEmulator.get(vdaRecord, trailerKey);
			if (trailer instanceof IData) {
				trailerRecord = (IData) trailer;
			} else if (trailer instanceof IData[]) {
				trailerRecord = ((IData[]) trailer)[0];
			}

			if (trailerRecord == null)
				return true;

            Debug.log(4, "EDI", "checkStructureControlNumber: trailerKey:" + trailerKey);
            cur = trailerRecord.getCursor();
			while (cur.hasMoreData()) {
				cur.next();
                String fieldKey = cur.getKey();
                Debug.log(4, "EDI", "checkStructureControlNumber: fieldKey:" + fieldKey);
                // Only fields whose key contains Satzart or SA hold counts; all others are
                // skipped.
                if (! (fieldKey.contains("Satzart") || fieldKey.contains("SA") ) )
					continue;
                Debug.log(4, "EDI", "checkStructureControlNumber: fieldKey:" + fieldKey + "matches");                    
				String fieldValue = (String)cur.getValue();
				int intValue = -1;
				try {
					intValue = Integer.parseInt(fieldValue);
				}catch (NumberFormatException nfe) {
                    String msg = EDIDocTypeCommon.formatMessage( "EDIFTN.000010.000141", new String[]{ fieldValue, trailerKey, fieldKey });
					EDIDocTypeCommon.addWarning(env,msg,msg);
					retval = false;
					continue;
				}
				// The field key is split on whitespace, and the first token that names a counted
				// record is compared before the loop stops. Example: a token counted 3 against a
				// field value of 4 adds a warning and makes the result false.
				StringTokenizer st = new StringTokenizer(fieldKey);
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					Integer count = map.get(token);
					if (count == null)
						continue;
					if (intValue != count.intValue()) {
                        Debug.log(4, "EDI", "checkStructureControlNumber: fieldKey:" + fieldKey + " count does not match");
                        String msg1 = EDIDocTypeCommon.formatMessage( "EDIFTN.000010.000142",
							new String[]{trailerKey, fieldKey, token});

						String msg2 = EDIDocTypeCommon.formatMessage( "EDIFTN.000010.000143",
							new String[]{trailerKey, fieldKey, token, count.toString(), fieldValue});

						EDIDocTypeCommon.addWarning(env,msg1,msg2);
						retval = false;
					}
                Debug.log(4, "EDI", "checkStructureControlNumber: fieldKey:" + fieldKey + " count matches");
				break;
				}
			}
			cur.destroy();
		}
        return retval;
    }

    /**
     * Adds to the map how many times each key occurs as a nested record anywhere below data. A
     * single IData counts 1 and an IData[] counts its length, and both are descended into.
     * Example: key X appearing once as a three-element array and once as a single record totals 4.
     * Counts accumulate in the caller's map, which already holds the header.
     */
    private void countIData(IData data, Map<String,Integer> map) {
		if (data == null)
			return;
		IDataCursor cur = data.getCursor();
		while (cur.hasMoreData()) {
			cur.next();
			String key = cur.getKey();
			Object value = cur.getValue();

			if (value instanceof IData) {
				Integer count = map.get(key);
				if (count == null) {
					map.put(key, new Integer(1));
				} else {
					int num = count.intValue();
					Integer countInc = new Integer(num+1);
					map.put(key, countInc);
				}
				countIData((IData)value, map);
			}

			if (value instanceof IData[]){
				Integer count = map.get(key);
				int length = (((IData[])value).length);
				if (count == null) {
					map.put(key,new Integer(length));
				} else {
					int num = count.intValue();
					Integer countInc = new Integer(num+length);
					map.put(key, countInc);
				}

				IData[] valueIData = (IData[]) value;
				for (int i = 0; i < valueIData.length; i++)
					countIData(valueIData[i], map);
			}
		}
		cur.destroy();
    }

    public String getInstanceIdQuery() {
        return _iidQuery;
    }

    public void setInstanceIdQuery(String query, String s, String s1) {
        _iidQuery = query;
    }

    /**
     * Writes this type's fields onto the superclass map under the keys setIData reads back, so the
     * two methods must stay in step.
     */
    public IData getIData() {
        IData idata = super.getIData();
        ValuesEmulatorUtil.put(idata, KEY_STD, _standard);
        ValuesEmulatorUtil.put(idata, KEY_VERSION, _version);
        ValuesEmulatorUtil.put(idata, "transaction", _transaction);
        ValuesEmulatorUtil.put(idata, "VERSION_NO", VERSION_NO);
        ValuesEmulatorUtil.put(idata, "iidQuery", _iidQuery);
        ValuesEmulatorUtil.put(idata, "queries", _queries);
        ValuesEmulatorUtil.put(idata, "envelopeIData", envelopeIData);
        return idata;
    }

    public static IData create() {
        return new EDITransactionDocType();
    }

    /**
     * Restores the fields. A missing queries map becomes an empty one, but envelopeIData may stay
     * null.
     */
    public void setIData(IData idata) {
        super.setIData(idata);
        _standard = ValuesEmulator.getString(idata, KEY_STD);
        _version = ValuesEmulator.getString(idata, KEY_VERSION);
        _transaction = ValuesEmulator.getString(idata, "transaction");

        _iidQuery = ValuesEmulator.getString(idata, "iidQuery");
        _queries = (IData) ValuesEmulator.get(idata, QUERY_KEY);
        if (_queries == null) _queries = IDataFactory.create();

		envelopeIData = (IData) ValuesEmulator.get(idata, "envelopeIData");
    }

    /**
     * Replaces the bytes of an existing EDIdata part; otherwise adds one labelled with
     * EDIDocTypeCommon's encoding rather than the pipeline's.
     */
    public void setContentBytes(BizDocEnvelope env, byte[] data) {
        BizDocContentPart part = env.getContentPart("EDIdata");
        if (part != null)
            part.setBytes(data);
        else
            env.addContentPart("EDIdata", KEY_CONTENTTYPE + "; charset=" + EDIDocTypeCommon.getEncoding(), data, 0);
    }

    public byte[] getContentBytes(BizDocEnvelope bizdoc) {
        BizDocContentPart part = bizdoc.getContentPart("EDIdata");
        if (part != null)
            return part.getBytes();
        return null;
    }

    public String getFtpFileExtension(BizDocEnvelope bizdoc) {
        return "edi";
    }

    public IData createPipeline(BizDocEnvelope bizdoc) throws BizDocTypeException {
        return EDIDocTypeCommon.createPipeline(bizdoc);
    }

    public static void main(String[] args) {
        IData d = IDataFactory.create(new Object[][]{{"a", "value"}});
        IData d1 = IDataFactory.create(new Object[][]{{"root", d}});
        String result = null;
        String query = "/root/a";
        WmPathItem[] path = WmPathInfo.parsePath(query);
        result = (String) IDataWmPathProcessor.getNode(d1, path);
        String message = EDIDocTypeCommon.formatMessage( "EDIFTN.000010.000104", new String[] {"one", "two"});
        message = EDIDocTypeCommon.formatMessage( "EDIFTN.000010.000106", null);
    }

    public Object getDeliveryContent(BizDocEnvelope bizdoc) throws IOException {
        BizDocContentPart part = bizdoc.getContentPart("EDIdata");
        if (part != null)
            return part.getContent();
        return null;
    }

    public String getStandard() {
        return _standard;
    }
    public String getVersion() {
        return _version;
    }
    public String getTransaction() {
        return _transaction;
    }

    public String getDisplayName() {
        return "EDI Transaction";
    }

    public String getEditorName() {
        return "com.wm.edi.ui.client.EDIDocTypeEditor";
    }

    /**
     * Only the query string is kept, keyed by the attribute's ID.
     */
    public void setAttributeQuery(BizDocAttribute attribute, String query, String contentPart, String ffSchema) {
        ValuesEmulator.put(_queries, attribute.getId(), query);
    }

    /**
     * Replaces the map instead of emptying it, so a caller still holding the map from
     * getAttributeQueries keeps the old entries.
     */
    public void clearAttributeQueries() {
        _queries = IDataFactory.create();
    }

    public String getAttributeQuery(String id) {
        if (_queries == null) _queries = IDataFactory.create();
        return ValuesEmulator.getString(_queries, id);
    }

    public IData getAttributeQueries() {
        return _queries;
    }
	/**
	 * Builds a reader over the part's bytes, decoded with the charset from its MIME type after
	 * converting that name from IANA to Java naming.
	 */
	public Reader getFormattedContentPart(BizDocEnvelope bizdoc, String partName)
	{
        BizDocContentPart part = bizdoc.getContentPart(partName);
		String mimeType = part.getMimeType();
	
		/*
		 * Extract encoding from the mime type. 
		 * Note the encoding string is in IANA format.
		 */
		String encoding =BizDocContentPart.getFromMimeType(mimeType,"encoding");
		
		/*
		 * Get the java encoding name from the IANA name.
		 */
		String javaEncoding = EncodingNames.getJavaName(encoding);
		
        byte[] partInByte = part.getBytes();
        return new EDIDocReader(new ByteArrayInputStream(partInByte), javaEncoding);
	}

    public boolean isFormattedContentPart(BizDocEnvelope bizdoc, String partName)
	{
		// Only the edidata part, matched without regard to case, of a document that is not large
		// and whose type string does not mention VDA counts as formatted content.
		if ("edidata".equalsIgnoreCase(partName) 
            && !(bizdoc.isLargeDocument())
            && !(bizdoc.getDocType().toString().contains("VDA"))) {
			return(true);
		}
		else {
			return(false);
        }
	}
}
