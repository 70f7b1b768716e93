/*
 * Recognizes inbound EDI interchanges, turns each into an envelope business document, and submits
 * its groups and transactions as separate documents. isType and recognize decide whether a
 * pipeline belongs to this type. createEnvelope then drives an EnvelopeStatus through a fixed
 * sequence: read pipeline values, split multiple interchanges, load trading partner settings,
 * check the control number, optionally build functional acknowledgments (FAs), submit the
 * children, and record results under "envelopeDocuments". Two thread locals carry the transport
 * protocol from recognize to the envelope attributes. reprocessDocument repeats this flow for a
 * stored document while holding a status lock.
 */
package wm.b2b.editn;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BDRelationshipOperations;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.doc.BizDocAttributeTransform;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocRelationship;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAException;
import com.wm.app.tn.tpa.TPALock;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.tpa.TPAStoreException;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.edi.EDIBizDocEnvelope;
import com.wm.edi.ui.client.EDIEnvelopeDocTypeEditor;
import com.wm.lang.ns.NSName;
import com.wm.util.EncodingNames;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import wm.b2b.editn.db.CntrlNumDBOps;
import wm.b2b.editn.db.DBConst;
import wm.b2b.editn.db.DuplicateControlNumberException;
import wm.b2b.editn.db.FADBConst;
import wm.b2b.editn.db.InvalidControlNumberException;
import wm.b2b.editn.db.ItemNotFoundException;
import wm.b2b.editn.db.OutOfSequenceControlNumberException;
import wm.b2b.editn.db.StatusDBops;

/**
 * Document type for EDI envelopes. It separates the groups/transactions
 * from the envelope and submits them individually.
 *
 * @see EDIGroupDocType
 */
public class EDIEnvelopeDocType extends BizDocType {
       
    /**
     * Extracts the interchange details of the document into the pipeline.
     * */
    public final static NSName SVC_GETDETAILS = NSName.create("wm.b2b.editn:getICDetail");
    
    public final static NSName SVC_ENVPROCESS = NSName.create("wm.b2b.edi:envelopeProcess");
    
    /**
     * Routes the XML representation of the envelope, group, or transaction.
     * */
    public final static NSName SVC_RECV = NSName.create("wm.tn.doc.xml:routeXml");
    
    /**
     * Recognizes group or transaction documents.
     * */
    public final static NSName SVC_RECOG = NSName.create("wm.tn.doc:recognize");
    
    /**
     * Logging service.
     * */
    public static final NSName SVC_LOG = NSName.create("wm.tn:log");
    
    /**
     * Standard names compared by exact match. "X12", "UCS" and "VICS" share one set of branches
     * (group-level FA, ISA re-enveloping). "UNEDIFACT", "EANCOM" and "ODETTE" are matched without
     * case and share the UNB-based branches.
     */
    private static final String STD_X12 = "X12";
    private static final String STD_UNEDIFACT = "UNEDIFACT";
    
    
    public static final String KEY_STD = "standard";
    /**
     * Mutable and shared by every instance and thread. createEnvelope compares it with this same
     * default value, adds a message to the envelope when it differs, and then writes the default
     * back.
     */
    public static String envelopeSchemaUsed = "wm.b2b.editn.rec:EDIHEADERS";
    
    
    /**
     * Pipeline keys. KEY_EDIDATA holds the raw interchange as a String, byte[] or InputStream.
     * KEY_EDIENV holds the parsed envelope as one IData or an IData[] for several interchanges.
     * The group and transaction keys carry a single child into a nested submission.
     */
    public static final String KEY_EDIDATA = "edidata";
    public static final String KEY_EDIENV = "editn_env";
    public static final String KEY_EDIGRP = "editn_grp";
    public static final String KEY_EDIXTN = "editn_xtn";
    
    public static final String KEY_DOCID = "DocumentID";
    public static final String KEY_ENVID = "EnvelopeID";
    public static final String KEY_GROUPID = "GroupID";
    public static final String KEY_SENDERID = "SenderID";
    public static final String KEY_RECEIVERID = "ReceiverID";

    public static final String KEY_ERRORS = "errors";
    
    public static final String KEY_RELDOCID = "relatedDocID";

    /**
     * A MIME type rather than a pipeline key. Every "EDIdata" content part gets this type plus a
     * "; charset=" suffix naming the encoding.
     */
    public static final String KEY_CONTENTTYPE = "application/EDI";

    /**
     * KEY_RESERVATION_ID marks a Reservation that holds large content inside an envelope's details
     * or a transaction pipeline. KEY_MAIN_RID is placed in the top-level pipeline by isType once
     * the raw stream has been spooled into a Reservation, so later reads reopen that Reservation
     * instead of the used-up stream.
     */
    public static final String KEY_RESERVATION_ID = "_RID_";
    public static final String KEY_MAIN_RID = "_MAIN_RID_";


    public static final String ENV_PREFIX = "EDI_ENV"; 
    
    /**
     * Keys for the qualifier and identifier pairs kept in envelope, group and transaction IData.
     * KEY_SENDERID and KEY_RECEIVERID hold the combined internal IDs. These hold the separate
     * parts that are shown on the document.
     */
    public static final String KEY_BATCH ="Batch"; 
    public static final String KEY_SQ ="SenderQualifier"; 
    public static final String KEY_SID ="SenderIdentifier"; 
    public static final String KEY_RQ ="ReceiverQualifier"; 
    public static final String KEY_RID ="ReceiverIdentifier";
    public static final String KEY_ENCODINGUSED ="encodingUsed";
    public static final String KEY_ACKREQUESTED ="ACKrequested";
    public static final String KEY_ENVELOPECONTROLNUMBERSTATUS ="envelopeControlNumberStatus";
    public static final String KEY_GROUPCONTROLNUMBERSTATUS = "groupControlNumberStatus";
    /**
     * Written into the serialized form by getIData next to the standard.
     */
    private static final String VERSION_NO = "1.0";
    static final NSName EDIENV_VALIDATION_SVC =
        NSName.create("wm.b2b.editn:validateEnvelope");
    /**
     * Filled from the "standard" key in setIData. checkStandard compares against it, and
     * EnvelopeStatus copies it to choose standard-specific branches.
     */
    private String _standard;
    
    // per thread: a document's recognize and processing run on its own thread
    private static final ThreadLocal<String> transportProtocol = new ThreadLocal<String>();
    /**
     * Filled by EnvelopeStatus.getSettings from the default TPA's "EDITransportMedia". setBDEVars
     * uses it only when transportProtocol is null, then removes both values so nothing carries
     * over to the next document on a pooled thread.
     */
    private static final ThreadLocal<String> transportProtocolFromTPA = new ThreadLocal<String>();
    /** Flag indicating that duplicate/out of sequence is ignored */
    public static final int IGNORE = 1;
    /** Flag indicating that duplicate/out of sequence is rejected */
    public static final int REJECT = 2;
    /** Flag indicating that duplicate/out of sequence noted */
    public static final int NOTE = 3;
    
    /**
     * Creates a new EDIEnvelopeDocType.
     */
    public EDIEnvelopeDocType() {
        // Each instance validates through the envelope validation service named above.
        setValidationService(EDIENV_VALIDATION_SVC);
    }

    /**
     * Create a new EDIEnvelopeDocType with the passed in IData 
     * representation.
     * @param in the IData representation of the EDIEnvelopeDocType
     */
    public EDIEnvelopeDocType(IData in) { setIData(in); }

    /**
     * See {@link com.wm.app.tn.doc.BizDocType#isType(IData)}
     */
    public boolean isType(IData in) {
        // Claims a pipeline that already has a parsed envelope. Otherwise it reads up to 1024
        // characters of raw content and claims anything that, once trimmed, does not begin with
        // "STX". For an InputStream it also replaces the stream in the pipeline, because reading
        // the sample would otherwise use up the content that later steps need.
        boolean retval = false;

        // check for envelope
        IDataCursor hc = in.getCursor();
        // A parsed envelope is enough. The raw content is not examined in that case.
        if (hc.first(KEY_EDIENV)) {
            retval = true;
        }

        // check for document
        else if (hc.first(KEY_EDIDATA)) {
            // check the object stored under edidata
            Object o = hc.getValue();
            // A per-document "encoding" entry takes precedence over the shared default. It is used
            // only to decode the sample bytes.
            String encoding = (String)IDataUtil.get(hc, "encoding");
            if (encoding == null) encoding = EDIDocTypeCommon.getEncoding();

            // read the start of the document
            String start = null;
            // Starts as the sample size and is then replaced by the number of bytes actually read
            // or held, so the String below decodes only real data.
            int len = 1024;
            if (o instanceof InputStream) {
                byte[] tmp = null;
                try {
                    // A Reservation recorded by an earlier call means the stream was already
                    // spooled. A fresh stream from it supplies the sample, and a second fresh
                    // stream replaces the pipeline entry, so every reader starts at byte 0.
                    if (hc.first(KEY_MAIN_RID)) {
                        // this means a Reservation and a stream exist
                        // Reservation
                        o = hc.getValue();
                        // And InputStream
                        InputStream is = ((Reservation)o).getInputStream();
                        tmp = new byte[len];
                        // read may return fewer than 1024 bytes. On an empty Reservation it
                        // returns -1, the String constructor below throws, the catch prints the
                        // trace, start stays null, and the method returns false.
                        len = is.read(tmp);
                        is.close();
                        // put the stream back in the pipeline
                        is = ((Reservation)o).getInputStream();
                        // Removes the stream the sample was read from before inserting an unread
                        // one under the same key.
                        if (hc.first(KEY_EDIDATA)) hc.delete();
                        hc.insertAfter(KEY_EDIDATA, is);
                    } else {
                        // Positions the cursor on the edidata entry so the delete below removes
                        // that entry and the insert puts its replacement in the same place.
                        hc.first(KEY_EDIDATA);

                        // Reads the whole stream. Content at or below the large-document threshold
                        // comes back as a byte[]; larger content comes back as a Reservation in
                        // tspace.
                        o = streamToBytesOrReservation(in);
                        if (o instanceof byte[]) {
                            // just hold onto the byte array
                            hc.delete();
                            // From here on edidata holds a byte array. A later isType or recognize
                            // therefore takes the byte[] branch instead of finding a used-up
                            // stream.
                            hc.insertAfter(KEY_EDIDATA, o);
                            tmp = (byte[])o;
                            // Clips the sample to short content. For example, a 300-byte document
                            // gives len 300, so only those 300 bytes are decoded.
                            if (tmp.length < len) {
                                len = tmp.length;
                            }
                        } else if (o instanceof Reservation) {
                            // this is a Reservation object
                            InputStream is = ((Reservation)o).getInputStream();
                            tmp = new byte[len];
                            len = is.read(tmp);
                            is.close();

                            // put the stream back in the pipeline
                            is = ((Reservation)o).getInputStream();
                            hc.delete();
                            hc.insertAfter(KEY_EDIDATA, is);
                            
                            // note that we have a Reservation
                            hc.insertAfter(KEY_MAIN_RID, o);
                        }
                    }

                    if (tmp != null) {
                        // With an unsupported encoding the constructor throws, the catch prints
                        // it, and start stays null, so a stream-backed document is then not
                        // claimed.
                        start = new String(tmp, 0, len, encoding);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (o instanceof byte[]) {
                // byte array
                if (((byte[])o).length < len) len = ((byte[])o).length;
                // For byte content the sample is the first min(length, 1024) bytes. An unsupported
                // encoding is swallowed, which leaves start null and the result false.
                try {
                    start = new String((byte[])o, 0, len, encoding);
                } catch (UnsupportedEncodingException ex) {
                }
            } else if (o instanceof String) {
                start = (String)o;
            }

            // anything that does not start with STX is treated as EDI
            if (start != null) {
                // A String is taken whole above and clipped here to 1024 characters. Trimming
                // means leading whitespace or line breaks do not hide an "STX" prefix.
                len = start.length() > 1024 ? 1024 : start.length();
                String copy = start.substring(0, len);
                copy = copy.trim();
                // Only the "STX" prefix is rejected. Any other non-null sample, even one that is
                // not valid EDI, makes isType return true.
                if (copy.startsWith("STX")) {
                    retval = false;
                } else {
                    retval = true;
                }
            }
        }

        // Runs on every path so the cursor is released before returning.
        hc.destroy();
        return retval;
    }

    /**
     * See {@link com.wm.app.tn.doc.BizDocType#recognize(IData)}
     */
    public boolean recognize(IData in) throws BizDocTypeException {

        IDataCursor hc = in.getCursor();
        
        IData tn_params = (IData)ValuesEmulator.get(in, "TN_parms");
        // Stored before any branch so that setBDEVars, later on the same thread, can stamp "EDI
        // Transport Media". A pipeline without TN_parms or without "protocol" stores null, and
        // setBDEVars then falls back to the TPA value.
        transportProtocol.set(ValuesEmulator.getString(tn_params,"protocol"));
        
        // A pipeline that already holds a parsed envelope only needs its standard compared with
        // this type's standard.
        if (hc.first(KEY_EDIENV)) {
            hc.destroy();
            // check the standard
            return checkStandard(in);
        } else if (hc.first(KEY_EDIDATA)) {
            try {
                hc.destroy();
                
                // Fills the pipeline with interchange details. The decision then depends only on
                // the "standard" key that checkStandard reads.
                Service.doInvoke(EDIEnvelopeDocType.SVC_GETDETAILS, in);
                
                // check the standard
                return checkStandard(in);
            } catch (Exception e) {
                // Any failure while extracting details becomes a BizDocTypeException that carries
                // the original exception, so recognition fails instead of returning false.
                BizDocTypeException bde = new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000208", null));
                bde.addException(e);

                throw bde;
            }
        }
        
        // A pipeline with neither a parsed envelope nor raw data is never this type.
        return false;
    }
    
    //Internal class to enclose the envelope status
    static class EnvelopeStatus {
        /**
         * Per-envelope working state shared by steps that callers run in a fixed order:
         * getPipelineVars, splitEnvelopes, submitEnvelopes, getSettings, setBDEVars,
         * isDocRejected, getRoutingInfo, setCID, and then FA generation and child submission. Each
         * step reads fields that earlier steps filled, so reordering the calls leaves fields null
         * or at their defaults.
         */
        Values result ;
        IData in;
        /**
         * bizdocEnv is the document handed back to the caller. tempBizdocEnv receives the same
         * sender, receiver, ID and content, but the status "Persisted" and the user status
         * "Original EDI Envelope". createEnvelope persists it only when the TPA asks for the
         * original envelope to be kept, and deletes it again at the end.
         */
        BizDocEnvelope bizdocEnv;
        BizDocEnvelope tempBizdocEnv;
        /**
         * Replaced in createEnvelope by the TPA's "documentPersistOrder", which can be null when
         * the key is absent. "EnvelopeFirst" makes createEnvelope route the envelope before its
         * children, and makes submitChildren use recognize rather than routeXml for groups.
         */
        String documentPersistOrder = "EnvelopeLast";
        boolean resubmit;
        boolean force;
        String batch;
        String version;
        /**
         * Exactly one of these is filled by getPipelineVars. envs is filled for an IData[],
         * envelope for a single IData. splitEnvelopes may later point envelope at one element of
         * envs.
         */
        IData[] envs;
        IData envelope;

        //TPA
        IData defaultTPAData = null;

        Vector vEnvelopes;

        /**
         * Envelope-relationship settings from getEnvInfo. When non-null, IDs are built from GS
         * qualifiers, control numbers are kept by qualifier and identifier, and the user TPA
         * lookup is skipped.
         */
        IData envInfo = null;

        /**
         * Derived in getSettings from the test indicator, and possibly overridden by the TPA
         * "processingMode". prodMode keys the control-number table, and mode is written to the
         * "EDI Processing Mode" attribute.
         */
        int prodMode = DBConst.PROD_MODE_OTHER;
        String mode =  "Custom";
        String FAReconciliation = "false";
        /**
         * Filled from the INBOUND "createDoc" setting. While false, FA messages are passed a null
         * document instead of bizdocEnv, and children are related only when the envelope has
         * already been persisted.
         */
        boolean createDoc = true;

        String internalID;
        CntrlNumDBOps cndb;
        String _encoding; 
        String _standard; 
        boolean ACKrequested = false;
        /**
         * -1 makes the loop in submitEnvelopes run zero times, which is the case for a single
         * interchange. splitEnvelopes sets it to envs.length, or to one less when only the last
         * interchange stays with this status.
         */
        int endEnv = -1;
        /**
         * The envelope control number, parsed in getSettings. The sentinel
         * BIG_DECIMAL_NEGATIVE_ONE marks text that could not be parsed, and
         * validateControlNumberParsed turns that sentinel into an InvalidControlNumberException.
         */
        BigDecimal cnum;
        IData details  ;
        String senderID; 
        String receiverID; 
        String senderIdentifier; 
        String senderQualifier; 
        String receiverIdentifier; 
        String receiverQualifier; 
        /**
         * Envelope validation errors read from the parsed envelope. Only the first entry's
         * "errorMessage" is reported, by shouldSplit.
         */
        IData[] hasError = null;
        String groupType; 
        String controlNumber; 
        IData userTPAData;
        /**
         * Validate flag of the first matching routing rule. getRoutingInfo sets it and shouldSplit
         * reads it, so shouldSplit must not run before getRoutingInfo.
         */
        String _shouldValidate;
        BizDocType _docType;
        /**
         * splitOption comes from the user TPA and defaultSplOption from the default TPA
         * ("Transaction" when absent). Group and transaction pipelines split a child out only for
         * "Group" or "Transaction".
         */
        String splitOption;
        String defaultSplOption;
        /**
         * GS-level qualifiers. They start as the envelope qualifiers and are replaced by the
         * INBOUND GSSenderQual and GSReceiverQual unless those are empty or "*".
         */
        String GSSqual;
        String GSRqual;
        /**
         * Envelope numbers are checked by default and group numbers are not. loadCntrlNum
         * overrides both from each ControlNumberManagement block it is given.
         */
        boolean verifyEnvCtrl = true;
        boolean verifyGrpCtrl = false;
        /**
         * Each action is one of IGNORE, REJECT or NOTE. The envelope-level values default to NOTE
         * (record an error but keep processing) until a ControlNumberManagement block says
         * otherwise.
         */
        int dupAction = EDIEnvelopeDocType.NOTE;
        int outOfSequenceAction = EDIEnvelopeDocType.NOTE;  
        int defaultGroupDupAction = EDIEnvelopeDocType.NOTE;
        int defaultGroupOutOfSequenceAction = EDIEnvelopeDocType.NOTE;  
        /**
         * FA option defaults. loadFAGenerationOptions replaces a value only when the configured
         * string is one of its listed values, so a misspelled setting keeps the earlier value.
         */
        String autoGenerateFA = "Off";
        String FALevel = "Default";
        String processDocument = "All";
        String generateControlNumber = "FromInboundDocument";
        String syntaxErrorStatus = "Rejected";
        String logicalErrorStatus = "Rejected";
        String childTransactionRejectedStatus = "Rejected";
        /**
         * Overwritten by setFAStatus with a status code such as "A" or "R". The rejection checks
         * after FA generation compare against those codes.
         */
        String envelopeFAStatus = "Accepted";

        // MessageIdentifier from TPA 
        IData faMessageIdentificationInfo = null;

        // FA data
        String FAData = null;
        /**
         * One FA document per group is appended to FADataVector and one status to FAStatusVector.
         * submitFAVector wraps all the documents in a single interchange, and
         * setFAStatusForAllGroups merges the statuses.
         */
        Vector<String> FADataVector = null;
        Vector<IData> FAStatusVector = null;

        /**
         * FA sender and receiver default to the INVALID_ID value. getSettings replaces them with
         * the swapped envelope IDs, or with the OUTBOUND FAGeneration settings when present.
         */
        String FASenderID ="000000000000000000000000";
        String FAReceiverID ="000000000000000000000000";
        String syntaxIdentifier;
        String directoryVersionNumber;
        String syntaxReleaseNumber;
        /**
         * These two flags are only ever switched on. Once a TPA layer sets them, a later layer
         * cannot turn them off.
         */
        boolean FAAddGroup = false; 
        boolean FACtlNumberWleadingZero = false; 

        String tpaUsageMessage = null;

        BizDocEnvelope FAbde = null;

        /**
         * Written by isDocRejected and forwarded to each child pipeline under
         * KEY_ENVELOPECONTROLNUMBERSTATUS. reprocessDocument replaces it with the stored
         * attribute.
         */
        String envelopeControlNumberStatus = "Not Validated";

        String userFFSchemaForEnvelope;
        boolean persistOriginalEnvelope = false;

        /**
         * Only group and envelope document types are accepted, because only they give a standard.
         * Any other type, or null, raises an exception naming the class or "null". The default TPA
         * is loaded here, so every later step can read it without a null check on load failure.
         */
        public EnvelopeStatus(IData in, BizDocType docType)
                throws BizDocTypeException {
            this.in = in;
            _docType = docType;

            if (_docType instanceof EDIGroupDocType) {
                _standard = ((EDIGroupDocType)_docType).getStandard();
            } else if (_docType instanceof EDIEnvelopeDocType) {
                _standard = ((EDIEnvelopeDocType)_docType)._standard;
            } else {
                String msg = "null";
                if (_docType != null) {
                    msg = _docType.getClass().getName();
                }

                throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000217",new String[]{msg}));
            }
            
            result = new Values();
            
            // get the default TPA
            try {
                defaultTPAData = EDIDocTypeCommon.getDefaultTPAData();
            } catch (Exception e) {
                throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000217", new String[]{e.toString()}));
            }
        }
        
        public void getPipelineVars() throws BizDocTypeException {
            
            // Two fresh envelope documents are made on every call. reprocessDocument replaces
            // bizdocEnv afterwards, so the fresh one is discarded there.
            bizdocEnv = _docType.newEnvelope();
            tempBizdocEnv = _docType.newEnvelope();
            // VDA envelopes are not persisted through bizdocEnv.
            if ("VDA".equals(_standard)) {
                bizdocEnv.setInternalPersistOption(false);
            }

            // The resubmit, force and batch flags are read once here and copied into every child
            // pipeline built later.
            resubmit = getResubmitInd(in);
            force = getSwitchInd(in);
            batch = getBatchInd(in);
            version = ValuesEmulator.getString(in, "version");
            
            _encoding = ValuesEmulator.getString(in, KEY_ENCODINGUSED);
            
            // The parsed envelope decides the path. An IData[] means possibly several
            // interchanges; a single IData means one. Anything else, or nothing, is a recognition
            // error.
            Object ediObj = ValuesEmulatorUtil.get(in, KEY_EDIENV);
            
            // With several interchanges, the syntax fields come from the first element only, even
            // when a later interchange is the one processed here.
            if (ediObj instanceof IData[]) {
                envs = (IData[])ediObj;

                syntaxIdentifier = ValuesEmulator.getString(envs[0], "SyntaxIdentifier");
                directoryVersionNumber = ValuesEmulator.getString(envs[0], "DirectoryVersionNumber");
                syntaxReleaseNumber = ValuesEmulator.getString(envs[0], "SyntaxReleaseNumber");
            } else if (ediObj instanceof IData) {
                envelope = (IData)ediObj;

                syntaxIdentifier = ValuesEmulator.getString(envelope, "SyntaxIdentifier");
                directoryVersionNumber = ValuesEmulator.getString(envelope, "DirectoryVersionNumber");
                syntaxReleaseNumber = ValuesEmulator.getString(envelope, "SyntaxReleaseNumber");
            } else if (ediObj == null) {
                throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000202", null));
            } else {
                String pattern = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000204", null);
                String message = MessageFormat.format(pattern, new String[] { ediObj.getClass().getName() });
                throw new BizDocTypeException(message);
            }
        }
        
        
        /**
         * With more than one interchange, either every one is submitted separately under a
         * container document, or, when persistMultipleDocEnvelope is "false", all but the last are
         * submitted and the last stays with this status. For example, three interchanges with the
         * setting "false" give endEnv 2: envs[0] and envs[1] are submitted and envs[2] becomes
         * envelope. With the container option, envelope stays null, so createEnvelope does no
         * further processing and returns the container. An empty array leaves envelope null and
         * raises nothing.
         */
        public void splitEnvelopes() throws BizDocTypeException {
            //if the message has multiple envelopes, split them
            if (envs != null) {
                if (envs.length > 1) {
                    endEnv = envs.length;
                    //If persistMultipleDocEnvelope is "false" the multiple envelopes
                    //are not persisted and only the last envelope is processed here
                    
                    
                    String test = (String)EDIDocTypeCommon.getIDataValuebyPath(defaultTPAData, "persistMultipleDocEnvelope");
                    
                    // A missing setting counts as true. Only "false", in any case, turns the
                    // container off.
                    boolean persistMulDocEnvelope =  !"false".equalsIgnoreCase(test);
                    internalID = null;
                    
                    // The flag is written back into the pipeline so later steps can see that the
                    // extra interchanges were not kept together.
                    if (!persistMulDocEnvelope) {
                        endEnv --;
                        envelope = envs[endEnv]; //only the last one
                        ValuesEmulator.put(in,  "persistMultipleDocEnvelope", "false");
                    } else {
                        //create a bizdoc that encapsulates the others;
                        //its id will then be associated with each child
                        
                        Object r = ValuesEmulator.get(in, KEY_MAIN_RID);
                        // Without a recorded Reservation, the raw content is held in the pipeline
                        // and copied into both documents.
                        if (r == null) {
                            Object o = ValuesEmulatorUtil.get(in, KEY_EDIDATA);
                            if (o instanceof byte[]) {
                                setContentBytes(bizdocEnv, (byte[])o, _encoding);
                                setContentBytes(tempBizdocEnv, (byte[])o, _encoding);
                            } else if(o instanceof String) {
                                try {
                                    setContentBytes(bizdocEnv, ((String)o).getBytes(_encoding), _encoding);
                                    setContentBytes(tempBizdocEnv, ((String)o).getBytes(_encoding), _encoding);
                                } catch (UnsupportedEncodingException u) {
                                    String em = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000214", new String[] {_encoding});
                                     
                                    throw new BizDocTypeException(em);
                                }
                            } else {
                                // Content of any other type, such as a stream, leaves the
                                // container without inline content.
                                bizdocEnv.setContentBytes(null);
                                tempBizdocEnv.setContentBytes(null);
                            }
                        } else {

                            //add the stream content part
                            bizdocEnv.addContentPart("EDIdata", EDIEnvelopeDocType.KEY_CONTENTTYPE 
                                    + "; charset=" + _encoding, 0, -1, "tspace", (Reservation)r);
                            // Clearing inline content leaves the tspace part that was just added
                            // as the only content reference. Its length -1 means the size is taken
                            // from the Reservation.
                            bizdocEnv.setContent(null);
                            //Create a tempory envelope for the trackEDI
                            tempBizdocEnv.addContentPart("EDIdata", EDIEnvelopeDocType.KEY_CONTENTTYPE 
                                    + "; charset=" + _encoding, 0, -1, "tspace", (Reservation)r);
                            tempBizdocEnv.setContent(null);
                        }

                        // The container disables acknowledgment and marks itself processed,
                        // because the real processing happens in the separately submitted
                        // interchanges.
                        bizdocEnv.setStringValue("EDI Batch", batch);
                        bizdocEnv.setStringValue("EDI Acknowledgment", "DISABLE");
                        
                        bizdocEnv.setStringValue("EDI Version", version);

                        bizdocEnv.setStringValue("EDI Outbound FA", "False");
                        bizdocEnv.setStringValue("EDI Status", "Processed");
                        tempBizdocEnv.setStringValue("EDI Status", "Persisted");
                        // The container does not belong to a partner, so sender and receiver are
                        // set to the INVALID_ID value and the document ID is cleared.
                        bizdocEnv.setReceiverId("000000000000000000000000");
                        bizdocEnv.setSenderId("000000000000000000000000");
                        //make sure no docId has been set
                        bizdocEnv.setDocumentId(null);
                        // A non-null internalID tells submitEnvelopes to relate each persisted
                        // child to this container.
                        internalID = bizdocEnv.getInternalId();
                    }
                } else if (envs.length == 1) {
                    if (envs[0] != null) {
                        envelope = envs[0]; //single envelope
                    }
                    
                }
            } else { //No multiple envelope
                // Reached only for a single parsed envelope, so a null envelope here means the
                // parsed input held no usable envelope.
                if (envelope == null) {
                    String message = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000206", null);
                    throw new BizDocTypeException(message);
                }
            }   
        }
        
        /**
         * Each selected interchange goes through a fresh pipeline, so it is recognized as a
         * separate document. Any failure stops the loop and is rethrown as a BizDocTypeException,
         * so later interchanges are not submitted. The results of the nested calls are collected
         * into the caller's "envelopeDocuments".
         */
        public void submitEnvelopes() throws BizDocTypeException {
            if (envs != null) {
                vEnvelopes = new Vector();
                
                for (int i = 0; i < endEnv; i++) {
                    try {
                        IData newPipe = IDataFactory.create();
                     
                        ValuesEmulator.put(newPipe, KEY_EDIENV, envs[i]);

                        String envStandard = ValuesEmulator.getString(envs[i], "standard");
                        String envVersion = ValuesEmulator.getString(envs[i], "version");

                        // The interchange's own standard and version are used, which can differ
                        // from those of the first element.
                        ValuesEmulator.put(newPipe, KEY_STD, envStandard);

                        ValuesEmulator.put(newPipe, "version", envVersion);
                        ValuesEmulator.put(newPipe, KEY_ENCODINGUSED, _encoding);
                        ValuesEmulator.put(newPipe, "batch", batch);
            
                        String groupType = ValuesEmulator.getString(envs[i], "GroupType");

                        ValuesEmulator.put(newPipe, "GroupType", groupType);

                        // Only the presence of the key matters to getSwitchInd, so "true" is just
                        // a marker.
                        if (force) {
                            ValuesEmulator.put(newPipe, "$wmEDIForceSwitch", "true");
                        }
         
                        // Without resubmit, a "$wmEDIResubmitSwitch" entry is added.
                        // getResubmitInd returns false as soon as the key exists, whatever its
                        // value, so nested calls also do not resubmit.
                        if (resubmit) {
                            Service.doInvoke(EDIEnvelopeDocType.SVC_RECV, newPipe);
                        } else {
                            ValuesEmulator.put(newPipe, "$wmEDIResubmitSwitch", "false");
                            Service.doInvoke(EDIEnvelopeDocType.SVC_RECOG, newPipe); 
                        }
                        
                        // Relationships are recorded only in container mode, and only for children
                        // the nested call actually persisted.
                        if (internalID != null) {
                            BizDocEnvelope temp = (BizDocEnvelope)ValuesEmulator.get(newPipe, "bizdoc");
                            
                            if (temp.isPersisted()) {
                                if (EDIDocTypeCommon.useNewRelationshipLabel()) {
                                    bizdocEnv.addRelationship(internalID, temp.getInternalId(), "Multiple Envelope - Envelope");
                                } else {
                                    bizdocEnv.addRelationship(internalID, temp.getInternalId(), "EDI Envelope");
                                }
                            }
                        }

                        // Each nested call can report its own envelope results. Those that do are
                        // gathered in order.
                        Values v = (Values)ValuesEmulator.get(newPipe, "envelopeDocuments");

                        if (v != null) {
                            vEnvelopes.addElement(v);
                        }
                    } catch (Exception e) {
                        throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000216", new String[]{e.toString()}));
                    }
                }
                
                // vEnvelopes is always created above, so this only skips the put when no nested
                // call reported results.
                if (vEnvelopes != null && vEnvelopes.size() > 0) {
                    Values[] eResults = new Values[vEnvelopes.size()];
                    vEnvelopes.copyInto(eResults);
                    
                    ValuesEmulator.put(in,  "envelopeDocuments", eResults);
                }
            }          
        }

        /**
         * Maps configuration words to actions: "ProcessNormally" gives IGNORE, "Reject" gives
         * REJECT, and anything else, including null or a typo, gives NOTE.
         */
        static final int getAction(String s) {
            int retval = EDIEnvelopeDocType.NOTE;
            
            if ("ProcessNormally".equals(s)) {
                retval = EDIEnvelopeDocType.IGNORE;
            } else if ("Reject".equals(s)) {
                retval = EDIEnvelopeDocType.REJECT;
            }
            
            return retval;
        }

        /**
         * Returns the caller's current value when the key is absent. Any present value other than
         * "true" (compared without case) turns verification off.
         */
        public boolean getVerifyGroupCntrlNum(IData info, boolean verifyGrpCtrl) {
            String tmp = (String)ValuesEmulator.get(info, "validateInboundGroupControlNumbers");
            
            // A present but empty string also counts as "not true", so it disables verification.
            if (tmp != null) {
                if (tmp.equalsIgnoreCase("true")) {
                    verifyGrpCtrl = true;
                } else {
                    verifyGrpCtrl = false;
                }
            }
            
            return verifyGrpCtrl;
        }
        
        /**
         * Keeps the passed action when the key is absent. A present value is mapped through
         * getAction, so an unrecognized word becomes NOTE rather than keeping the passed action.
         */
        public int getDupAction(IData info, int dupAction) {
            String tmp = (String)ValuesEmulator.get(info, "duplicateControlNumberAction");
            
            if (tmp != null) {
                dupAction = getAction(tmp);
            }
            
            return dupAction;
        }

        /**
         * Same pattern as getDupAction, for the out-of-sequence setting.
         */
        public int getOOSAction(IData info, int outOfSequenceAction) {
            String tmp = (String)ValuesEmulator.get(info, "outOfSequenceControlNumberAction");
            
            if (tmp != null) {
                outOfSequenceAction = getAction(tmp);
            }
            
            return outOfSequenceAction;
        }
        
        /**
         * Applies one ControlNumberManagement block on top of the current fields. getSettings
         * calls it for the default TPA first, then for INBOUND or the user TPA, so the later block
         * wins for each key it contains.
         */
        public void loadCntrlNum(IData info) {
            String tmp = (String)ValuesEmulator.get(info, "validateInboundEnvelopeControlNumbers");
            
            if (tmp != null) {
                if (tmp.equalsIgnoreCase("true")) {
                    verifyEnvCtrl = true;
                } else {
                    verifyEnvCtrl = false;
                }
            }
            
            // Each helper receives the current field value as its fallback, so missing keys keep
            // what an earlier layer set.
            verifyGrpCtrl = getVerifyGroupCntrlNum(info, verifyGrpCtrl);
            dupAction = getDupAction(info, dupAction);
            outOfSequenceAction = getOOSAction(info, outOfSequenceAction);
        }
        
        /**
         * Layers FA options from one FAGeneration block over the current fields. Values outside
         * the listed choices are ignored, and the two boolean flags can only be switched on. The
         * schema name and MessageIdentifier are replaced unconditionally, so a block without them
         * resets both to null.
         */
        public void loadFAGenerationOptions (IData info) {
            String tmp = (String)ValuesEmulator.get(info, "autoGenerateFA");
            
            // Exact, case-sensitive matches. "on" does not enable FA generation.
            if ("On".equals(tmp) || "Off".equals(tmp) || "Per Document".equals(tmp)) {
                autoGenerateFA = tmp;
            }
            
            tmp = (String)ValuesEmulator.get(info, "FALevel");
            
            if ("Default".equals(tmp) || "TransactionSet".equals(tmp) || "Segment".equals(tmp) || "Element".equals(tmp)) {
                FALevel = tmp;
            }
            
            tmp = (String)ValuesEmulator.get(info, "processDocument");
            
            if ("All".equals(tmp) || "Only Accepted".equals(tmp) || "Not Rejected".equals(tmp)) {
                processDocument = tmp;
            }
            
            tmp = (String)ValuesEmulator.get(info, "generateControlNumber");
            
            if ("FromInboundDocument".equals(tmp) || "Random".equals(tmp) || "FromControlNumberTable".equals(tmp)) {
                generateControlNumber = tmp;
            }
            
            tmp = (String)ValuesEmulator.get(info, "addGroup");
            
            if ("true".equals(tmp)) {
                FAAddGroup = true; 
            } 
            
            tmp = (String)ValuesEmulator.get(info, "ctlNumberWleadingZero");
            
            if ("true".equals(tmp)) {
                FACtlNumberWleadingZero = true; 
            }

            // Status rules applied when the FA generator finds syntax or logical errors, or a
            // rejected child transaction. Each is kept only if it is one of the listed statuses.
            IData rRules = (IData)ValuesEmulator.get(info, "RejectionRules");

            if (rRules != null) {
                tmp = (String)ValuesEmulator.get(rRules, "syntaxErrorStatus");
            
                if ("Rejected".equals(tmp) || "Accepted".equals(tmp) || "Accepted, But Errors Were Noted".equals(tmp)) {
                    syntaxErrorStatus = tmp;
                }
            
                tmp = (String)ValuesEmulator.get(rRules, "logicalErrorStatus");
            
                if ("Rejected".equals(tmp) || "Accepted".equals(tmp) || "Accepted, But Errors Were Noted".equals(tmp)) {
                    logicalErrorStatus = tmp;
                }
            
                tmp = (String)ValuesEmulator.get(rRules, "childTransactionRejectedStatus");
            
                if ("Rejected".equals(tmp) || "Partially Accepted".equals(tmp) || "Accepted, But Errors Were Noted".equals(tmp)) {
                    childTransactionRejectedStatus = tmp;
                }
            }

            // Read without a check, so a later block without this key clears a value an earlier
            // block set.
            userFFSchemaForEnvelope = (String)ValuesEmulator.get(info, "userFFSchemaForEnvelope");

            faMessageIdentificationInfo = (IData)ValuesEmulator.get(info, "MessageIdentifier");
        }

        // Uses the document settings matching the group type, if any
        public void loadFAGenerationOptions (IData info, String groupType) {
            // Uses the first DocumentSettings entry whose "groupType" equals the given type, and
            // falls back to the whole block. For example, with groupType "PO" and entries for "IN"
            // and "PO", the "PO" entry supplies the options.
            IData tpaSettingsToUse = info;
            IData []documentSettings = (IData[]) ValuesEmulator.get(info, "DocumentSettings");
            // The chosen settings object supplies most options, but generateControlNumber and
            // userFFSchemaForEnvelope below are still read from the whole block.
            if (documentSettings != null) {
                for (IData documentSetting : documentSettings) {
                    String groupTypeTemp = ValuesEmulator.getString(documentSetting, "groupType");
                    if (groupTypeTemp != null && groupTypeTemp.equals(groupType)) {
                        tpaSettingsToUse = documentSetting;
                        break;
                    }
                }
            }

            String tmp = (String)ValuesEmulator.get(tpaSettingsToUse, "autoGenerateFA");
            
            if ("On".equals(tmp) || "Off".equals(tmp) || "Per Document".equals(tmp)) {
                autoGenerateFA = tmp;
            }
            
            tmp = (String)ValuesEmulator.get(tpaSettingsToUse, "FALevel");
            
            if ("Default".equals(tmp) || "TransactionSet".equals(tmp) || "Segment".equals(tmp) || "Element".equals(tmp)) {
                FALevel = tmp;
            }
            
            tmp = (String)ValuesEmulator.get(tpaSettingsToUse, "processDocument");
            
            if ("All".equals(tmp) || "Only Accepted".equals(tmp) || "Not Rejected".equals(tmp)) {
                processDocument = tmp;
            }
            
            // Control-number generation is read from the outer block, so it cannot differ per
            // group type.
            tmp = (String)ValuesEmulator.get(info, "generateControlNumber");
            
            if ("FromInboundDocument".equals(tmp) || "Random".equals(tmp) || "FromControlNumberTable".equals(tmp)) {
                generateControlNumber = tmp;
            }
            
            tmp = (String)ValuesEmulator.get(tpaSettingsToUse, "addGroup");
            
            if ("true".equals(tmp)) {
                FAAddGroup = true; 
            } 
            
            tmp = (String)ValuesEmulator.get(tpaSettingsToUse, "ctlNumberWleadingZero");
            
            if ("true".equals(tmp)) {
                FACtlNumberWleadingZero = true; 
            }

            IData rRules = (IData)ValuesEmulator.get(tpaSettingsToUse, "RejectionRules");

            if (rRules != null) {
                tmp = (String)ValuesEmulator.get(rRules, "syntaxErrorStatus");
            
                if ("Rejected".equals(tmp) || "Accepted".equals(tmp) || "Accepted, But Errors Were Noted".equals(tmp)) {
                    syntaxErrorStatus = tmp;
                }
            
                tmp = (String)ValuesEmulator.get(rRules, "logicalErrorStatus");
            
                if ("Rejected".equals(tmp) || "Accepted".equals(tmp) || "Accepted, But Errors Were Noted".equals(tmp)) {
                    logicalErrorStatus = tmp;
                }
            
                tmp = (String)ValuesEmulator.get(rRules, "childTransactionRejectedStatus");
            
                if ("Rejected".equals(tmp) || "Partially Accepted".equals(tmp) || "Accepted, But Errors Were Noted".equals(tmp)) {
                    childTransactionRejectedStatus = tmp;
                }
            }

            // Like the other overload, an absent key resets the schema to null.
            userFFSchemaForEnvelope = (String)ValuesEmulator.get(info, "userFFSchemaForEnvelope");

            faMessageIdentificationInfo = (IData)ValuesEmulator.get(tpaSettingsToUse, "MessageIdentifier");
        }
        
        /**
         * Looks up a status in a generator result by position. (-1,-1) gives the envelope status;
         * (g,-1) the status of group g; (g,t) transaction t in group g; (-1,t) transaction t
         * directly under the envelope. An index past the end, or a missing array, gives null. For
         * example, (1,0) with two groups reads Group[1].Transaction[0].Status.
         */
        protected static String getFAStatus(int groupIndex, int transIndex, IData FAStatus) {
            // Any other negative pair, such as (-2,-1), falls through every branch and returns
            // null.
            if (groupIndex == -1 && transIndex == -1) {
                return ValuesEmulator.getString(FAStatus, "Status");
            } else if (groupIndex >= 0) {
               IData[] groups = (IData[])ValuesEmulator.get(FAStatus, "Group");
                        
                // Only an index inside the array is read. A short array yields null, and
                // setFAStatus then applies its defaults.
                if (groups != null && groups.length > groupIndex) {
                    if (transIndex == -1) {
                        return ValuesEmulator.getString(groups[groupIndex], "Status");
                    } else {
                        IData[] trans = (IData[])ValuesEmulator.get(groups[groupIndex], "Transaction");
                        
                        if (trans != null && trans.length > transIndex) {
                            return ValuesEmulator.getString(trans[transIndex], "Status");
                        }
                    }
                }
            } else if (transIndex >= 0) {
                // Direct transactions have no group and are looked up at the top level.
                IData[] trans = (IData[])ValuesEmulator.get(FAStatus, "Transaction");
                    
                if (trans != null && trans.length > transIndex) {
                    return ValuesEmulator.getString(trans[transIndex], "Status");
                }
            }        
            return null;
        }
        
        /**
         * Writes FA statuses into the parsed envelope so submitChildren can filter on them. A
         * non-null allStatus overrides everything, and FAStatus is then not read. Otherwise each
         * missing value gets a default: "A" for X12-like standards; for others, the parent's
         * status when FALevel is "Default", and "R" otherwise. Transaction statuses are stored as
         * a "transaction_FAStatus" array whose index matches the order of the TransactionInfoSet.
         */
        protected void setFAStatus(IData FAStatus, String allStatus) {//allStatus, when given, overrides every status
            // The X12-like standards always report "A" at envelope level and for groups without a
            // status, whatever the generator said for the envelope.
            boolean isX12Like = STD_X12.equals(_standard) || "UCS".equals(_standard) || "VICS".equals(_standard);

            //Set envelope level FA status.
            if (allStatus != null) {
                // Assigned to the field because the rejection checks and submitChildren read
                // envelopeFAStatus directly.
                envelopeFAStatus = allStatus ;
            } else if (isX12Like) {
                envelopeFAStatus = "A";
            } else {
                String status;
                // Non-X12 standards use the generator's envelope status, and "A" when it has none.
                if ((status = getFAStatus(-1, -1, FAStatus)) == null) {
                    status = "A";
                }
                envelopeFAStatus = status;
            }
                //Once we get envelope level FA status, put it into the envelope
            ValuesEmulator.put(envelope, "FAStatus", envelopeFAStatus);

            //Set FA status for all groups and the transactions under each group
            IData[] groups = getGroups();
            // Group statuses are matched by position, so the generator result must list groups in
            // the same order as the parsed envelope.
            if (groups != null) {
                for (int i = 0; i < groups.length; i++) {
                    String status ;
                    
                    if (allStatus != null) {
                        status = allStatus;
                    } else if ((status = getFAStatus(i, -1, FAStatus)) == null) {
                        // For example, an EDIFACT envelope with FALevel "Segment" and a group
                        // missing from the result gets "R". With FALevel "Default" it inherits
                        // envelopeFAStatus.
                        if (isX12Like) {
                            status = "A";
                        } else {
                            // The inherited default is the envelope's final status, so an envelope
                            // overridden to "R" also gives missing groups "R".
                            status = "Default".equals(FALevel) ? envelopeFAStatus : "R";
                        }
                    }
                    
                    String gStatus = status;
                                    //Once we get group level FA status, put it into the group
                    ValuesEmulator.put(groups[i], "FAStatus", status);
                    
                    // Transactions inside a group default to that group's final status, or to "R"
                    // when FALevel is not "Default".
                    TransactionInfoSet set = (TransactionInfoSet)ValuesEmulator.get(groups[i], "transaction");
                    if (set != null) {
                        int totalInfo = set.getInfoSize();
                        String[] FA = new String[totalInfo];
                        for (int j = 0; j < totalInfo; j++) {
                            if (allStatus != null) {
                                status = allStatus;
                            } else if ((status = getFAStatus(i, j, FAStatus)) == null) {
                                // gStatus is the group's value captured before the loop, so each
                                // transaction falls back to its group and not to the previous
                                // transaction.
                                status = "Default".equals(FALevel) ? gStatus : "R";
                            }
                            FA[j] = status;
                        }
                                        //Put the transaction FA statuses into the group IData
                        ValuesEmulator.put(groups[i], "transaction_FAStatus", FA);
                    }
                }
            }
            
            //Set the FA status for the transactions directly under the envelope
            TransactionInfoSet set = getTransactions();
            // Direct transactions fall back to the envelope status, the same rule as groups use.
            if (set != null) {
                int totalInfo = set.getInfoSize();
                String[] FA = new String[totalInfo];
                for (int j = 0; j < totalInfo; j++) {
                    String status;
                    if (allStatus != null) {
                        status = allStatus;
                    } else if ((status = getFAStatus(-1, j, FAStatus)) == null) {
                        // The array length equals getInfoSize, which submitChildren relies on when
                        // it indexes by transaction position.
                        status = "Default".equals(FALevel) ? envelopeFAStatus : "R";
                    }
                    FA[j] = status;
                }
                
                //Put the transaction FA statuses into the envelope IData
                ValuesEmulator.put(envelope, "transaction_FAStatus", FA);
            }
        }
        
        /**
         * Reloads FA options from the user TPA's FAGeneration block, using the settings for this
         * group type. The reload changes shared fields, so a group processed later starts from the
         * options the previous group left behind. FA generation needs "None" batching and either
         * "On", or "Per Document" with an acknowledgment request.
         */
        protected boolean shouldGenerateFA(String groupType) {
            IData tmp = (IData)ValuesEmulator.get(userTPAData, "FAGeneration");

            if (tmp != null) {
                loadFAGenerationOptions(tmp, groupType);
            }

            boolean isBatch = !"None".equals(batch);
            // && binds tighter than ||, so "On" alone is enough, while "Per Document" also needs
            // ACKrequested.
            boolean requestedAutoFA = "On".equals(autoGenerateFA) || "Per Document".equals(autoGenerateFA) && ACKrequested;

            return !isBatch && requestedAutoFA;
        }

        /**
         * Same rule as the overload above, applied to the options already loaded without reloading
         * them.
         */
        protected boolean shouldGenerateFA() {
            boolean isBatch = !"None".equals(batch);
            boolean requestedAutoFA = "On".equals(autoGenerateFA) || "Per Document".equals(autoGenerateFA) && ACKrequested;

            return !isBatch && requestedAutoFA;
        }
        
        //Combines the FA statuses collected per group and applies them
        public void setFAStatusForAllGroups() {
            //Nothing to do if no FA was generated
            if (FAStatusVector == null) return;
            
            // Every stored status is expected to hold a "Group" array. generateFA(String) gives
            // EDIFACT results that shape.
            int numberOfGroups = FAStatusVector.size();
                        
            IData completeFAStatus = null;
            String faControlNumber = null;
            Vector<IData> groupFAVector = new Vector<IData>();
            // Only X12-like and EDIFACT-like standards merge statuses from several groups. Other
            // standards use the first stored status alone.
            boolean isX12Like = STD_X12.equals(_standard) || "UCS".equals(_standard) || "VICS".equals(_standard);
            boolean isEDIFACT = "EANCOM".equalsIgnoreCase(_standard) ||
                                STD_UNEDIFACT.equalsIgnoreCase(_standard) ||
                                "ODETTE".equalsIgnoreCase(_standard);
            if (isX12Like || isEDIFACT) {
            
                for (int i = 0; i < numberOfGroups; i++) {
                    IData faStatus = FAStatusVector.get(i);
                    // The merged status takes the control number of the last group's FA, because
                    // each iteration overwrites it.
                    faControlNumber = ValuesEmulator.getString(faStatus, "ControlNumber");
                    
                    // Takes the first group entry of each per-group result. For example, three
                    // groups give a merged Group array of three entries in submission order.
                    IData groupData = ((IData[])ValuesEmulator.get(faStatus, "Group"))[0];
                    groupFAVector.add(groupData);
                }
        
                IData[] groupFAStatusArray = new IData[numberOfGroups]; 
                groupFAVector.toArray(groupFAStatusArray);
                // The merged result has the same shape as a single-envelope result, so setFAStatus
                // can read it with the usual indexes.
                completeFAStatus = IDataFactory.create(
                        new Object[][]  {
                                { "ControlNumber", faControlNumber }, 
                                { "Group", groupFAStatusArray },
                        });
            } else {
                //other standards: use the first FA status only
                completeFAStatus = FAStatusVector.get(0);
            }
        

            //Add the new FAStatus to the envelope bizdoc
            EDIDocTypeCommon.addMessage(createDoc?bizdocEnv:null, 
                    EDIDocTypeCommon.formatMessage("EDIFTN.000010.000296", null),
                    dumpIData(completeFAStatus, 0));
            
            
            // Applies the merged statuses to the envelope, its groups and its direct transactions
            // before the rejection check reads envelopeFAStatus.
            setFAStatus(completeFAStatus, null);
        
            boolean rejected = false;
            String FAStatusString = EDIDocTypeCommon.getFAStatusString(envelopeFAStatus);
            String reason = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000274", new String[]{FAStatusString});
            // "Only Accepted" rejects unless the status is "A" or "E". "Not Rejected" also allows
            // "P". "All", or any other value, never rejects here.
            if ("Only Accepted".equals(processDocument)) {
                rejected = !"A".equals(envelopeFAStatus) && !"E".equals(envelopeFAStatus);
            } else if ("Not Rejected".equals(processDocument)) {
                rejected = !"A".equals(envelopeFAStatus) && !"P".equals(envelopeFAStatus)  && !"E".equals(envelopeFAStatus);
            }

            // A rejection persists the envelope with STATUS_REJECTED. A status that passes but is
            // neither "A" nor "FA" is only recorded as an error.
            if (rejected) {
                rejectDoc(DBConst.STATUS_REJECTED, reason, "Generate FA - " + FAStatusString);
            } else if (!"A".equals(envelopeFAStatus) &&
                       !"FA".equals(envelopeFAStatus)) {
                EDIDocTypeCommon.addError(bizdocEnv, 
                                  EDIDocTypeCommon.formatMessage("EDIFTN.000010.000291", null), reason);
            }
        }

        /**
         * Builds an FA for one group's data and keeps it for later wrapping. "addICEnvelopes" is
         * "false", so no interchange envelope is added here; submitFAVector adds one for all
         * groups together. Returns false when skipped, when edidata is null, or when the service
         * fails. A result without exactly one envelope status still returns true, after marking
         * everything "R".
         */
        public boolean generateFA(String edidata) {

            boolean error = false;

            // Without envelope settings, an unresolved sender or receiver makes the FA
            // undeliverable, so only a warning is added and nothing is generated.
            if ((INVALID_ID.equals(senderID) || 
                INVALID_ID.equals(receiverID)) && envInfo == null) {
                EDIDocTypeCommon.addWarning(createDoc?bizdocEnv:null, 
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null),
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000271", null));
                return false;
            }
            
            // A group without its raw "edidata" string cannot be acknowledged.
            if (edidata == null) {
                EDIDocTypeCommon.addError(createDoc?bizdocEnv:null, 
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null),
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000272", new String[] {""}));
                return false;
            }
            
            // X12-like FAs always include group segments. Other standards follow the configured
            // addGroup flag.
            boolean addGroup = false;
            if (STD_X12.equals(_standard) || "UCS".equals(_standard) || "VICS".equals(_standard)) {
                addGroup = true;
            } else {
                addGroup = FAAddGroup;
            }
            
            // Every FA option loaded from the TPA layers is passed to the generator, including the
            // rejection-rule statuses.
            IData pipe = 
                IDataFactory.create(
                        new Object[][]  {
                                { "edidata", edidata },
                                { "encoding", _encoding },
                                { "FArequest", "yes" },
                                { "FALevel", FALevel },
                                { "generateControlNumber", generateControlNumber },
                                { "addGroups", addGroup?"true":"false" },
                                { "ctlNumberWleadingZero", FACtlNumberWleadingZero?"true":"false" },
                                { "addICEnvelopes", "false" },
                                { "syntaxErrorStatus", syntaxErrorStatus },
                                { "logicalErrorStatus", logicalErrorStatus },
                                { "userFFSchemaForEnvelope", userFFSchemaForEnvelope },
                                { "childTransactionRejectedStatus", childTransactionRejectedStatus }
                    });

            if (faMessageIdentificationInfo != null){
               ValuesEmulator.put(pipe,"MessageIdentifier", faMessageIdentificationInfo);
            }

            try {
               Service.doInvoke("wm.b2b.edi.util", "generateFA", pipe);                    
            } catch (Exception e) {
                    // add the error
                    EDIDocTypeCommon.addError(createDoc?bizdocEnv:null, 
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null),
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000273", new String[] {e.toString()}));
                    // A generator failure marks the envelope, every group and every transaction
                    // "R" and skips reading the results.
                    setFAStatus(null, "R");
                    error = true;
            }
        
            if (!error) {
                // get the resulting document
                Object outDocument = ValuesEmulator.get(pipe, "outDocument");
                // Only the first string of the output array is kept. One FA document per call is
                // expected.
                if (outDocument != null && outDocument instanceof String[]) {
                    if (FADataVector == null) {
                        FADataVector = new Vector<String>();
                    }
                    FADataVector.add(((String[])outDocument)[0]);
                }            
                
                IData[] FAStatuses = (IData[])ValuesEmulator.get(pipe, "Envelope");
                boolean isEDIFACT = "EANCOM".equalsIgnoreCase(_standard) ||
                                    STD_UNEDIFACT.equalsIgnoreCase(_standard) ||
                                    "ODETTE".equalsIgnoreCase(_standard);

                // The status result must contain exactly one envelope entry. Otherwise no status
                // is stored for this group, and everything is marked "R".
                if (FAStatuses == null || FAStatuses.length != 1) {
                    // add the error
                    EDIDocTypeCommon.addError(createDoc?bizdocEnv:null, 
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null),
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000276", null));
                    setFAStatus(null, "R");
                } else {
                    if (FAStatusVector == null) {
                        FAStatusVector = new Vector<IData>();
                    }
                    
                    // X12-like results already have a "Group" array. Other standards get one built
                    // from the envelope-level control number and status, so
                    // setFAStatusForAllGroups can treat all results alike.
                    if (!isEDIFACT) {
                        FAStatusVector.add(FAStatuses[0]);
                    } else {
                        //Transform FAStatuses for EDIFACT    
                        String contrlNumber = ValuesEmulator.getString(FAStatuses[0], "ControlNumber");
                        String faStatus = ValuesEmulator.getString(FAStatuses[0], "Status");                        
                        // For example, a result with ControlNumber "7" and Status "A" becomes
                        // {ControlNumber "7", Group[{ControlNumber "7", Status "A"}]}.
                        IData[] Groups = {
                                IDataFactory.create(
                                        new Object[][]  {
                                                { "ControlNumber", contrlNumber }, 
                                                { "Status", faStatus },
                                        })
                                };                        
                        IData tmp = IDataFactory.create(
                                    new Object[][]  {
                                            { "ControlNumber", contrlNumber }, 
                                            { "Group", Groups },
                                    });
                        
                        FAStatusVector.add(tmp);                        
                    }
                }
            }
            
            return !error;
        }

        //Generates one FA for the whole envelope data.
        public boolean generateFA() {

            // Builds one FA covering the whole envelope, complete with interchange envelope, into
            // FAData, applies its statuses, and then runs the same rejection check as
            // setFAStatusForAllGroups. Returns false on early exits and on generator failure.
            boolean error = false;

            if ((INVALID_ID.equals(senderID) || 
                INVALID_ID.equals(receiverID)) && envInfo == null) {
                EDIDocTypeCommon.addWarning(createDoc?bizdocEnv:null,
                             EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null),
                             EDIDocTypeCommon.formatMessage("EDIFTN.000010.000271", null));
                return false;
            }
            
        
            // edidata can be in different places depending on whether it is bigger than the 
            // large document threshold
            Object edidata = null; //pipeline value can be String or a stream
            
            try {
                // Large content is reached through the Reservation in the details, and an
                // InputStream is passed to the generator. Otherwise the "edidata" string is used.
                Object rs = ValuesEmulator.get(details, KEY_RESERVATION_ID);
                if (rs == null) {
                    edidata = (String)ValuesEmulatorUtil.get(details, KEY_EDIDATA);
                } else {
                    // Opening the Reservation stream is the only step here that can raise
                    // IOException.
                    edidata = ((Reservation)rs).getInputStream();
                }
            } catch (IOException e) {
                EDIDocTypeCommon.addError(createDoc?bizdocEnv:null, 
                                   EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null), 
                                   EDIDocTypeCommon.formatMessage("EDIFTN.000010.000272", new String[] {e.toString()}));
                return false;
            }
        
            if (edidata == null) {
                EDIDocTypeCommon.addError(createDoc?bizdocEnv:null, 
                             EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null), 
                             EDIDocTypeCommon.formatMessage("EDIFTN.000010.000272", new String[] {""}));
                return false;
            }
            
            // Same group-segment rule as the per-group overload.
            boolean addGroup = false;
            if (STD_X12.equals(_standard) || "UCS".equals(_standard) || "VICS".equals(_standard)) {
                addGroup = true;
            } else {
                addGroup = FAAddGroup;
            }

            //Now, invoke wm.b2b.edi.util:generateFA service
            IData pipe = 
                IDataFactory.create(
                        new Object[][]  {
                                { "edidata", edidata },
                                { "encoding", _encoding },
                                { "FArequest", "yes" },
                                { "FALevel", FALevel },
                                { "generateControlNumber", generateControlNumber },
                                { "addGroups", addGroup?"true":"false" },
                                { "ctlNumberWleadingZero", FACtlNumberWleadingZero?"true":"false" },
                                { "addICEnvelopes", "true" },
                                { "syntaxErrorStatus", syntaxErrorStatus },
                                { "logicalErrorStatus", logicalErrorStatus },
                                { "childTransactionRejectedStatus", childTransactionRejectedStatus }
                    });
                // MessageIdentifier comes from the last FAGeneration block that was loaded, and is
                // passed only when present.
                if (faMessageIdentificationInfo != null){
                    ValuesEmulator.put(pipe,"MessageIdentifier", faMessageIdentificationInfo);
                }

                try {
                    Service.doInvoke("wm.b2b.edi.util", "generateFA", pipe);                    
                } catch (Exception e) {
                    // add the error
                    EDIDocTypeCommon.addError(createDoc?bizdocEnv:null, 
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null),
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000273", new String[] {e.toString()}));
                    setFAStatus(null, "R");
                    error = true;
                }
        
            
                if (!error) {
                    // get the resulting document; a single FA is generated here
                    Object outDocument = ValuesEmulator.get(pipe, "outDocument");
                    if (outDocument != null && outDocument instanceof String[]) {
                        FAData = ((String[])outDocument)[0];
                    }

                 IData[] FAStatuses = (IData[])ValuesEmulator.get(pipe, "Envelope");
                 if (FAStatuses != null && FAStatuses.length == 1) {
              
                        EDIDocTypeCommon.addMessage(createDoc?bizdocEnv:null,
                                     EDIDocTypeCommon.formatMessage("EDIFTN.000010.000296", null), 
                                                                   dumpIData(FAStatuses[0], 0));
                        // The full status result is written into the envelope, groups and
                        // transactions in one call, and the message above records it in readable
                        // form.
                        setFAStatus(FAStatuses[0], null);
                    } 
                    else {
                        // add the error and set all FA status for all groups and for all Transactions 
                        // under each group to 'R'
                        EDIDocTypeCommon.addError(createDoc?bizdocEnv:null, 
                             EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null),
                             EDIDocTypeCommon.formatMessage("EDIFTN.000010.000276", null));
                        // Any result other than exactly one envelope status falls back to "R"
                        // everywhere.
                        setFAStatus(null, "R");
                    }
                }
            
                // Reached even after a generator failure. envelopeFAStatus is "R" then, so the
                // rules below can still reject the envelope.
                boolean rejected = false;
                String FAStatusString = EDIDocTypeCommon.getFAStatusString(envelopeFAStatus);
                String reason = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000274", new String[]{FAStatusString});


                // Same rule as setFAStatusForAllGroups: "Only Accepted" allows "A" and "E", and
                // "Not Rejected" also allows "P".
                if ("Only Accepted".equals(processDocument)) {
                    rejected = !("A".equals(envelopeFAStatus)) && !("E".equals(envelopeFAStatus));
                } else if ("Not Rejected".equals(processDocument)) {
                    rejected = !("A".equals(envelopeFAStatus)) && !"P".equals(envelopeFAStatus)  && !("E".equals(envelopeFAStatus));
                }

                if (rejected) {
                    rejectDoc(DBConst.STATUS_REJECTED, reason, "Generate FA - " + FAStatusString);
                } else if (!("A".equals(envelopeFAStatus)) &&
                           !("FA".equals(envelopeFAStatus))) {
                    EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000291", null), reason);
                }

                return !error;
         
        }

        /**
         * Wraps all per-group FAs into one X12 interchange addressed back to the original sender.
         * The original interchange is parsed again to copy its ISA authorization, security,
         * version, repetition separator, test indicator and delimiters. The result replaces FAData
         * and is routed through submitFA.
         */
        private void submitFAVectorX12() {
            //Submit all FAs stored in FADataVector inside one interchange envelope
            if (FADataVector != null && FADataVector.size() != 0) {
                // Documents keep the order in which the groups were processed.
                String [] faDataArray = new String [FADataVector.size()];
                FADataVector.toArray(faDataArray);
            
                // Needs the parsed envelope to carry its raw text under "edidata". The X12
                // flat-file schema reads the ISA values back from it.
                IData pipeTemp = IDataFactory.create(
                                     new Object[][]  {
                                         {"edidata", ValuesEmulator.getString(envelope, "edidata")},
                                         {"iterator", "true"},
                                         {"keepResults", "true"},
                                         {"validate", "false"},
                                         {"returnErrors", "inResults"},
                                         {"EDIFFSchema", "wm.b2b.edi.EDIFFSchema:ICS4X12_large"}
                                 });
            
                try {
                    Service.doInvoke("wm.b2b.edi", "convertToValues", pipeTemp);
                } catch (Exception e) {
                    EDIDocTypeCommon.addError(createDoc?bizdocEnv:null, 
                                       EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null), 
                                       EDIDocTypeCommon.formatMessage("EDIFTN.000010.000273", new String[] {e.toString()}));
                }
        
                // If convertToValues failed, only an error has been recorded. These lookups then
                // work on whatever the pipeline holds.
                IData icDetails = (IData)ValuesEmulator.get(pipeTemp, "EDIValues");
                IData isaData = (IData)ValuesEmulator.get(icDetails, "ISA");
                IData delimiters = (IData)ValuesEmulator.get(isaData, "@delimiters");
            
                //The following  code obtains the values from isaData, to transmit them to the addICEnvelope service                  
                String isa01 = ValuesEmulator.getString((IData)ValuesEmulator.get(isaData, "ISA01"), "code");
                String isa02 = ValuesEmulator.getString(isaData, "ISA02");
                String isa03 = ValuesEmulator.getString((IData)ValuesEmulator.get(isaData, "ISA03"), "code");
                String isa04 = ValuesEmulator.getString(isaData, "ISA04");
                String isa11 = ValuesEmulator.getString((IData)ValuesEmulator.get(isaData, "ISA11"), "code");
                String isa12 = ValuesEmulator.getString((IData)ValuesEmulator.get(isaData, "ISA12"), "code");
                String isa15 = ValuesEmulator.getString((IData)ValuesEmulator.get(isaData, "ISA15"), "code");
                String isa13 = ValuesEmulator.getString(isaData, "ISA13");

                IData pipe = null;

                // Leading zeros are honoured only when numbers come from the control-number table.
                // Any other mode forces "false".
                String cntFromTable = "false";
                String ctlNumberWleadingZeroTemp = ""+FACtlNumberWleadingZero;

                // "FromControlNumberTable" asks addICEnvelope to take the number from the table.
                // The other modes pass "false".
                if ("FromControlNumberTable".equals(generateControlNumber)) {
                    cntFromTable = "true";
                } else {
                    ctlNumberWleadingZeroTemp = "false";
                }

                // Only this branch passes the inbound ISA13 as ctlNumber. The other branch omits
                // it, leaving the number to addICEnvelope.
                if("FromInboundDocument".endsWith(generateControlNumber)) {
                // Sender and receiver are swapped: the FA's receiver is the original sender and
                // its sender is the original receiver.
                pipe = IDataFactory.create(
                        new Object[][]  {
                                { "documents", faDataArray },
                                { "ctlVersion", version },
                                { "receiver", senderIdentifier },
                                { "receiverQual", senderQualifier },
                                { "sender", receiverIdentifier },
                                { "senderQual", receiverQualifier },
                                { "ctlFromTable", cntFromTable},
                                { "authQual", isa01 },
                                { "authInfo", isa02 },
                                { "securityQual", isa03 },
                                { "securityInfo", isa04 },
                                { "ctlVersion", isa12 },
                                { "repSeparator", isa11 },
                                { "ctlNumber", isa13 },
                                { "testIndicator", isa15 },
                                { "ctlNumberWleadingZero", ctlNumberWleadingZeroTemp },
                                { "delimiters", delimiters}


                         });
                }else {
                    pipe = IDataFactory.create(
                                 new Object[][]  {
                                { "documents", faDataArray },
                                { "ctlVersion", version },
                                { "receiver", senderIdentifier },
                                { "receiverQual", senderQualifier },
                                { "sender", receiverIdentifier },
                                { "senderQual", receiverQualifier },
                                { "ctlFromTable", cntFromTable},
                                { "authQual", isa01 },
                                { "authInfo", isa02 },
                                { "securityQual", isa03 },
                                { "securityInfo", isa04 },
                                { "ctlVersion", isa12 },
                                { "repSeparator", isa11 },
                                { "testIndicator", isa15 },
                                { "ctlNumberWleadingZero", ctlNumberWleadingZeroTemp },
                                { "delimiters", delimiters}

                                 });

                }

                try {
                    Service.doInvoke("wm.b2b.edi.util", "addICEnvelope", pipe);
                } catch (Exception e) {
                     // add the error
                     EDIDocTypeCommon.addError(createDoc?bizdocEnv:null, 
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null), 
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000273", new String[] {e.toString()}));
                }

                // On success FAData holds the complete interchange, which submitFA stores and
                // routes.
                FAData = ValuesEmulator.getString(pipe, "outDocument");
                submitFA();
            }
        }

        /**
         * EDIFACT counterpart of submitFAVectorX12. UNB values from the original interchange are
         * copied into addICEnvelopeEDIFACT, with sender and receiver swapped. Four pipelines vary
         * on two points: the inbound reference is passed only when the control number comes from
         * the inbound document, and internal sub-identifiers switch between internal-ID keys and
         * the routing-address keys.
         */
        private void submitFAVectorEDIFACT() {
            //Submit all FAs stored in FADataVector inside one interchange envelope
            if (FADataVector != null && FADataVector.size() != 0) {
                String [] faDataArray = new String [FADataVector.size()];
                FADataVector.toArray(faDataArray);
            
                // Reparsed with the EDIFACT interchange schema so the UNB composites are available
                // as fields.
                IData pipeTemp = IDataFactory.create(
                                     new Object[][]  {
                                         {"edidata", ValuesEmulator.getString(envelope, "edidata")},
                                         {"iterator", "true"},
                                         {"keepResults", "true"},
                                         {"validate", "false"},
                                         {"returnErrors", "inResults"},
                                         {"EDIFFSchema", "wm.b2b.edi.EDIFFSchema:ICS4UNEDIFACTDEF_large"}
                                 });
            
                try {
                    Service.doInvoke("wm.b2b.edi", "convertToValues", pipeTemp);
                } catch (Exception e) {
                    EDIDocTypeCommon.addError(createDoc?bizdocEnv:null, 
                                       EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null), 
                                       EDIDocTypeCommon.formatMessage("EDIFTN.000010.000273", new String[] {e.toString()}));
                }
        
                IData icDetails = (IData)ValuesEmulator.get(pipeTemp, "EDIValues");
                IData unbData = (IData)ValuesEmulator.get(icDetails, "UNB");
                IData delimiters = (IData)ValuesEmulator.get(unbData, "@delimiters");
            
                //Read the UNB values                 
                //UNB01 - Syntax identifier           
                IData UNB01 = (IData)ValuesEmulator.get(unbData, "UNB01");
                // The five UNB01 parts map to syntax ID, syntax version, directory version,
                // character encoding and release number in the new envelope.
                String unb01_01 = ValuesEmulator.getString(UNB01, "S00101");               
                String unb01_02 = ValuesEmulator.getString(UNB01, "S00102");               
                String unb01_03 = ValuesEmulator.getString(UNB01, "S00103");               
                String unb01_04 = ValuesEmulator.getString(UNB01, "S00104");               
                String unb01_05 = ValuesEmulator.getString(UNB01, "S00105");               
               
                //UNB02 - Receiver ICS
                IData UNB02 = (IData)ValuesEmulator.get(unbData, "UNB02");
                String unb02_03 = ValuesEmulator.getString(UNB02, "S00203");
                String unb02_04 = ValuesEmulator.getString(UNB02, "S00204");

                //UNB03 - Sender ICS
                IData UNB03 = (IData)ValuesEmulator.get(unbData, "UNB03");
                String unb03_03 = ValuesEmulator.getString(UNB03, "S00303");
                String unb03_04 = ValuesEmulator.getString(UNB03, "S00304");
                               
                //UNB06 - Security details                 
                IData UNB06 = (IData)ValuesEmulator.get(unbData, "UNB06");
                String unb06_01 = ValuesEmulator.getString(UNB06, "S00501");
                String unb06_02 = ValuesEmulator.getString(UNB06, "S00502");

                String unb05 = ValuesEmulator.getString(unbData, "UNB05");
                String unb08 = ValuesEmulator.getString(unbData, "UNB08");
                String unb10 = ValuesEmulator.getString(unbData, "UNB10");
                String unb11 = ValuesEmulator.getString(unbData, "UNB11");

                IData pipe = null;

                String cntFromTable = "false";
                String ctlNumberWleadingZeroTemp = ""+FACtlNumberWleadingZero;

                if ("FromControlNumberTable".equals(generateControlNumber)) {
                    cntFromTable = "true";
                } else {
                    ctlNumberWleadingZeroTemp = "false";
                }

                if("FromInboundDocument".endsWith(generateControlNumber)) {
                    // A missing receiver sub-identifier means the routing-address form. The
                    // sender's and receiver's first internal parts are passed as reverseRoute and
                    // routingAddress.
                    if (unb02_04 == null) {
                        pipe = IDataFactory.create(
                                new Object[][]  {
                                        { "documents", faDataArray },
                                        { "ctlVersion", version },
                                        { "receiverId", senderIdentifier },
                                        { "receiverQual", senderQualifier },
                                        { "senderId", receiverIdentifier },
                                        { "senderQual", receiverQualifier },
                                        { "ctlFromTable", cntFromTable},
                                        { "syntaxId", unb01_01 },
                                        { "syntaxVersion", unb01_02 },
                                        { "routingAddress", unb02_03 },
                                        { "reverseRoute", unb03_03 },
                                        { "ICreference", unb05 },
                                        { "password", unb06_01 },
                                        { "passwordQual", unb06_02 },
                                        { "applReference", "CONTRL" },
                                        { "applReference", unb08 },
                                        { "ackRequested", ""},
                                        { "agreementId", unb10 },
                                        { "testIndicator", unb11 },
                                        { "ctlNumberWleadingZero", ctlNumberWleadingZeroTemp },
                                        { "delimiters", delimiters},
                                        { "directoryVersionNumber", unb01_03},
                                        { "characterEncoding", unb01_04},
                                        { "syntaxReleaseNumber", unb01_05}


                                 });
                    } else {//UNB with internal sub-identifiers
                        // With sub-identifiers present, all four internal sender and receiver
                        // parts are passed under their own keys.
                        pipe = IDataFactory.create(
                                new Object[][]  {
                                        { "documents", faDataArray },
                                        { "ctlVersion", version },
                                        { "receiverId", senderIdentifier },
                                        { "receiverQual", senderQualifier },
                                        { "senderId", receiverIdentifier },
                                        { "senderQual", receiverQualifier },
                                        { "ctlFromTable", cntFromTable},
                                        { "syntaxId", unb01_01 },
                                        { "syntaxVersion", unb01_02 },
                                        { "receiverInternalId", unb02_03 },
                                        { "receiverInternalSubId", unb02_04 },
                                        { "senderInternalId", unb03_03 },
                                        { "senderInternalSubId", unb03_04 },
                                        { "ICreference", unb05 },
                                        { "password", unb06_01 },
                                        { "passwordQual", unb06_02 },
                                        { "applReference", "CONTRL" },
                                        { "applReference", unb08 },
                                        { "ackRequested", ""},
                                        { "agreementId", unb10 },
                                        { "testIndicator", unb11 },
                                        { "ctlNumberWleadingZero", ctlNumberWleadingZeroTemp },
                                        { "delimiters", delimiters},
                                        { "directoryVersionNumber", unb01_03},
                                        { "characterEncoding", unb01_04},
                                        { "syntaxReleaseNumber", unb01_05}


                                 });
                    }
                } else {
                    // Same choice between internal IDs and routing address as above, without the
                    // inbound ICreference, so the new interchange gets its reference elsewhere.
                    if (unb02_04 != null) {//UNB with internal sub-identifiers
                        pipe = IDataFactory.create(
                            new Object[][]  {
                                    { "documents", faDataArray },
                                    { "ctlVersion", version },
                                    { "receiverId", senderIdentifier },
                                    { "receiverQual", senderQualifier },
                                    { "senderId", receiverIdentifier },
                                    { "senderQual", receiverQualifier },
                                    { "ctlFromTable", cntFromTable},
                                    { "syntaxId", unb01_01 },
                                    { "syntaxVersion", unb01_02 },
                                    { "receiverInternalId", unb02_03 },
                                    { "receiverInternalSubId", unb02_04 },
                                    { "senderInternalId", unb03_03 },
                                    { "senderInternalSubId", unb03_04 },
                                    { "password", unb06_01 },
                                    { "passwordQual", unb06_02 },
                                    { "applReference", "CONTRL" },
                                    { "applReference", unb08 },
                                    { "ackRequested", ""},
                                    { "agreementId", unb10 },
                                    { "testIndicator", unb11 },
                                    { "ctlNumberWleadingZero", ctlNumberWleadingZeroTemp },
                                    { "delimiters", delimiters},
                                    { "directoryVersionNumber", unb01_03},
                                    { "characterEncoding", unb01_04},
                                    { "syntaxReleaseNumber", unb01_05}

                                 });
                    } else {
                        pipe = IDataFactory.create(
                                new Object[][]  {
                                        { "documents", faDataArray },
                                        { "ctlVersion", version },
                                        { "receiverId", senderIdentifier },
                                        { "receiverQual", senderQualifier },
                                        { "senderId", receiverIdentifier },
                                        { "senderQual", receiverQualifier },
                                        { "ctlFromTable", cntFromTable},
                                        { "syntaxId", unb01_01 },
                                        { "syntaxVersion", unb01_02 },
                                        { "routingAddress", unb02_03 },
                                        { "reverseRoute", unb03_03 },
                                        { "password", unb06_01 },
                                        { "passwordQual", unb06_02 },
                                        { "applReference", "CONTRL" },
                                        { "applReference", unb08 },
                                        { "ackRequested", ""},
                                        { "agreementId", unb10 },
                                        { "testIndicator", unb11 },
                                        { "ctlNumberWleadingZero", ctlNumberWleadingZeroTemp },
                                        { "delimiters", delimiters},
                                        { "directoryVersionNumber", unb01_03},
                                        { "characterEncoding", unb01_04},
                                        { "syntaxReleaseNumber", unb01_05}


                                 });
                    }
                }

                // Errors are recorded on the envelope, not thrown. FAData then holds whatever the
                // pipeline returned, possibly null, and submitFA handles null.
                try {
                    Service.doInvoke("wm.b2b.edi.util", "addICEnvelopeEDIFACT", pipe);
                } catch (Exception e) {
                     EDIDocTypeCommon.addError(createDoc?bizdocEnv:null, 
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000270", null), 
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000273", new String[] {e.toString()}));
                }

                // The EDIFACT path stores its result in the same FAData field as the X12 path.
                FAData = ValuesEmulator.getString(pipe, "outDocument");
                submitFA();
            }
        }


        /**
         * Any standard not X12-like, including VDA or an unknown one, takes the EDIFACT path.
         */
        public void submitFAVector() {
            if (FADataVector == null || FADataVector.size() == 0) return;

            if (STD_X12.equals(_standard) || "UCS".equals(_standard) || "VICS".equals(_standard)) {
               submitFAVectorX12();
            } else {
               submitFAVectorEDIFACT();
            }
        }


        /**
         * Stores and routes one outbound FA document. The ICS control number is read from FAData
         * when it parses to exactly one envelope. A new envelope document is created with the FA
         * sender and receiver, attributes, content and a link to the inbound envelope, and is then
         * routed. Every failure is recorded as an error; none is thrown.
         */
        public void submitFA() {
            if (FAData == null) {
                EDIDocTypeCommon.addMessage(bizdocEnv,
                              EDIDocTypeCommon.formatMessage("EDIFTN.000010.000278", null),
                              null);
                return;
            }

            String FAControlNumber = null;
            // Parses the FA text again with the session encoding to recover its envelope structure
            // for the document ID and for tracking.
            EDIdata edi = new EDIdata(FAData, null, _encoding);
            IData[] ida = null;
            try {
                //Get IData of ICS envelope 
                ida = edi.buildEnvelope(true);
            } catch (Exception e1) {
                EDIDocTypeCommon.addError(FAbde, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000280", null), 
                EDIDocTypeCommon.formatMessage("EDIFTN.000010.000216", new String[] {e1.toString()}));
                return;
                }

                // More than one parsed envelope leaves the FA document without a document ID.
                if (ida != null) {
                    if (ida.length == 1) {
                        FAControlNumber = ValuesEmulator.getString(ida[0], KEY_ENVID);
                    }
                }
                
                // Created through the envelope document type and forced to persist, so every FA is
                // stored even when the inbound envelope is not.
                FAbde = _docType.newEnvelope();
                FAbde.setInternalPersistOption(true);
                if (FAControlNumber != null) {
                    FAbde.setDocumentId(FAControlNumber);
                }
                // The IDs go through attribute validation, which resolves them against partner
                // data rather than setting them verbatim.
                BizDocAttributeTransform.validateAndSetSender(FAbde, FASenderID);
                BizDocAttributeTransform.validateAndSetReceiver(FAbde, FAReceiverID);
                FAbde.setStringValue("EDI Batch", "None");
                FAbde.setStringValue("EDI Processing Mode", mode);
                // With reconciliation enabled, the outbound FA gets "NONE" instead of "DISABLE",
                // the same rule setBDEVars applies to the inbound envelope.
                FAbde.setStringValue("EDI Acknowledgment", "true".equalsIgnoreCase(FAReconciliation)? "NONE" : "DISABLE");
                FAbde.setStringValue("EDI Version", version);
                FAbde.setStringValue("EDI Group Type", groupType);
                FAbde.setStringValue("EDI Outbound FA", "True");
                FAbde.setStringValue("EDI Status", "Processed");
                try {
                    setContentBytes(FAbde, FAData.getBytes(_encoding), _encoding);
                } catch (UnsupportedEncodingException u) {
                    EDIDocTypeCommon.addError(FAbde, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000280", null), 
                            EDIDocTypeCommon.formatMessage("EDIFTN.000010.000214", new String[] {_encoding}));
                }
                // The group ID records the inbound envelope's control number, which links the FA
                // to the interchange it acknowledges.
                FAbde.setGroupId(ValuesEmulatorUtil.getString(details, KEY_ENVID));

                // track the FA
                try {
                    // Tracking uses the parsed FA envelope, the FA document and the inbound
                    // envelope together.
                    EDIDocTypeCommon.trackEDI(ida, FAbde, bizdocEnv);
                } catch (Exception e1) {
                    EDIDocTypeCommon.addError(FAbde, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000284", null), 
                       EDIDocTypeCommon.formatMessage("EDIFTN.000010.000241", new String[] {e1.toString()}));
                }
        
                // route FA bizdoc
                IData pipe = IDataFactory.create(
                                   new Object[][]           {
                                       { "bizdoc", FAbde },
                                   });
                
                try {
                    Service.doInvoke("wm.tn.route", "routeBizdoc", pipe);
                } catch (Exception e) {
                    // add the error
                    EDIDocTypeCommon.addError(FAbde, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000282", null), 
                                       EDIDocTypeCommon.formatMessage("EDIFTN.000010.000283", new String[] {e.toString()}));
                }
        }

        /**
         * Collects identifiers, mode, control number and all TPA options for the current envelope.
         * Default TPA values are loaded first; then either the envelope-relationship settings
         * (envInfo) or the user TPA for the sender and receiver are layered on top. Must run after
         * splitEnvelopes has chosen envelope and before setBDEVars and isDocRejected, which read
         * what is set here.
         */
        public void getSettings() throws BizDocTypeException {
            // The parsed envelope also serves as the details source for content, reservations and
            // IDs in later steps.
            details = envelope;
            hasError = (IData[])ValuesEmulator.get(envelope, "hasError");
            
            // Invalid-data text is recorded as an error but does not stop processing.
            String errorMsg = ValuesEmulatorUtil.getString(details, "InvalidData"); //just a String
            if (errorMsg != null) {
                EDIDocTypeCommon.addError(bizdocEnv, "Invalid data", errorMsg);
            }
            
            senderID = ValuesEmulatorUtil.getString(details, KEY_SENDERID); 
            receiverID = ValuesEmulatorUtil.getString(details, KEY_RECEIVERID);
            senderIdentifier = ValuesEmulatorUtil.getString(details, KEY_SID); 
            senderQualifier = ValuesEmulatorUtil.getString(details, KEY_SQ); 
            receiverIdentifier = ValuesEmulatorUtil.getString(details, KEY_RID); 
            receiverQualifier = ValuesEmulatorUtil.getString(details, KEY_RQ); 
            
            tempBizdocEnv.setSenderId(senderID);
            tempBizdocEnv.setReceiverId(receiverID);
            
            tempBizdocEnv.setUserStatus("Original EDI Envelope");
            
            version = ValuesEmulator.getString(details, "version");
            String testIndicator = ValuesEmulatorUtil.getString(details, "testIndicator");

            // Only the first character counts; a null or empty indicator counts as 'P'. For
            // example, "T" or "1" to "4" give test mode, "P" or "0" give production, and "X" gives
            // Custom.
            char ti = (testIndicator != null && testIndicator.length() > 0)? (testIndicator.charAt(0)):'P';
            if (ti == 'T' || ti == '1' || ti == '2' || ti == '3' || ti == '4') {
                prodMode = DBConst.PROD_MODE_TEST;
                mode = "Testing";
            } else if(ti == 'P' || ti == '0') {
                prodMode = DBConst.PROD_MODE_PRODUCTION;
                mode = "Production";
            } else {
                prodMode = DBConst.PROD_MODE_OTHER;
                mode = "Custom";
            }
            
            // Only the exact string "1" means an acknowledgment was requested, which "Per
            // Document" FA generation checks.
            ACKrequested = "1".equals(ValuesEmulatorUtil.getString(details, KEY_ACKREQUESTED));
            groupType = ValuesEmulatorUtil.getString(details, "GroupType");
            controlNumber = ValuesEmulatorUtil.getString(details, EDIEnvelopeDocType.KEY_ENVID);
            if (controlNumber == null) {
                controlNumber = "";
            }
            
            // Stays zero only if the parse below succeeds with zero. A failed parse replaces it
            // with the -1 sentinel.
            cnum = DBConst.BIG_DECIMAL_ZERO;

            try {
                // Trims before parsing. For example, " 000123 " becomes 123. A missing number was
                // replaced with "" above, so it fails here and gets the sentinel.
                cnum = new BigDecimal(controlNumber.trim());
            } catch (NumberFormatException e) {
                String msg1 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000222", new String[] {_standard});
                String msg2 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000223", new String[] {controlNumber}); 
                
                EDIDocTypeCommon.addWarning(bizdocEnv, msg1, msg2);
                
                // A real "-1" in the document would be indistinguishable from the sentinel. Other
                // negative numbers parse normally and are then skipped by the >= 0 check in
                // isDocRejected.
                cnum = DBConst.BIG_DECIMAL_NEGATIVE_ONE; //distinguishes a control number that can not be parsed
                                                //from a parsed negative number
            }
            // Envelope settings are looked up first with 'S' and, when none is found, again with
            // 'R'.
            envInfo = EDIDocTypeCommon.getEnvInfo(senderQualifier, senderIdentifier, 
                    receiverQualifier, receiverIdentifier, prodMode, 'S');
            if (envInfo == null) {
                envInfo = EDIDocTypeCommon.getEnvInfo(senderQualifier, senderIdentifier, 
                        receiverQualifier, receiverIdentifier, prodMode, 'R');
            }
            
            // Cleared on every call so a value from an earlier envelope cannot leak in. Only the
            // user-TPA branch sets it again.
            splitOption = null;
            defaultSplOption = (String)ValuesEmulator.get(defaultTPAData, "splitOption");
            // Feeds the transport-protocol fallback that setBDEVars uses on this thread.
            transportProtocolFromTPA.set((String)ValuesEmulator.get(defaultTPAData,"EDITransportMedia"));
            GSSqual = senderQualifier;
            GSRqual = receiverQualifier;
            // Reset to true before the layers are applied, so each envelope starts with
            // verification on.
            verifyEnvCtrl = true;

            // Null unless the user-TPA branch finds a TPA. With envInfo, getGroupPipeline looks up
            // a TPA per group later.
            userTPAData = null;
            //set default split option
            if ( defaultSplOption == null) {
                defaultSplOption =  "Transaction";
            }

            //default TPA settings apply whether or not envInfo is present
            IData tmp = (IData)ValuesEmulator.get(defaultTPAData, "ControlNumberManagement");
            
            // The default TPA's control-number block is applied first, whichever branch follows.
            if (tmp != null) {
                loadCntrlNum(tmp);

                // The default-level actions are saved before INBOUND or user-TPA values override
                // dupAction and outOfSequenceAction.
                defaultGroupDupAction = dupAction;
                defaultGroupOutOfSequenceAction = outOfSequenceAction;
            }

            tmp = (IData)ValuesEmulator.get(defaultTPAData, "FAGeneration");
            
            if (tmp != null) {
                loadFAGenerationOptions(tmp);
            }

            // Obtained for every envelope, whether or not verification is enabled.
            cndb = CntrlNumDBOps.getInstance();

            //default values set, now overwrite with envInfo values 
            if (envInfo != null) {
                // With envInfo, reconciliation comes from the default TPA alone. getTPAValue is
                // passed no user TPA.
                FAReconciliation = EDIDocTypeCommon.getTPAValue(defaultTPAData, null, "FAReconciliation");
                
                // INBOUND holds the relationship settings for received interchanges. Without it,
                // only the default TPA values apply.
                IData inbound = (IData)ValuesEmulator.get(envInfo, "INBOUND");

                if (inbound != null) {
                    GSSqual = (String)ValuesEmulator.get(inbound, "GSSenderQual");
                    // An empty value or "*" means no GS-specific qualifier, and the envelope
                    // qualifier is used.
                    if (GSSqual == null || GSSqual.length() == 0 || GSSqual.trim().equals("*"))
                        GSSqual = senderQualifier;
                    GSRqual = (String)ValuesEmulator.get(inbound, "GSReceiverQual");
                    if (GSRqual == null || GSRqual.length() == 0 || GSRqual.trim().equals("*"))
                        GSRqual = receiverQualifier;
                    // Only the exact value "yes" enables envelope control-number checks or
                    // document creation.
                    verifyEnvCtrl = ((String) ValuesEmulator.get(inbound, "verifyCtrl")).equals("yes");                
                    createDoc = ((String) ValuesEmulator.get(inbound, "createDoc")).equals("yes");
                    // Persistence is switched off only for a single interchange. A container with
                    // several interchanges keeps bizdocEnv persistable.
                    if (!createDoc && (envs == null || envs.length <= 1)) {
                        //Config does not want a doc and there are no multiple envelopes
                        bizdocEnv.setInternalPersistOption(false);
                    }
                    
                    tmp = (IData)ValuesEmulator.get(inbound, "ControlNumberManagement");

                     if (tmp != null) {
                         loadCntrlNum(tmp);
                     }
                    
                     tmp = (IData)ValuesEmulator.get(inbound, "FAGeneration");
                     
                     if (tmp != null) {
                         loadFAGenerationOptions(tmp);
                         
                         //Update FASender/FAReceiver
                         IData outbound = (IData)ValuesEmulator.get(envInfo, "OUTBOUND");
                         
                         if (outbound != null) {
                          // The OUTBOUND FA sender and receiver replace the defaults when present.
                          String sid = 
                           (String)EDIDocTypeCommon.getIDataValuebyPath(outbound, "FAGeneration/FASender");

                           String rid =
                           (String)EDIDocTypeCommon.getIDataValuebyPath(outbound, "FAGeneration/FAReceiver");

                           if (sid != null) {
                               FASenderID = sid; 
                           }
                           if (rid != null) {//EnvRel settings always overwrite TPA-level-settings
                               FAReceiverID = rid;
                           }
                        
                           String test =  
                           (String)EDIDocTypeCommon.getIDataValuebyPath (outbound,
                                      "FAGeneration/addGroup");

                           if ("yes".equals(test)) { //EnvRel settings always overwrite TPA-level-settings
                               FAAddGroup = true; 
                           } 

                           test =  
                           (String)EDIDocTypeCommon.getIDataValuebyPath (outbound,
                                      "FAGeneration/ctlNumberWleadingZero");

                           if ("yes".equals(test)) { //EnvRel settings always overwrite TPA-level-settings
                               FACtlNumberWleadingZero = true; 
                           } 
                       }
                   }
               }       
            } else {
                // Without envelope settings, the user TPA is found by the internal sender and
                // receiver IDs. attrMap collects "TPAId", "Sender" and "Receiver" for the usage
                // message.
                Map<String, String> attrMap = new HashMap<String,String>();
                
                try {
                    // A lookup failure is fatal for the envelope, unlike most configuration
                    // problems here, which only add messages.
                    userTPAData = EDIDocTypeCommon.getTPAData(senderID, receiverID, attrMap);
                } catch (Exception e) {
                    throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000218", new String[] {e.toString()}));
                }
                
                //no TPA usage message for VDA
                if (userTPAData != null && !"VDA".equals(_standard)) {
                    // Records which TPA was applied. The same text is later logged for each child
                    // so their activity shows it too.
                    tpaUsageMessage = EDIDocTypeCommon.formatMessage("EDIFTN.000040.000024", 
                              new String[] {attrMap.get("TPAId"), attrMap.get("Sender"), attrMap.get("Receiver")});

                    //set a processing message for "tpaId", "sender", and "receiver"     
                    EDIDocTypeCommon.addProcessingMessage(bizdocEnv, tpaUsageMessage, tpaUsageMessage);
                }

                // An empty IData stands in when no TPA exists, so the lookups below read nothing
                // instead of a null.
                if (userTPAData == null) {
                    userTPAData = IDataFactory.create();
                }

                // A blank or missing user split option falls back to the default-TPA value
                // computed above.
                splitOption = (String)ValuesEmulator.get(userTPAData, "splitOption");  //user can have EDITPA without splitOption
                if (splitOption == null || splitOption.trim().length() == 0) { //fall back to the default value
                    splitOption = defaultSplOption;
                }

                // Any mode other than "Interchange Defined" overrides the mode taken from the test
                // indicator. For example, "Testing" gives PROD_MODE_TEST even for a production
                // interchange.
                String TPAmode = EDIDocTypeCommon.getTPAValue(defaultTPAData, userTPAData, "processingMode");
                if (!"Interchange Defined".equalsIgnoreCase(TPAmode)) {
                    mode = TPAmode;
                    if ("Testing".equals(mode)) {
                        prodMode = DBConst.PROD_MODE_TEST;
                    } else if ("Production".equals(mode)) {
                        prodMode = DBConst.PROD_MODE_PRODUCTION;
                    } else {
                        prodMode = DBConst.PROD_MODE_OTHER;
                    }
                }
                // Here the user TPA can override the default TPA's reconciliation setting.
                FAReconciliation = EDIDocTypeCommon.getTPAValue(defaultTPAData, userTPAData, "FAReconciliation");               
                
                tmp = (IData)ValuesEmulator.get(userTPAData, "ControlNumberManagement");

                if (tmp != null) {
                    loadCntrlNum(tmp);
                }

                // The FA goes back along the reverse path, so the FA sender is the inbound
                // receiver. A later FAGeneration block does not change these two fields.
                FASenderID = receiverID;
                FAReceiverID = senderID;
                tmp = (IData)ValuesEmulator.get(userTPAData, "FAGeneration");
                
                if (tmp != null) {
                    loadFAGenerationOptions(tmp);
                }
            }            
        }
        
        /**
         * Checks the envelope control number, applies the configured duplicate and out-of-sequence
         * actions, and records the result in the "Envelope CtrlNum Status" attribute. Returns true
         * only when an action is REJECT, after the envelope has been rejected and persisted.
         * Validation runs only with verification on and batch "None". Unexpected errors become
         * warnings, not rejections.
         */
        public boolean isDocRejected() {
            boolean retval = false;
            boolean outOfSequence = false;
            boolean duplicate = false;

            String msg = null;

            boolean allowCustomControlNumber = false;

            // VDA envelopes skip every check and keep the default status field.
            if ("VDA".equals(_standard)) {
                return false;
            }

            // The system property enables a lookup by full identifiers and qualifiers before the
            // internal-ID lookup, for custom sequences.
            String allowCustomControlNumberString = System.getProperty("EDIAllowCustomControlNumberSequences", "false");
            if ("true".equals(allowCustomControlNumberString)) {
                allowCustomControlNumber = true;
            }

            // Batched interchanges are never checked. Their status is still set to "Valid" below
            // when verification is on.
            if (verifyEnvCtrl && batch.equals("None")) {
                try {
                    validateControlNumberParsed(cnum, controlNumber);
                    
                    // Negative parsed numbers, for example "-5", skip the lookup entirely. The -1
                    // sentinel never gets here, because the call above throws first.
                    if (verifyEnvCtrl && cnum.compareTo(DBConst.BIG_DECIMAL_ZERO) >= 0) {    //do the validation
                        if (envInfo != null) {
                            cndb.validateControlNumber(senderIdentifier, senderQualifier, receiverIdentifier, receiverQualifier, _standard, prodMode, version, "ENVELOPE", true, (dupAction != REJECT), (outOfSequenceAction != REJECT), cnum);
                        } else if (!INVALID_ID.equals(senderID) && !INVALID_ID.equals(receiverID)) {
					
                             // The two boolean arguments passed before cnum are "allow duplicate"
                             // and "allow out-of-sequence", true unless the matching action is
                             // REJECT.
                             boolean alreadyValidated = false;
                             if (allowCustomControlNumber) {
                                 try{
                                     // Set before the call so a successful lookup skips the
                                     // internal-ID check. An ItemNotFoundException resets it, and
                                     // the internal IDs are then tried.
                                     alreadyValidated = true;
                                     cndb.validateControlNumber(senderIdentifier, senderQualifier, receiverIdentifier, receiverQualifier, _standard, prodMode, version, "ENVELOPE", false, (dupAction != REJECT), (outOfSequenceAction != REJECT), cnum);
                                 } catch (ItemNotFoundException infd) {
                                     alreadyValidated = false;
                                }
                            }

                            // The table is also keyed by the combined internal IDs, without
                            // qualifiers.
                            if (!alreadyValidated) {
                                try{
                                    cndb.validateControlNumber(senderID, null, receiverID, null, _standard, prodMode, version, "ENVELOPE", false, (dupAction != REJECT), (outOfSequenceAction != REJECT), cnum);
                                } catch (ItemNotFoundException nfd) {
                                   
                                     // When no table entry exists yet, the TPA may hold a starting
                                     // number. setCtrlFromTPA seeds the table from it, and this
                                     // envelope is then counted as valid.
                                     EDIEnvelopeDocType.setCtrlFromTPA(bizdocEnv, userTPAData, defaultTPAData, senderID, receiverID, _standard, prodMode, version, cnum);
                                }
                            }
			
                        }
                    }
                } catch (OutOfSequenceControlNumberException e) {
                    outOfSequence = true;
                    msg = e.getLocalizedMessage();
                } catch (DuplicateControlNumberException e) {
                    duplicate = true;
                    msg = e.getLocalizedMessage();
                } catch (InvalidControlNumberException e) {
                    // An unparseable number is reported through the out-of-sequence action, not as
                    // a separate category.
                    outOfSequence = true;
                    msg = e.getLocalizedMessage();
                } catch (Exception e) {
                    // Any other failure is printed, and recorded as a warning only when a document
                    // is being created. The status below then reads "Valid".
                    e.printStackTrace();
                    
                    if (createDoc) {
                        String msg1 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000226", new String[] {_standard});
                        String msg2 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000229", new String[] {_standard, e.toString()});

                        EDIDocTypeCommon.addWarning(bizdocEnv, msg1, msg2);
                    }
                }
            }
            
            // Without envelope settings, the envelope document gets the internal IDs here, and an
            // unresolved side is reported as an error.
            if (!"VDA".equals(_standard) && envInfo == null) {
                BizDocAttributeTransform.validateAndSetSender(bizdocEnv, senderID);
                BizDocAttributeTransform.validateAndSetReceiver(bizdocEnv, receiverID);
                
                if (INVALID_ID.equals(senderID)) {
                    EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000233", null), EDIDocTypeCommon.formatMessage("EDIFTN.000010.000232", new String[] {senderQualifier, senderIdentifier}));
                }
                
                if (INVALID_ID.equals(receiverID)) {
                    EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000234", null), EDIDocTypeCommon.formatMessage("EDIFTN.000010.000232", new String[] {receiverQualifier, receiverIdentifier}));
                }
            }
            
            // Duplicate handling runs before out-of-sequence handling. Only one flag can be set,
            // since each exception sets one.
            if (duplicate) {
                if (dupAction == NOTE) {
                    EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000245", null), msg);
                } else if (dupAction == REJECT) {
                    retval = true;

                    rejectDoc(DBConst.STATUS_DUPLICATE, msg, "Duplicate Control Number");
                } else if (dupAction == IGNORE) {
                    EDIDocTypeCommon.addWarning(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000245", null), msg);
                }
            }
            
            // With REJECT, rejectDoc persists the envelope with STATUS_OUTOFSEQUENCE and the
            // caller stops before splitting.
            if (outOfSequence){
                if (outOfSequenceAction == NOTE) {                    
                    EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000246", null), msg);
                } else if( outOfSequenceAction == REJECT)  {
                    retval = true;
                    
                    rejectDoc(DBConst.STATUS_OUTOFSEQUENCE, msg, "Out of Sequence Control Number");
                } else if (outOfSequenceAction == IGNORE) {
                    EDIDocTypeCommon.addWarning(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000246", null), msg);
                }
            }

            // Duplicate takes precedence over out-of-sequence, and a failed check that set neither
            // flag reads "Valid".
            if (!verifyEnvCtrl) {
                envelopeControlNumberStatus = "Not Validated";
            } else if (duplicate) {
                envelopeControlNumberStatus = "Duplicate";
            } else if (outOfSequence) {
                envelopeControlNumberStatus = "Out Of Sequence";
            } else {
                envelopeControlNumberStatus = "Valid";
            }

            // Stored as an attribute so reprocessDocument can restore it without checking again.
            bizdocEnv.setStringValue("Envelope CtrlNum Status", envelopeControlNumberStatus);
            
            return retval;
        }
        
        //Currently a no-op
        protected void publishDoc(String reason, String userStatus) {
    }

    /**
     * Forces persistence so the rejected envelope is stored, records the reason, and sets the EDI
     * status. StatusDBops then records the rejection under dbStatus. A failure there is added as
     * an error and not rethrown.
     */
    protected void rejectDoc(int dbStatus, String reason, String status) {
        // make the bizdoc persistent
	bizdocEnv.setInternalPersistOption(true);
        // control number problems get their own message
        if (dbStatus == DBConst.STATUS_DUPLICATE || dbStatus == DBConst.STATUS_OUTOFSEQUENCE) {
            EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000247", null), reason);
        } else {
            EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000290", null), reason);
        }
        // The EDI status carries the readable cause, for example "Duplicate Control Number".
        bizdocEnv.setStringValue("EDI Status", status);
        // have StatusDBops reject the document

        try {
            // The document has been marked for persistence but not saved here, so the status
            // record can precede the stored document.
            StatusDBops.getInstance().rejectDoc(bizdocEnv, dbStatus);
        } catch (Exception e) {
            EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000260", null), e.getMessage());
        }
    }

    /**
     * Copies identifiers, processing attributes and content into the envelope document and its
     * temporary copy. The control number becomes the document ID and, through the envelope ID,
     * also the group ID. Small content is copied as bytes; large content is referenced through its
     * tspace Reservation.
     */
    public void setBDEVars() throws BizDocTypeException {
        //Use the transport protocol from the TN parameters if present, else the one from the TPA
        if (transportProtocol.get() != null) {
            bizdocEnv.setStringValue("EDI Transport Media", transportProtocol.get());
        } else {
            bizdocEnv.setStringValue("EDI Transport Media", transportProtocolFromTPA.get());
        }
        //Reset this thread's values so that these values are used only for this recognize
        transportProtocol.remove();
        transportProtocolFromTPA.remove();
        // Both documents get the same ID, so the persisted original can be found by the same
        // control number.
        bizdocEnv.setDocumentId(controlNumber);
        tempBizdocEnv.setDocumentId(controlNumber);
        bizdocEnv.setStringValue("EDI Batch", batch);
        bizdocEnv.setStringValue("EDI Processing Mode", mode);

        // Reconciliation set to "true" (in any case) means acknowledgments are tracked ("NONE");
        // otherwise tracking is "DISABLE".
        bizdocEnv.setStringValue("EDI Acknowledgment", "true".equalsIgnoreCase(FAReconciliation)? "NONE" : "DISABLE");
        bizdocEnv.setStringValue("EDI Version", version);
        bizdocEnv.setStringValue("EDI Group Type", groupType);
        bizdocEnv.setStringValue("EDI Outbound FA", "False");
        bizdocEnv.setStringValue("EDI Status", "Processed");

        //Set UNEDIFACT envelope values
        if (syntaxIdentifier != null) {
            // The syntax fields are set only for EDIFACT-style envelopes, where getPipelineVars
            // found them.
            bizdocEnv.setStringValue("Syntax Identifier", syntaxIdentifier);
        }
        
        if (directoryVersionNumber != null) {
            bizdocEnv.setStringValue("Directory Version Number", directoryVersionNumber);
        }
        
        if (syntaxReleaseNumber != null) {
            bizdocEnv.setStringValue("Syntax Release Number", syntaxReleaseNumber);
        }

        tempBizdocEnv.setStringValue("EDI Status", "Persisted");

        // A Reservation in the details means the content exceeded the large-document threshold.
        Object rs = ValuesEmulator.get(details, KEY_RESERVATION_ID);
        
        if (rs == null) {
            try {
                String edata = (String)ValuesEmulatorUtil.get(details, KEY_EDIDATA);
                // Missing inline data is recorded as an error and processing continues without
                // content.
                if (edata != null) {
                     setContentBytes(bizdocEnv, edata.getBytes(_encoding), _encoding);
                     setContentBytes(tempBizdocEnv, edata.getBytes(_encoding), _encoding);
                } else {
                    EDIDocTypeCommon.addError(bizdocEnv,
                                              EDIDocTypeCommon.formatMessage("EDIFTN.000010.000301", null),
                                              null);
                }
            } catch (UnsupportedEncodingException u) {
                String em = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000214", new String[] {_encoding});
                 
                throw new BizDocTypeException(em);
            }
        } else {
            // Both documents reference the same Reservation instead of copying it. Clearing inline
            // content makes the part the only source.
            bizdocEnv.addContentPart("EDIdata", EDIEnvelopeDocType.KEY_CONTENTTYPE 
                    + "; charset=" + _encoding, 0, -1, "tspace", (Reservation)rs);
            bizdocEnv.setContent(null);
            
            //Create a tempory envelope for the trackEDI.            
            tempBizdocEnv.addContentPart("EDIdata", EDIEnvelopeDocType.KEY_CONTENTTYPE 
                    + "; charset=" + _encoding, 0, -1, "tspace", (Reservation)rs);
            tempBizdocEnv.setContent(null);
        }
        
        // KEY_ENVID holds the control number, so the group ID matches the document ID set above.
        bizdocEnv.setGroupId(ValuesEmulatorUtil.getString(details, EDIEnvelopeDocType.KEY_ENVID));
    }
        
        /**
         * Reads the validate flag of the first matching routing rule, records FA tracking data for
         * EDIFACT-like envelopes, and settles splitOption. Must follow setBDEVars, because rule
         * matching reads the envelope document's attributes.
         */
        public void getRoutingInfo() {
            RoutingRule rr = RoutingRuleStore.getFirstMatch(bizdocEnv);
            PreRoutingFlags pflags = rr.getPreRoutingFlags();
            // Stored for shouldSplit, which decides from it whether envelope errors block
            // splitting.
            _shouldValidate = pflags.getValidate();
            
            
            // Reconciliation switches both the tracking status code and the "EDI FA Status"
            // attribute between the acknowledgment and disabled states.
            int faStatus = "true".equalsIgnoreCase(FAReconciliation)? FADBConst.FA_STATUS_NONE : FADBConst.FA_STATUS_DISABLE;
            
            //Store tracking data for EDIFACT-like envelopes
            if ("UNEDIFACT".equalsIgnoreCase(_standard) || 
                    "EANCOM".equalsIgnoreCase(_standard) ||
                    "ODETTE".equalsIgnoreCase(_standard)) {
                // Tracking rows are written only when the details include FA tracking data.
                if (EDIDocTypeCommon.isFATrackingData(details)) {
                    bizdocEnv.setStringValue("EDI FA Status", "true".equalsIgnoreCase(FAReconciliation)? "Not Acknowledged" : "Disabled");                        
                    EDIDocTypeCommon.insertTrackingData(EDIDocTypeCommon.FA_TYPE_ENVELOPE, bizdocEnv, _docType.getId(), controlNumber, null, null, groupType, version, faStatus);
                }
            }           
            
            // A null or empty option left by getSettings becomes "Transaction". With envInfo,
            // getSettings never sets it, so this default always applies there.
            if (splitOption == null || splitOption.length() == 0) { //when split option is null it will be assigned Transaction
                splitOption =  "Transaction";
            }
            
            // Interchange splitting with reconciliation becomes "Group". For example,
            // "Interchange" with FAReconciliation "true" becomes "Group".
            if ("Interchange".equalsIgnoreCase(splitOption) && "true".equalsIgnoreCase(FAReconciliation)) {
                splitOption = "Group";
            }
        } //end getRoutingInfo
        
        /**
         * Sets the conversation ID from the envelope document's sender, receiver and document ID.
         * A null result leaves the ID unset, and failures are recorded as errors.
         */
        public void setCID() { 
            try {
                // force selects the reversed form directly. Otherwise getConversationID checks
                // whether a process exists for the reversed form.
                String cid = EDIEnvelopeDocType.getConversationID(ENV_PREFIX, _docType.getId(), bizdocEnv.getSenderId(), bizdocEnv.getReceiverId(), bizdocEnv.getDocumentId(), force );

                if (cid != null) {
                    bizdocEnv.setConversationId(cid.trim());
                }
            } catch (Exception e) {
                EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000212", null), e.getMessage());
            }
        }
        
        /**
         * Splitting goes ahead unless validation is "yes" and the envelope has errors. In that
         * case the user status and the first error message are recorded instead.
         */
        public boolean shouldSplit() {
            // if _shouldValidate is not "yes", the errors in the doc are not checked
            boolean sp = !_shouldValidate.equals("yes") || hasError == null;
            // Only the first error's message is recorded, though hasError may list several.
            if (!sp && hasError != null) {
                bizdocEnv.setUserStatus("Envelope Validation Error");
			EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000297", null), (String)ValuesEmulator.get(hasError[0], "errorMessage"));
            }
            return sp;
        }
        
        /**
         * Builds the pipeline for submitting a group. Returns null if the group should not be split out.
         */
         public IData getGroupPipeline(IData group)
             throws BizDocTypeException {
            // Builds the pipeline for one group, or returns null when the group is not to be split
            // out. With envInfo, the group's GS IDs and qualifiers become internal IDs, and the
            // user TPA for that pair supplies the split option and control-number rules. That
            // lookup replaces the shared userTPAData, so later steps see the last group's TPA.
            // Without envInfo, the envelope-level split option and setGSIDs decide.
            IData retval = null;
            boolean verify = verifyGrpCtrl;
            int dup = dupAction;
            int oos = outOfSequenceAction;
            String localSplitOption = defaultSplOption;
            String GSID = null;
            String GRID = null; 
            String TNGSsid = null;
            String TNGSrid = null;
            
            // Group-level control-number settings start from the envelope-level values and are
            // adjusted by the group's own TPA only in this branch.
            if (envInfo != null)  {
                GSID = ValuesEmulator.getString(group, KEY_SENDERID);
                GRID = ValuesEmulator.getString(group, KEY_RECEIVERID);
                TNGSsid = EDIdata.getTNID(GSSqual, GSID);
                TNGSrid = EDIdata.getTNID(GSRqual, GRID);
                
                // get the user TPA
                Map<String, String> attrMap = new HashMap<String,String>();
                
                try {
                    // A failed lookup aborts the whole envelope with a BizDocTypeException.
                    userTPAData = EDIDocTypeCommon.getTPAData(TNGSsid, TNGSrid, attrMap);
                } catch (Exception e) {
                    throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000218", new String[] {e.toString()}));
                }
                
                if (userTPAData != null) {
                    IData cntlInfo = (IData)ValuesEmulator.get(userTPAData, "ControlNumberManagement");

                    // Read without a fallback, so a TPA lacking "splitOption" leaves it null. The
                    // group is then split only when it is an FA or CONTRL group.
                    localSplitOption =(String) ValuesEmulator.get(userTPAData, "splitOption");
                    if (cntlInfo != null) {
                        verify = getVerifyGroupCntrlNum(cntlInfo, verify);
                        dup = getDupAction(cntlInfo, dup);
                        oos = getOOSAction(cntlInfo, oos);
                    }
                } else {
                    // No TPA for the GS pair means the default-TPA split option.
                    localSplitOption = defaultSplOption;
                }
            } else {
                // Uses the envelope-level option set by getSettings and getRoutingInfo, and keeps
                // the default when it is null.
                if (splitOption != null) {
                    localSplitOption = splitOption;
                }
            }
            String gType = ValuesEmulator.getString(group, "GroupType");
            // FA and CONTRL groups are always split out, whatever the split option, so
            // acknowledgments are always processed.
            if ("Group".equalsIgnoreCase(localSplitOption) ||
                "Transaction".equalsIgnoreCase(localSplitOption) ||
                "FA".equals(gType) ||
                "CONTRL".equals(gType)) {
                IData newPipe = IDataFactory.create();    
                // The group's IDs are changed in place, so the caller's envelope data shows the
                // internal IDs afterwards.
                if (envInfo != null) {
                    ValuesEmulator.put(group, KEY_SENDERID, TNGSsid);//set internalID into Values
                    ValuesEmulator.put(group, KEY_SID, GSID);//set ID into Values
                    ValuesEmulator.put(group, KEY_SQ, GSSqual);
                    ValuesEmulator.put(group, KEY_RECEIVERID, TNGSrid);
                    ValuesEmulator.put(group, KEY_RID, GRID);
                    ValuesEmulator.put(group, KEY_RQ, GSRqual);
                } else {
                    // The final false lets the TPA's routing mode decide between GS-only, combined
                    // and envelope-level IDs.
                    setGSIDs(defaultTPAData, userTPAData, group, senderID, 
                      senderIdentifier, senderQualifier,
                      receiverID, receiverIdentifier,
                      receiverQualifier, false);
                }
                
                // Verification keys are added only when group checks apply, so an absent
                // "verifyCntrl" means no checks.
                if (verify) { 
                    ValuesEmulator.put(newPipe, "verifyCntrl", "yes");
                    ValuesEmulator.put(newPipe, "dupAction", String.valueOf(dup));
                    ValuesEmulator.put(newPipe, "outOfSequenceAction", String.valueOf(oos));                
                }
                // Children carry the envelope's check result, so group documents can show it.
                ValuesEmulator.put(newPipe, KEY_ENVELOPECONTROLNUMBERSTATUS, envelopeControlNumberStatus);

                ValuesEmulator.put(newPipe, KEY_EDIGRP, group);
                ValuesEmulator.put(newPipe, KEY_STD, _standard);
                ValuesEmulator.put(newPipe, KEY_ENCODINGUSED, _encoding);
                String Gversion = ValuesEmulator.getString(group, "version");
                ValuesEmulator.put(newPipe, "version", Gversion);
                ValuesEmulator.put(newPipe, "splitOption", localSplitOption);
                ValuesEmulator.put(newPipe, "FAReconciliation", FAReconciliation);
                ValuesEmulator.put(newPipe, "processingMode", mode);
                ValuesEmulator.put(newPipe, "batch", batch);
                ValuesEmulator.put(newPipe, "processDocument", processDocument);
                
                if (force) {
                    ValuesEmulator.put(newPipe, "$wmEDIForceSwitch", "true");
                }

                // Marks the nested call as non-resubmitting. getResubmitInd responds to the key's
                // presence, not its value.
                if (!resubmit) {
                    ValuesEmulator.put(newPipe, "$wmEDIResubmitSwitch", "false");
                }
                 ValuesEmulator.put(newPipe, "tpaUsageMessage", tpaUsageMessage);
                retval = newPipe;
            }
            
            return retval;
        }

    
        /**
         * Both getters read the parsed envelope directly. They reflect any IDs or FA statuses
         * written earlier.
         */
        public IData[] getGroups() {
            return (IData[])ValuesEmulator.get(envelope, "group");
        }
    
        public TransactionInfoSet getTransactions() {
            return (TransactionInfoSet)ValuesEmulator.get(envelope, "transaction");
        }
        
        /**
         * Builds the pipeline for a transaction directly under the envelope, with no group. Its
         * IDs are filled in, and null is returned unless splitting is "Transaction" or it is an FA
         * transaction. With envInfo, reverse-route IDs are combined with the GS qualifiers and
         * splitting is forced to "Transaction". Without it, "useReverseRoute" picks reverse-route
         * IDs, internal IDs or the envelope identifiers.
         */
        public IData getTransactionPipe(IData transaction) throws BizDocTypeException {
            IData retval = null;
            String type = ValuesEmulator.getString(transaction, "type");
            String localSplitOption = defaultSplOption;
            
            // The transaction IData is changed in place, like a group in getGroupPipeline.
            if (envInfo != null)  {
                String GSID =  ValuesEmulator.getString(transaction, "ReverseRouteSID");
                String GRID = ValuesEmulator.getString(transaction, "ReverseRouteRID");
                ValuesEmulator.put(transaction, KEY_SENDERID, GSID);
                ValuesEmulator.put(transaction, KEY_RECEIVERID, GRID);

                String TNGSsid = EDIdata.getTNID(GSSqual, GSID);
                String TNGSrid = EDIdata.getTNID(GSRqual, GRID);
                
                //internalID set
                ValuesEmulator.put(transaction, KEY_SENDERID, TNGSsid);
                //GSID stored in Identifier
                ValuesEmulator.put(transaction, KEY_SID, GSID);
                ValuesEmulator.put(transaction, KEY_SQ, GSSqual);
                
                //internalID set
                ValuesEmulator.put(transaction, KEY_RECEIVERID, TNGSrid);
                //GRID stored in Identifier
                ValuesEmulator.put(transaction, KEY_RID, GRID);
                ValuesEmulator.put(transaction, KEY_RQ, GSRqual);
                                
                // With envelope settings every direct transaction is split out.
                localSplitOption = "Transaction";
            } else {
            String GSID;
            String GRID; 
            if (splitOption != null) {
                localSplitOption = splitOption;
            }
            // The user TPA takes precedence over the default TPA for this setting.
            String useReverseRoute = EDIDocTypeCommon.getTPAValue(defaultTPAData, userTPAData, "useReverseRoute");
                if ("true".equals(useReverseRoute)) {
                    GSID =  ValuesEmulator.getString(transaction, "ReverseRouteSID");
                    GRID = ValuesEmulator.getString(transaction, "ReverseRouteRID");
                } else {
                    // Internal IDs are joined as "id:subid", for example "ABC" and "01" give
                    // "ABC:01". A side without a sub-identifier falls back to its reverse-route
                    // ID.
                    if ("useInternalIds".equals(useReverseRoute)) {
                        String senderInternalID = ValuesEmulator.getString(transaction, "SenderInternalIdentification");
                        String senderInternalSubID = ValuesEmulator.getString(transaction, "SenderInternalSubIdentification");
                        String receiverInternalID = ValuesEmulator.getString(transaction, "ReceiverInternalIdentification");
                        String receiverInternalSubID = ValuesEmulator.getString(transaction, "ReceiverInternalSubIdentification");
                        if (senderInternalSubID != null) {
                            GSID = senderInternalID + ":" + senderInternalSubID;
                        } else {
                            GSID =  ValuesEmulator.getString(transaction, "ReverseRouteSID");
                        }
                        if (receiverInternalSubID != null) {
                            GRID = receiverInternalID + ":" + receiverInternalSubID;
                        } else {
                            GRID = ValuesEmulator.getString(transaction, "ReverseRouteRID");
                        }
                        
                    } else {
            // Any other value, including null, uses the envelope-level identifiers for every
            // transaction.
            GSID =  senderIdentifier;
            GRID = receiverIdentifier;
                    }
                }
                // Overwritten by setTXIDs below with the internal IDs, after those are built from
                // these identifiers.
                ValuesEmulator.put(transaction, KEY_SENDERID, GSID);
                ValuesEmulator.put(transaction, KEY_RECEIVERID, GRID);

                // Internal IDs here always use the envelope qualifiers, unlike the envInfo branch,
                // which uses the GS qualifiers.
                String TNGSsid = EDIdata.getTNID(senderQualifier, GSID);
                String TNGSrid = EDIdata.getTNID(receiverQualifier, GRID);
                EDIEnvelopeDocType.setTXIDs(transaction, TNGSsid, TNGSrid, senderQualifier, GSID, receiverQualifier, GRID);
            }
            
            // FA transactions are always split out, so acknowledgments are processed even when
            // splitting is off.
            if ("Transaction".equalsIgnoreCase(localSplitOption) || EDIDocTypeCommon.isFATransaction(_standard, type)) {
                IData newPipe = IDataFactory.create();            
                ValuesEmulator.put(newPipe, KEY_EDIXTN, transaction);
                ValuesEmulator.put(newPipe, KEY_STD, _standard);
                ValuesEmulator.put(newPipe, KEY_ENCODINGUSED, _encoding);
                ValuesEmulator.put(newPipe, "FAReconciliation", FAReconciliation);
                ValuesEmulator.put(newPipe, "processingMode", mode);
                ValuesEmulator.put(newPipe, "batch", batch);
                ValuesEmulator.put(newPipe, "processDocument", processDocument);
                ValuesEmulator.put(newPipe, KEY_ENVELOPECONTROLNUMBERSTATUS, envelopeControlNumberStatus);
                // These transactions sit in no group, so the group check status is "Not Present".
                ValuesEmulator.put(newPipe, KEY_GROUPCONTROLNUMBERSTATUS, "Not Present");
                
                if (force) {
                    ValuesEmulator.put(newPipe, "$wmEDIForceSwitch", "true");
                }
                
                if (!resubmit) {
                    ValuesEmulator.put(newPipe, "$wmEDIResubmitSwitch", "false");
                }
            
                retval = newPipe; 
            }
            
            return retval;
        }

        /**
         * Starts the result entry with the envelope's ID and type. submitChildren adds the child
         * results, and addFinalResults publishes them.
         */
        public Values getEnvResults() {
            Values envelopeResults = new Values();
            envelopeResults.put("docID", bizdocEnv.getInternalId());
            envelopeResults.put("docTypeID", _docType.getId());
            envelopeResults.put("docTypeName", _docType.getName());
            return envelopeResults;
        }

        /**
         * Submits every group, then every direct transaction, whose FA status passes the
         * processDocument filter. Persisted children are related to the envelope and their results
         * are gathered under "groupDocuments" and "transactionDocuments". Any failure in a nested
         * submission becomes a BizDocTypeException and stops the remaining children. The
         * transaction stream is closed on every exit from its loop.
         */
        public void submitChildren(Values envelopeResults) throws BizDocTypeException {
            LinkedList vGroups = null;
            LinkedList vTransactions = null;
            IData[] groups = getGroups();
            if (groups != null) {
                vGroups = new LinkedList();
                
                for (int i = 0; i < groups.length; i++) {
                    // The group status written by setFAStatus. It is null when no FA was
                    // generated, and FAProcessThisDocument then decides from envelopeFAStatus and
                    // processDocument.
                    String status = ValuesEmulator.getString(groups[i], "FAStatus");
                    
                    // Groups filtered out here are neither submitted nor related to the envelope.
                    if (EDIDocTypeCommon.FAProcessThisDocument(envelopeFAStatus, status, processDocument)) {
                        ActivityLogEntry logEntry = null;

                        if (tpaUsageMessage != null) {
                            logEntry = new ActivityLogEntry(2,
                                        "Processing",
                                        tpaUsageMessage,
                                        tpaUsageMessage);
                        }

                        // Called before the null check, because its side effects on the group's
                        // IDs and on userTPAData happen either way.
                        IData newPipe = getGroupPipeline(groups[i]);
                        
                        // Passed through unchanged so the nested processing sees the same ignore
                        // flag.
                        String prtIgnoreDocument = ValuesEmulator.getString(in, "prtIgnoreDocument");
                        if (prtIgnoreDocument != null && newPipe != null) {
                            ValuesEmulator.put(newPipe, "prtIgnoreDocument", prtIgnoreDocument);            
                        }

                        if (newPipe != null) {
                            try {
			                                // group documents are not resubmitted when the envelope is persisted first
                                if ("EnvelopeFirst".equals(documentPersistOrder)) {
                                // Assigns the shared field, so once the envelope was routed first,
                                // every later group and direct transaction in this envelope is
                                // submitted through recognize.
                                resubmit = false;
                                }
                                if (resubmit) {
                                    Service.doInvoke(EDIEnvelopeDocType.SVC_RECV, newPipe);
                                } else {
                                    Service.doInvoke(EDIEnvelopeDocType.SVC_RECOG, newPipe);
                                }

                                // The nested call leaves the child document and its results in the
                                // pipeline it was given.
                                BizDocEnvelope bde = (BizDocEnvelope)ValuesEmulator.get(newPipe, "bizdoc");
                                Values v = (Values)ValuesEmulator.get(newPipe, "groupDocuments");
                                // Children are related only when the envelope is kept, either by
                                // configuration or because it is already stored.
                                if (createDoc || bizdocEnv.isPersisted()) {
                                    if (bde != null && bde.isPersisted()) {
                                        if (logEntry != null) {
                                            logEntry.setRelatedDocId(bde.getInternalId());
                                    
                                            SystemLog2.dbLog(logEntry);
                                        }
                                        if (EDIDocTypeCommon.useNewRelationshipLabel()) {
                                            // A stored envelope needs the relationship written
                                            // directly. An unsaved one carries it until it is
                                            // saved.
                                            if (bizdocEnv.isPersisted()) {
                                                //a persisted bizdoc needs the relationship stored directly
                                                BDRelationshipOperations.relate(bizdocEnv.getInternalId(), 
                                                                           bde.getInternalId(), 
                                                                           "Envelope - Group");
                                            } else {
                                                bizdocEnv.addRelationship(bizdocEnv.getInternalId(), bde.getInternalId(), "Envelope - Group");
                                            }
                                        } else {
                                            // With the older labelling, the envelope's control
                                            // number is the relationship label. Without one, only
                                            // a warning is added and no relationship is made.
                                            String cn = bizdocEnv.getDocumentId();
                                            if (cn != null && cn.trim().length() != 0) {
                                                if (bizdocEnv.isPersisted()) {
                                                    //a persisted bizdoc needs the relationship stored directly
                                                    BDRelationshipOperations.relate(bizdocEnv.getInternalId(), bde.getInternalId(), cn);
                                                } else {
                                                    bizdocEnv.addRelationship(bizdocEnv.getInternalId(), bde.getInternalId(), cn);
                                                }
                                            } else {
                                                EDIDocTypeCommon.addWarning(bizdocEnv, 
                                                         EDIDocTypeCommon.formatMessage("EDIFTN.000010.000302", null), null);
                                            }
                                        }
                                        
                                        // Results are gathered only for persisted children of a
                                        // kept envelope.
                                        if (v != null) {
                                            vGroups.add(v);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000216", new String[] {e.toString()}));
                            }
                        }
                    }
                }
            }
            
            // Direct transactions are read in order from the TransactionInfoSet, which may stream
            // from a Reservation.
            TransactionInfoSet set = getTransactions();
            if (set != null) {
                // Rewinds the set so a second call, or a set already read while generating FAs,
                // starts again from the first transaction.
                set.restartNextTransactionInfo();
                vTransactions = new LinkedList();
        
                // Statuses are indexed by transaction position, matching the array setFAStatus
                // built from the same set.
                String[] FAStatus =  (String[])ValuesEmulator.get(envelope, "transaction_FAStatus");
                
                for (int i = 0; i < set.getInfoSize(); i++) {
                    TransactionInfo info;        
                    
                    try {
                        // Every transaction's info is read, even one that will be skipped, to keep
                        // the reader in step with the index.
                        info = set.getNextTransactionInfo();
                    } catch (Exception e1) {
                        set.closeInputStream();
                        throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000216", new String[] {e1.toString()}));
                    }
                
                    // A null array means no FA was generated, and each transaction is filtered
                    // with a null status.
                    String status = (FAStatus == null)? null : FAStatus[i];
                    
                    if (EDIDocTypeCommon.FAProcessThisDocument(envelopeFAStatus, status, processDocument)) {
                        IData id = EDIDocTypeCommon.createTransactionPipe(info);
                        IData newPipe = getTransactionPipe(id);                        
                        
                        ActivityLogEntry temp = null;

                        if (tpaUsageMessage != null) {
                            temp = new ActivityLogEntry(2,
                                        "Processing",
                                        tpaUsageMessage,
                                        tpaUsageMessage);
                        }

                        if (newPipe != null) {
                            try {                    
                                // Content is read only for transactions that are submitted. It
                                // comes back as bytes or, for large data, a Reservation under
                                // KEY_RESERVATION_ID.
                                Object o = set.getNextTransactionData(info);
                                
                                // Small content travels as "Content". Anything else is treated as
                                // a Reservation.
                                if (o instanceof byte[]) {
                                    ValuesEmulatorUtil.put(newPipe, "Content", o);
                                } else {
                                    ValuesEmulatorUtil.put(newPipe, KEY_RESERVATION_ID, o);
                                }
                        
                                //pass the transaction's FA status along
                                ValuesEmulatorUtil.put(newPipe, "FAStatus", status);            
                                
                                if (resubmit) {
                                    Service.doInvoke(EDIEnvelopeDocType.SVC_RECV, newPipe);
                                } else {
                                    Service.doInvoke(EDIEnvelopeDocType.SVC_RECOG, newPipe);
                                }
                                
                                BizDocEnvelope bde = (BizDocEnvelope)ValuesEmulator.get(newPipe, "bizdoc");
                                Values v = (Values)ValuesEmulator.get(newPipe, "transactionDocuments");
                                
                                if (createDoc || bizdocEnv.isPersisted()) {
                                    if (bde != null && bde.isPersisted()) {                   
                                        if (temp != null) {
                                            temp.setRelatedDocId(bde.getInternalId());
                                        
                                            SystemLog2.dbLog(temp);
                                        }
                                        if (EDIDocTypeCommon.useNewRelationshipLabel()) {
                                            bizdocEnv.addRelationship(bizdocEnv.getInternalId(), bde.getInternalId(), "Envelope - Transaction");
                                        } else {
                                            String cn = bizdocEnv.getDocumentId();
                                            if (cn != null && cn.trim().length() != 0) {
                                                bizdocEnv.addRelationship(bizdocEnv.getInternalId(), bde.getInternalId(), cn);
                                            } else {
                                                EDIDocTypeCommon.addWarning(bizdocEnv, 
                                                        EDIDocTypeCommon.formatMessage("EDIFTN.000010.000302", null), null);
                                            }
                                        }
                                
                                        if (v != null) {
                                            vTransactions.add(v);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Closes the transaction stream before rethrowing so the
                                // Reservation is not left open.
                                set.closeInputStream();
                                throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000216", new String[] {e.toString()}));
                            }
                        }
                    }
                }
                
                // Normal completion also closes the stream. The next call reopens it through
                // restartNextTransactionInfo.
                set.closeInputStream();
            }

            // Result arrays are written only when non-empty, and a later call replaces them
            // instead of appending.
            if (vGroups != null && vGroups.size() > 0) {
                Values[] gResults = new Values[vGroups.size()];
                gResults = (Values[])vGroups.toArray(gResults);
                ValuesEmulator.put(envelopeResults,  "groupDocuments", gResults);
            }
    
            if (vTransactions != null && vTransactions.size() > 0) {
                Values[] tResults = new Values[vTransactions.size()];
                tResults = (Values[])vTransactions.toArray(tResults);
                ValuesEmulator.put(envelopeResults,  "transactionDocuments", tResults);
            }
        }

        /**
         * Publishes this envelope's results in the caller's "envelopeDocuments". A single-element
         * array replaces the entry. Otherwise the result is appended to any array submitEnvelopes
         * left, or stored as the only value.
         */
        public void addFinalResults(Values envelopeResults) {
            // One interchange given as an array has no other results to keep, so the entry is
            // replaced.
            if (envs != null && envs.length == 1) {
                Values[] v = new Values[1];
                v[0] = envelopeResults;
            
                ValuesEmulator.put(in,  "envelopeDocuments", v);
            } else {
                // For example, three interchanges with persistMultipleDocEnvelope "false" leave
                // two results from submitEnvelopes. This appends the third, giving three.
                IData[] results = (IData[])ValuesEmulator.get(in, "envelopeDocuments");
                
                if (results != null) {
                    Values[] v = new Values[results.length + 1];
                    System.arraycopy(results, 0, v, 0, results.length);
                    v[results.length] = envelopeResults;
                    ValuesEmulator.put(in,  "envelopeDocuments", v);
                } else {
                    // No earlier results means a single IData, not an array, is stored.
                    ValuesEmulator.put(in,  "envelopeDocuments", envelopeResults);
                }
            }
        }

        /**
         * Stores this envelope's control number as the last one seen, so the next envelope is
         * checked against it. Failures become warnings with a stack trace and are not thrown.
         */
        public void updateControlNumber() {
            String msg = null;

            // The key must match the one isDocRejected validated against: identifiers with
            // qualifiers when envInfo exists, internal IDs otherwise.
            if (envInfo != null) {
                try {
                    cndb.setControlNumber(senderIdentifier, senderQualifier, receiverIdentifier, receiverQualifier, _standard, prodMode, version, "ENVELOPE", cnum, true);

                    msg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000295", null);

                    EDIDocTypeCommon.addMessageToActivityLog(msg, msg, bizdocEnv.getInternalId());
                } catch (Exception e) {
                    String msg1 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000292", null);

                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String msg2 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000293", new String[] {sw.toString()});

                    EDIDocTypeCommon.addWarning(bizdocEnv, msg1, msg2);
                }
            } else {
                try {
                // The final true matches the flag passed to the envInfo call.
                cndb.setControlNumber(senderID, null, receiverID, null, _standard, prodMode, version, "ENVELOPE", cnum, true);
                    
                    msg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000295", null);

                    EDIDocTypeCommon.addMessageToActivityLog(msg, msg, bizdocEnv.getInternalId());
                } catch (Exception e) {
                    String msg1 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000292", null);

                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String msg2 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000293", new String[] {sw.toString()});

                    EDIDocTypeCommon.addWarning(bizdocEnv, msg1, msg2);
                }
            }
        }

        /**
         * Renders an IData as indented text, four spaces per nesting level, for the messages that
         * record FA results. Nested IData and codable arrays recurse with level + 1, arrays list
         * each element as key[index], and other values print with toString.
         */
        protected static String dumpIData(IData in, int level) {
            StringBuffer sb = new StringBuffer();
            
            IDataCursor idc = in.getCursor();
            
            // The counter i is not used. The cursor's next() alone drives the loop.
            for (int i = 0; idc.next(); i++) {
                Object key = idc.getKey();
                Object val = idc.getValue();
                
                if (val instanceof IDataCodable)
                    val = ((IDataCodable)val).getIData();
                
                // Two-dimensional strings print one line per cell, for example "key[0][1] = x".
                if (val instanceof String[][]) {
                    String[][] st = (String[][])val;
                    for (int k = 0; k < st.length; k++) {
                        // Every row is printed with the first row's length.
                        for (int j = 0; j < st[0].length; j++) {
                            sb.append(getIndentString(level) + key + "[" + k + "][" + j + "] = " + st[k][j] + "\n");
                        }
                    }
                } else if (val instanceof String[]) {
                    String[] sa = (String[])val;
                    for (int k = 0; k < sa.length; k++)
                        sb.append(getIndentString(level) + " " + key + "[" + k + "] = " + sa[k] +"\n");
                } else if (val instanceof IData[]){
                    IData[] ida = (IData[])val;
                    for (int l = 0; l < ida.length; l++) {
                        sb.append(getIndentString(level) + key + "[" + l + "]\n");
                        sb.append(dumpIData(ida[l], level + 1));
                    }
                } else if (val instanceof IData) {
                    sb.append(getIndentString(level) + key +"\n");
                    sb.append(dumpIData((IData)val, level + 1));
                } else if (val instanceof IDataCodable[]) {
                    IDataCodable[] ida = (IDataCodable[])val;
                    
                    for (int l = 0; l < ida.length; l++) {
                        sb.append(getIndentString(level) + key + "[" + l + "]\n");
                        sb.append(dumpIData(ida[l].getIData(), level + 1));
                    }
                } else {
                    sb.append(getIndentString(level) + key +" = " +val +"\n");
                } 
            }            
            
            idc.destroy();
            
            return sb.toString();
        }

        /**
         * For example, level 2 gives eight spaces. Level 0 or a negative level gives an empty
         * string.
         */
        private static String getIndentString(int level) {
            StringBuffer sb = new StringBuffer();
            
            for (int i = 0; i < level; i++) {
                sb.append("    ");
            }

            return sb.toString();
        }

        /**
         * Marker compared with sender and receiver IDs to detect partners that could not be
         * resolved. Several places also use it as a placeholder ID.
         */
        private static final String INVALID_ID = "000000000000000000000000";
    } //end class EnvelopeStatus    

    /**
     * Reprocess an EDI Doc from the database
     */
     public static IData reprocessDocument(String tnDocId, boolean generateFA, boolean updateCN) throws 
                DatastoreException, BizDocTypeException, Exception {        
        // Reprocesses a stored document. The status lock is taken first, and the rejected-document
        // entry is removed at the end. Delegation to EDIBizDocEnvelope covers its own types.
        // Otherwise the document is checked against the generateFA and updateCN options, its
        // content is reloaded from tspace, and the envelope steps run again with the stored
        // document in place of a new one. Either a single group, or the envelope's children and
        // FAs, are resubmitted. Relationships added meanwhile are then stored and the document is
        // marked "Processed".
        int errorStatus = 0;
        StatusDBops sdb = StatusDBops.getInstance();
        
        try {
            // The value returned by lock is the document's recorded error status. It later decides
            // which options are allowed.
            errorStatus = sdb.lock(tnDocId);
        } catch (Exception e) {
            throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000258", new String[] {tnDocId, e.toString()}));
        }
        
        // A missing document also drops its rejected-document entry before failing.
        BizDocEnvelope env = BizDocStore.getDocument(tnDocId, true);
        if (env == null) {
            try {
                sdb.removeRejectedDoc(tnDocId);
            } catch (Exception e) {} //ok to ignore this
            throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000257", new String[] {tnDocId}));        
        }
        
        // The stored document's type decides between group and envelope reprocessing.
        BizDocType docType = env.getDocType();
        IData pipe = IDataFactory.create(
                new Object[][]  {
                        { "bizdoc", env }, 
                });
        
         // Unlocks before rethrowing so a failed reprocess does not leave the document locked.
         if (docType instanceof EDIBizDocEnvelope)  {
            try { ((EDIBizDocEnvelope)docType).reprocess(env, generateFA, updateCN); } catch (Exception e) { sdb.unlock(tnDocId); throw e; }
        } else {
            try { // the lock is released when the reprocess fails
            boolean isEDIGroupDocType = docType instanceof EDIGroupDocType;
            boolean userError = false;
            String errMessage = null;
            // A rejected group document allows neither FA generation nor a control-number update.
            // A group that was not rejected still cannot generate an FA.
            if (isEDIGroupDocType) {
                if (errorStatus == DBConst.STATUS_REJECTED) {
                    if (generateFA || updateCN) {
                        userError = true;
                        errMessage = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000262", null);
                    }
                } else {
                    if (generateFA)  {
                        userError = true;
                        errMessage = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000263", null);
                    }
                }
            } else {
                // An envelope that was rejected cannot generate an FA or update its control
                // number. Other envelopes can do both.
                if (errorStatus == DBConst.STATUS_REJECTED) {
                    if (generateFA || updateCN) {
                        userError = true;
                        errMessage = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000264", null);
                    }
                }
            }

            // Invalid option combinations release the lock and fail before any content is loaded.
            if (userError) {
                sdb.unlock(tnDocId);
                throw new BizDocTypeException(errMessage);
            }
        
            // Fills "edidata" in the pipeline from the document's stored content.
            Service.doInvoke("wm.b2b.editn", "getTspace", pipe);
            
            Object edidata = ValuesEmulator.get(pipe, "edidata");

            // No stored content means nothing is reprocessed. The rejected entry is still removed
            // below.
            if (edidata != null) {
                Service.doInvoke(EDIEnvelopeDocType.SVC_GETDETAILS, pipe);

                // Details are rebuilt from the content, and the stored document's type provides
                // the standard.
                EnvelopeStatus status = new EnvelopeStatus(pipe, docType);
               
                status.getPipelineVars();
                // The stored document replaces the fresh one, so attributes, errors and
                // relationships land on the existing record.
                status.bizdocEnv = env;
                status.splitEnvelopes();
                
                // && binds tighter than ||, so this fails for several interchanges or when no
                // single envelope was chosen.
                if (status.envs != null && status.envs.length > 1 || status.envelope == null) {
                    try {
                        sdb.removeRejectedDoc(tnDocId);
                    } catch (Exception e) {} //ok to ignore this
                    throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000254", null));
                }

                // isDocRejected and setBDEVars are not called, so the control number is not
                // checked again and content attributes stay as stored.
                status.getSettings();
                status.getRoutingInfo();
                status.setCID();

                // The relationship count before processing. Only relationships added afterwards
                // are written to the store below.
                BizDocRelationship[] rel  = env.getRelationships();
                int cnt = (rel == null)? 0: rel.length;
                
                // A group document must parse to exactly one group and no direct transactions.
                if (isEDIGroupDocType) {
                    IData[] groups = status.getGroups();
                    TransactionInfoSet set = status.getTransactions();
                    if (groups == null || groups.length != 1 || set != null) {
                        try {
                            sdb.removeRejectedDoc(tnDocId);
                        } catch (Exception e) {} //ok to ignore this
                                throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000255", null));
                    }
                
                    // The group pipeline is built with the refreshed settings, and EDIGroupDocType
                    // does the resubmission.
                    IData groupPipe = status.getGroupPipeline(groups[0]);
                    EDIGroupDocType.reprocessGroup(env, groupPipe, updateCN);
                    Values v = (Values)ValuesEmulator.get(groupPipe,  "groupDocuments");
                    //put the child into the final pipeline
                    ValuesEmulator.put(pipe, "groupDocuments", v);
                } else {
                    Values envelopeResults = status.getEnvResults();
                    // FA generation needs both the caller's request and the loaded options.
                    boolean doFA = generateFA && status.shouldGenerateFA();
            
                    boolean needSubmitFA = false;
                    if (doFA) {
                        needSubmitFA = status.generateFA();
                    }

                    // The stored control-number status is restored so children carry the original
                    // result.
                    IData attributes = env.getAttributes();
                        
                    String tmp = (String)ValuesEmulatorUtil.get(attributes, "Envelope CtrlNum Status");

                    if (tmp != null && tmp.length() > 0) {
						status.envelopeControlNumberStatus = tmp;
                    }

                    // Children are submitted after the envelope-level FA has set the statuses that
                    // filter them.
                    status.submitChildren(envelopeResults);

                    // Per-group FAs are generated after the children are submitted, so they do not
                    // filter the children here.
                    IData[] groups = status.getGroups();
                    if (groups != null && groups.length > 0) {
                        for (IData group:groups) {
                            String gTypeTemp = ValuesEmulator.getString(group, "GroupType");
                            String groupEdidata = ValuesEmulator.getString(group, "edidata");

                            boolean doFATemp = status.shouldGenerateFA(gTypeTemp);
                            boolean needSubmitFATemp = false;
                            if (doFATemp) {
                                doFA = true;
                                needSubmitFATemp = status.generateFA(groupEdidata);
                                if (needSubmitFATemp) {
                                    needSubmitFA = true;
                                }
                            }
                        
                            // Each group's "Status" is set to "A" after its FA step, whatever the
                            // FA found.
                            ValuesEmulator.put(group, "Status", "A");
                        }
                    }

                    // The collected per-group FAs are wrapped and routed together only if at least
                    // one was generated.
                    if (doFA && needSubmitFA) {
                        status.submitFAVector();
                    }

                    status.addFinalResults(envelopeResults);

                    // The table is updated only on request, after children and FAs.
                    if (updateCN) {
                        status.updateControlNumber();
                    }
                }
                
                // New relationships were only added to the document during processing. Each one is
                // written to the store here.
                rel  = env.getRelationships();
                int postCnt = (rel == null)? 0: rel.length;
                
                if (postCnt > cnt) {
                    for (int i = cnt; i < postCnt; i++) {
                        BizDocStore.relateDocuments(rel[i].getFrom(), rel[i].getTo(), rel[i].getRelationship());
                    }
                }
                
                // The reprocess is recorded in the activity log, and the "Processed" status is
                // saved with the attributes.
                String msg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000294", null);
                EDIDocTypeCommon.addMessageToActivityLog(msg, null, env.getInternalId());
                env.setStringValue("EDI Status", "Processed");
                BizDocStore.updateAttributes(env);
            }
            } catch (Exception e) { sdb.unlock(tnDocId); throw e; }
        }

        // Runs on success too, so a reprocessed document no longer appears as rejected.
        try {
            sdb.removeRejectedDoc(tnDocId);
        } catch (Exception e) {} //ok to ignore this

        return pipe;
    }    
    
    /*
     * Creates the BizDocEnvelope for the incoming envelope document.<br>
     * 
     * Sets a number of fields including {@link com.wm.app.tn.doc.BizDocEnvelope#setInternalPersistOption} to notify
     * the service layer whether or not the document needs to be persisted to various stores.
     * 
     * @param  in the IData representation of the incoming document
     * @return the newly created BizDocEnvelope
     * @exception BizDocTypeException if an error occurs caching the BizDocEnvelope definition or parsing 
     * the incoming IData
     */    
     public BizDocEnvelope createEnvelope_original(IData in) throws BizDocTypeException {
        
        // Single-FA flow: after the shared setup it generates one FA for the whole envelope,
        // submits all children in one call and routes the FA. It has no persist-order handling, no
        // per-group FAs and no cleanup of a persisted original envelope.
        EnvelopeStatus status = new EnvelopeStatus(in, this);
        
        status.getPipelineVars();
        
        status.splitEnvelopes();
        status.submitEnvelopes();
                        
        // A null envelope means every interchange was submitted separately or kept in a container.
        // Only the results are returned.
        if (status.envelope != null) { //This indicates that we may want to continue processing this envelope
            status.getSettings();
            status.setBDEVars();
            boolean rejected = status.isDocRejected();

            status.getRoutingInfo();
            
            Values envelopeResults = status.getEnvResults();

            // A rejected envelope returns at once. Its results are published but no children are
            // submitted.
            if (rejected) {
                status.addFinalResults(envelopeResults);
                return status.bizdocEnv;                
            }

            status.setCID();
        
            // Envelope validation errors stop splitting, but the results are still published
            // below.
            if (status.shouldSplit()) {
                boolean doFA = status.shouldGenerateFA();

                boolean needSubmitFA = false;
                if (doFA) {
                    needSubmitFA = status.generateFA();
                }

                // Submit the group and transaction Values
                status.submitChildren(envelopeResults);

                // Submit the generated FA
                if (doFA && needSubmitFA) {                          
                    status.submitFA();
                }
            }
            
            status.addFinalResults(envelopeResults);
        }
    
        return status.bizdocEnv;
    }
    
     /**
      * Full flow for a new envelope: shared setup, rejection check, persist-order handling,
      * per-group or whole-envelope FAs, child submission, VDA sender and receiver lookup, and
      * final attributes. When the TPA asks for the original envelope to be kept, a persisted copy
      * is deleted before returning.
      */
     public BizDocEnvelope createEnvelope(IData in) throws BizDocTypeException {
        
        EnvelopeStatus status = new EnvelopeStatus(in, this);
        
        status.getPipelineVars();
        
        status.splitEnvelopes();
        status.submitEnvelopes();
        // Kept as a string, so only the exact value "true" persists the original envelope.
        String shouldPersistEnvelope = "false";
        String persistedDocId = null;
        String VDASenderID = null;
        String VDAReceiverID = null;
        if (status.envelope != null) { //This indicates that we may want to continue processing this envelope
            status.getSettings();
            status.setBDEVars();
            boolean rejected = status.isDocRejected();
            status.getRoutingInfo();
            Values envelopeResults = status.getEnvResults();
            if (rejected) {
                status.addFinalResults(envelopeResults);
                return status.bizdocEnv;
            }
            status.setCID();
            try {
                // The TPA is found by the envelope document's sender and receiver as resolved so
                // far, and the default TPA is used when none matches.
                IData tpaData = EDIDocTypeCommon.getTPAData(status.bizdocEnv.getSenderId(),status.bizdocEnv.getReceiverId());
                if (tpaData == null) {
                  tpaData = EDIDocTypeCommon.getDefaultTPAData();
                }
                // Both settings come from one TPA, so the user TPA overrides the default as a
                // whole, not per key.
                shouldPersistEnvelope = ValuesEmulator.getString(tpaData, "persistOriginalEnvelope");
                
                // Can be null when the TPA lacks the key, which behaves like any value other than
                // "EnvelopeFirst".
                status.documentPersistOrder = ValuesEmulator.getString(tpaData, "documentPersistOrder");
            } catch (Exception e) {
                throw new BizDocTypeException(e.getLocalizedMessage());
            }
            // Routing the envelope first makes it persisted before its children, so submitChildren
            // writes relationships directly.
            if ("EnvelopeFirst".equals(status.documentPersistOrder)) {
                IData temp1 = IDataFactory.create(
                new Object[][]  {
                        { "bizdoc", status.bizdocEnv }, 
                });
                try {
                    // route the envelope doc first
                    Service.doInvoke("wm.tn.route", "routeBizdoc", temp1);
                    // Flags the TN parameters so the caller's own routing skips this
                    // already-routed envelope.
                    IData tnparams = (IData) ValuesEmulator.get(in,"TN_parms");
                    if (tnparams != null) {
                        // Do not route the envelope again.
                        ValuesEmulator.put(tnparams, "doNotRoute", "true");
                    }
                } catch (Exception e) {
                     throw new BizDocTypeException(e.getLocalizedMessage());
                }
            } else if ("true".equals(shouldPersistEnvelope)){
                // Only without EnvelopeFirst: the temporary copy is persisted and its internal ID
                // kept for deletion at the end.
                IData temp = IDataFactory.create(
                    new Object[][]  {
                            { "bizdoc", status.tempBizdocEnv }, 
                    });
                try {
                    // The persisted document comes back as IData, and its "InternalID" identifies
                    // the copy to delete.
                    Service.doInvoke("wm.tn.doc", "persist", temp);
                    IData bizDocIdata = (IData) ValuesEmulator.get(temp, "bizdoc");
                    if (bizDocIdata != null) {
                        persistedDocId = ValuesEmulator.getString(bizDocIdata,"InternalID");
                    }
                } catch (Exception e) {
                      throw new BizDocTypeException(e.getLocalizedMessage());
                }
            }
        
            // Reused for the direct-transaction path, which resets both flags before its own FA
            // step.
            boolean doFA = false;
            boolean needSubmitFA = false;

            // When splitting is blocked, no children are submitted and no FAs are generated.
            if (status.shouldSplit()) {
                // With groups, one FA per group is generated first, so merged statuses can filter
                // the children.
                IData[] groups = status.getGroups();
                if (groups != null && groups.length > 0) {
                    for (IData group:groups) {
                        String gTypeTemp = ValuesEmulator.getString(group, "GroupType");
                        String edidata = ValuesEmulator.getString(group, "edidata");

                        boolean doFATemp = status.shouldGenerateFA(gTypeTemp);
                        boolean needSubmitFATemp = false;
                        if (doFATemp) {
                            doFA = true;
                            needSubmitFATemp = status.generateFA(edidata);
                            if (needSubmitFATemp) {
                                needSubmitFA = true;
                            }
                        }

                    }
                    // Merges the per-group statuses into the envelope, groups and transactions
                    // before children are filtered.
                    if (doFA) {
                        // Set FAStatus for all Groups and Transactions, if any
                        status.setFAStatusForAllGroups();
                    }    
                    // Also submits any direct transactions, because submitChildren handles both
                    // groups and transactions.
                    status.submitChildren(envelopeResults);
                    // Submit FA if the groups/transactions FAs are ready
                    if (doFA && needSubmitFA) {                          
                        status.submitFAVector();
                    }
                }
                // Direct transactions get a single FA for the whole envelope, generated before
                // submission.
                TransactionInfoSet transactionSet = status.getTransactions();
				if (transactionSet != null) {
                    // Uses the options as last loaded, which after the group loop may be a group's
                    // settings.
                    doFA = status.shouldGenerateFA();
                    needSubmitFA = false;
                    if (doFA) {
                        needSubmitFA = status.generateFA();
                    }
                    status.submitChildren(envelopeResults);
                    // Submit the generated FA
                    if (doFA && needSubmitFA) {                          
                        status.submitFA();
                    }                
                }    
            }           

            // Published even when splitting was blocked, so the caller always gets this envelope's
            // entry.
            status.addFinalResults(envelopeResults);

            // For VDA, take sender/receiver from the first readable transaction document
            if ("VDA".equals(status._standard) && envelopeResults != null) {
                // VDA envelopes take sender and receiver from the first transaction document that
                // loads. Loading errors are skipped and the loop moves on.
                IData[] transactionDocuments = (IData[]) ValuesEmulator.get(envelopeResults,  "transactionDocuments");
                if (transactionDocuments != null) {
                    for (int i = 0; i < transactionDocuments.length; i++) {
                        String docID = ValuesEmulator.getString(transactionDocuments[i], "docID");
                        try {
                            // The loop stops after the first successful load, even if its IDs are
                            // null.
                            BizDocEnvelope tDoc = BizDocStore.getDocument(docID, false);
                            VDASenderID = tDoc.getSenderId();
                            VDAReceiverID = tDoc.getReceiverId();
                            break;
                        } catch(Exception e) {
                        }
                    }
                }
             }
        }
        // A custom envelope schema produces one message, after which the shared field is reset for
        // the next document.
        if (!"wm.b2b.editn.rec:EDIHEADERS".equals(envelopeSchemaUsed)) {
           String warningMessage = EDIDocTypeCommon.formatMessage("EDIFTN.000040.000025", new String[]{envelopeSchemaUsed});
           EDIDocTypeCommon.addMessage(status.bizdocEnv, warningMessage, warningMessage);
           envelopeSchemaUsed =  "wm.b2b.editn.rec:EDIHEADERS";
        }
        // Reads the parsed envelope again, because only the array form receives the VDA IDs and
        // error warnings.
        Object ediObj = ValuesEmulatorUtil.get(in, KEY_EDIENV);
        if (ediObj != null && ediObj instanceof IData[]) {
            IData[] editn_env = (IData[])ediObj;
            // Each interchange in the array, not only the processed one, gets the VDA IDs, and its
            // errors are added as warnings to this envelope.
            for (int i=0; i<editn_env.length; i++) {
                if (VDASenderID != null) {
                    ValuesEmulator.put(editn_env[i], KEY_SENDERID, VDASenderID);
                    status.bizdocEnv.setSenderId(VDASenderID);
                }
                if (VDAReceiverID != null) {
                    ValuesEmulator.put(editn_env[i], KEY_RECEIVERID, VDAReceiverID);
                    status.bizdocEnv.setReceiverId(VDAReceiverID);
                }
                // Envelope-level errors are added as warnings here, separately from the error
                // shouldSplit records.
                IData[] errors = (IData[])ValuesEmulator.get(editn_env[i], "hasError");
                if (errors != null) {
                    for (int j=0; j<errors.length; j++) {
                        EDIDocTypeCommon.addWarning(status.bizdocEnv, "Error in Envelope", errors[j].toString());
                    }
                }
            }
        }
        // The prtIgnoreDocument attribute is added after all processing, so nested submissions do
        // not see it on the envelope.
        BizDocEnvelope bd = status.bizdocEnv;
        String ignorePrtDocument = ValuesEmulator.getString(in, "prtIgnoreDocument");
        if (ignorePrtDocument != null) {
            EDIDocTypeCommon.addPRTIgnoreDocumentAttr(bd, ignorePrtDocument);
        }
        // The temporary copy is deleted once processing is done. A deletion failure aborts with an
        // exception even though the envelope itself was processed.
        if (persistedDocId != null) {
           IData temp = IDataFactory.create(new Object[][]  {{ "docId",  persistedDocId }});
            try{
                Service.doInvoke("wm.tn.doc", "deleteDocuments", temp);
            } catch(Exception e) {
                throw new BizDocTypeException(e.toString());
            }
         }
        return bd;
    }

     /**
     * Get the content type associated with this EDI Document
     * @return The content type
     */
    public String getContentType(BizDocEnvelope b) {
        // The content type is taken from the document's content, not from this type's settings.
        return EDIDocTypeCommon.getContentType(b);
    }
    
    /**
     * Shows the type name and standard, for example "Type: X Standard: X12".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Type: "+getName()+" Standard: "+_standard+"\n");
        return sb.toString();
    }

    /**
     * The copy goes through getIData, so it also carries the standard and version keys.
     */
    public BizDocType copy() {
        EDIEnvelopeDocType edt = new EDIEnvelopeDocType();
        edt.setIData(getIData());
        return edt;
    }

    /**
     * Checks to see if the document is the correct standard
     * @param pipeline The IData Object with key "standard"
     */
    private boolean checkStandard(IData pipeline) {
        // Exact, case-sensitive comparison. A missing "standard" key never matches, even when this
        // type has no standard.
        String std = ValuesEmulatorUtil.getString(pipeline, KEY_STD);
        if (std != null) return std.equals(_standard);
        return false;
    }
    
    /**
     * Defaults to resubmitting. With the system property at any value other than "true", it always
     * returns true. Otherwise the mere presence of "$wmEDIResubmitSwitch" turns it off, even when
     * its value is "true".
     */
    public static boolean getResubmitInd(IData pipeline) {
        boolean ret = true;
        
        // The property is read on every call, so changing it takes effect without a restart.
        String enabled = System.getProperty("wm.b2b.editn.enableresubmit", "true");
        
        if (enabled.equals("true")) {
            IDataCursor cur = pipeline.getCursor();
            
            // Only presence is tested, which is why nested submissions set the key to "false" to
            // turn resubmission off.
            if (cur.first("$wmEDIResubmitSwitch")) {
                ret = false;
            }
            cur.destroy();
        }
        
        return ret;
    }

    /**
     * Off by default. With the property "true", or unset, any "$wmEDIForceSwitch" entry turns it
     * on, whatever its value.
     */
    public static boolean getSwitchInd(IData pipeline) {
        boolean ret = false;

        String enabled = System.getProperty("wm.b2b.editn.enableswitch", "true");
        if (enabled.equals("true")) {
            IDataCursor cur = pipeline.getCursor();
            if (cur.first("$wmEDIForceSwitch")) {
                ret = true;
            }
            cur.destroy();
        }
        
        return ret;
    }    
        
    /**
     * Recognizes "Interchange" and "Group" without case and returns them in canonical form.
     * Anything else, including a missing key, gives "None", which enables control-number checks
     * and FA generation.
     */
    public static String getBatchInd(IData pipeline) {
        String ret = "None";
        IDataCursor cur = pipeline.getCursor();
        if (cur.first("batch")) {
            String v = (String)cur.getValue();
            // The value must be a String. Other types in "batch" make the cast throw.
            if ("Interchange".equalsIgnoreCase(v)) {
                ret = "Interchange";
            } else if ("Group".equalsIgnoreCase(v)) {
                ret = "Group";
            }
        }
        cur.destroy();
        
        return ret;
        
    }    
        
    /**
     * Builds a conversation ID only when the database is configured, conversation-ID support is
     * on, and all three IDs are non-null. Otherwise it returns null. For example, sender "S1",
     * receiver "R1" and document "42" give "S1-R1-42", or "R1-S1-42" when forced or when an
     * instance already exists for the reversed form.
     */
    public static String getConversationID(String prefix, String docType, String senderID, String receiverID, String docID, boolean force) 
        throws Exception {
        String retval = null;

        // The single & evaluates all three null checks, and the result is true only when every ID
        // is present.
        if (PRTBridge.isDBConfigured() && EDIDocTypeCommon.isCIDSupportEnabled() && 
                senderID != null & receiverID != null & docID != null) {
            String cidV1 = senderID.trim() + "-" + receiverID.trim() + "-" + docID.trim();
            String cidV2 = receiverID.trim() + "-" + senderID.trim() + "-" + docID.trim();

            if (force) 
                return cidV2;

            // A known instance for the reversed form means the partner started the conversation,
            // so this document joins it.
            String pid = PRTBridge.getInstanceId(cidV2);

            if (pid != null) {
                retval = cidV2;
            } else {
                retval = cidV1;
            }
        }

        return retval;
    }
    
    /**
     * Adds the standard and format version on top of the base serialization, and setIData reads
     * the standard back.
     */
    public IData getIData() {
        IData idata = super.getIData();
        ValuesEmulatorUtil.put(idata, KEY_STD, _standard);
        ValuesEmulatorUtil.put(idata, "VERSION_NO", VERSION_NO);
        return idata;
    }
    
    /**
     * Returns an empty instance whose standard stays null until setIData runs.
     */
    public static IData create() {
        return new EDIEnvelopeDocType();
    }
    
    /**
     * The standard is reloaded whenever the type is restored from IData.
     */
    public void setIData(IData idata) {
        super.setIData(idata);
        _standard = ValuesEmulator.getString(idata, KEY_STD);
    }

    /**
     * Replaces an existing "EDIdata" part's bytes or adds one with the default encoding. Unlike
     * the static overload, it does not set the document's main content.
     */
    public void setContentBytes(BizDocEnvelope b, byte[] bytes) {
        BizDocContentPart part = b.getContentPart("EDIdata");
        
        if (part != null) {
            part.setBytes(bytes);
        } else {
            b.addContentPart("EDIdata", EDIEnvelopeDocType.KEY_CONTENTTYPE 
                    + "; charset=" + EDIDocTypeCommon.getEncoding(), bytes, 0);
        }
    }
    
    /**
     * Sets the content on the BizDocEnvelope.
     *
     * @param b BizDocEnvelope
     * @param bytes the content
     * @param encoding String encoding value
     */
     public static void setContentBytes(BizDocEnvelope b, byte[] bytes, String encoding) {
        // The main content and the "EDIdata" part get the same bytes. A new part records the given
        // encoding in its MIME type.
        b.setContent(bytes);    // relate the bizdoc to the content data
        BizDocContentPart part = b.getContentPart("EDIdata");
        
        if (part != null) {
            part.setBytes(bytes);
        } else {
            b.addContentPart("EDIdata", EDIEnvelopeDocType.KEY_CONTENTTYPE 
                    + "; charset=" + encoding, bytes, 0);
        }
    }
    
    /**
     * Gets a handle to the actual content stored in a BizDocEnvelope.
     *
     * @param bizdoc BizDocEnvelope
     * @return the content
     */
    public byte[] getContentBytes(BizDocEnvelope bizdoc) {
        // Returns null when the document has no "EDIdata" part, for example a container built only
        // from a Reservation reference.
        BizDocContentPart part = bizdoc.getContentPart("EDIdata");
        if (part != null) {
            return part.getBytes();
        } else {
            return null;
        }
    }

    /**
     * Get the extension for files based on the document types we implement
     * @return The extension
     */
    public String getFtpFileExtension(BizDocEnvelope bd) {
        return "edi";
    }

    /**
     * Create the necessary pipeline variables for service invocation.
     * @param b the BizDocEnvelope
     */
    public IData createPipeline(BizDocEnvelope b) throws BizDocTypeException {
        return EDIDocTypeCommon.createPipeline(b);
    }
    
    /**
     * Reads the InputStream under edidata and returns its bytes, or a tspace Reservation when the
     * size exceeds the large-document threshold. Bytes are buffered in 1 KB reads until the total
     * passes the threshold; the buffer and the rest of the stream then go into a Reservation that
     * grows with each read. Any other value under edidata raises a BizDocTypeException.
     */
    public static Object streamToBytesOrReservation(IData pipeline) throws BizDocTypeException {
        Object o = ValuesEmulator.get(pipeline, KEY_EDIDATA); // InputStream
        
        if (o != null && o instanceof InputStream) {
            // For example, with a threshold of 10000, a 25000-byte stream stops buffering after
            // 10240 bytes. Those go into the Reservation and the remaining 14760 are copied after
            // them.
            long bigDocThreshold = Config.getLargeDocThreshold();
            // Reads happen in 1024-byte chunks, so buffering can pass the threshold by up to one
            // chunk.
            byte[] bytes = new byte[1024];
            InputStream is = (InputStream)o;
            long totalBytes = 0;
        
            int byteRead = -1;
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try {
                byteRead = is.read(bytes);
            } catch (IOException ioe) { throw new BizDocTypeException(ioe.toString()); }

            while (byteRead >= 0) {
                totalBytes += byteRead;
                bos.write(bytes, 0, byteRead);

                // With a threshold of 0 the loop never breaks early. The whole stream is buffered
                // and then, being over 0 bytes, still goes to a Reservation.
                if ( totalBytes > bigDocThreshold && bigDocThreshold > 0 ) {
                    break;
                }
                
                try {
                    byteRead = -1;
                    byteRead = is.read(bytes);
                } catch (IOException ioe) { throw new BizDocTypeException(ioe.toString()); }
            }
      
            // A negative threshold always returns bytes. Exactly threshold-sized content also
            // returns bytes, because the test is strictly greater.
            if (bigDocThreshold >= 0 && totalBytes > bigDocThreshold) {
                try {
                    totalBytes = bos.size();

                    ReservationAgent ra = ReservationAgent.current();
                    // The Reservation is created for the buffered size, then resized below as each
                    // chunk is written.
                    Reservation r = ra.createReservation(totalBytes);
                    OutputStream os = r.getOutputStream();
                    os.write(bos.toByteArray(), 0, bos.size());

                    byteRead = -1;

                    try {
                        byteRead = is.read(bytes);
                    } catch (IOException ioe) { throw ioe; }

                    while (byteRead >= 0) {
                        totalBytes += byteRead;

                        // The size grows before each write, so the Reservation always matches the
                        // bytes written so far.
                        ra.resizeReservation(r, totalBytes);

                        os.write(bytes, 0, byteRead);

                        byteRead = -1;

                        try {
                            byteRead = is.read(bytes);
                        } catch (IOException ioe) { throw ioe; }
                    }

                    is.close();
                    os.flush();
                    os.close();

                    return r;
                } catch (Exception e) {
                    throw new BizDocTypeException(e.toString());
                }
            } else {
                // the document is not big enough, so just return the bytes.
                return bos.toByteArray();
            }
        } else {
            // Also raised when edidata is missing, since null is not an InputStream.
            throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000021", null));
        }              
    }

    /*
     * Extracts the delivery content from the BizDocEnvelope.
     *
     * @return the content of the EDIdata part
     * @param bizdoc the BizDocEnvelope
     */
    public Object getDeliveryContent(BizDocEnvelope bizdoc) throws IOException {
        // Delivery uses the "EDIdata" part's content, so a document without that part delivers
        // null.
        BizDocContentPart part = bizdoc.getContentPart("EDIdata");
        if (part != null) {
            return part.getContent();
        } else {
            return null;
        }
    }

    /**
     * Seeds the envelope control-number table from the user TPA when no entry exists, then removes
     * the TPA's starting value so seeding happens once. A null document, ID or standard, or a
     * number at or below zero, only adds a message. A warning is added when the received number is
     * not the TPA value plus one. The next expected number, wrapped at the default cap, is stored.
     * For example, TPA value "41" and number 42 store 43 with no warning. Number 50 warns that 42
     * was expected and stores 51.
     */
    static void setCtrlFromTPA(BizDocEnvelope bizdocEnv, IData userTPA, IData defaultTPA, String TNsid, String TNrid, String standard, int prodMode, String version, BigDecimal cnum) {
    
        // The zero comparison runs only when the earlier checks pass, so a null cnum still reaches
        // it.
        if (bizdocEnv == null || TNsid == null || TNrid == null || standard == null || cnum.compareTo(DBConst.BIG_DECIMAL_ZERO) <= 0) {
            String s = (standard == null)? "" : standard;
            EDIDocTypeCommon.addMessage(bizdocEnv, 
                                                  EDIDocTypeCommon.formatMessage("EDIFTN.000010.000222", new String[] { s }),
                                                  null);
            return;
        }
        
        // For example, standard "X12" gives the path "controlNumbers/X12/INTERCHANGE".
        String path = new StringBuffer().append("controlNumbers").append("/").append(standard).append("/").append("INTERCHANGE").toString();
    
        // A TPA without a cap keeps the standard's own cap from getCap.
        String cap = (String)EDIDocTypeCommon.getIDataValuebyPath(userTPA, "controlNumberCap");
    
        String cl = (String)EDIDocTypeCommon.getIDataValuebyPath(userTPA, path);
    
        long nc = 0;
        CntrlNumDBOps cndb = CntrlNumDBOps.getInstance();
        BigDecimal ccap = CntrlNumDBOps.getCap(standard);
    
        // No starting value leaves nc at 0, so the expected number is 1.
        if (cl != null) {
            // we have a control number so we will remove it from the TPAStore
            try {
                nc = Long.parseLong(cl);
                // Parsed in the same try as nc: a bad cap leaves the default cap but keeps a
                // parsed nc.
                ccap = new BigDecimal(cap);
            } catch (Exception e) {}
        }
    
        // VDA numbers are never compared with the expected value.
        if (!"VDA".equals(standard) && cnum.compareTo(new BigDecimal(nc + 1)) != 0) {
            String msg1 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000226", new String[] { standard });
            String msg2 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000227", new String[] { standard, Long.toString(nc + 1), cnum.toString()});
        
            EDIDocTypeCommon.addWarning(bizdocEnv, msg1, msg2);
        }
    
        try {
            // we have seen this control number, so increment the next expected control number.
            if (!"VDA".equals(standard)) {
            // Non-VDA standards store the number after the one received. VDA stores the received
            // number itself.
            cnum = cnum.add(new BigDecimal(1));
            }
    
            // Wraps past the default cap back to the default minimum, even when the TPA gave
            // another cap.
            if (cnum.compareTo(DBConst.DEFAULT_CONTROL_NUMBER_CAP) > 0) {
                cnum = DBConst.DEFAULT_CONTROL_NUMBER_MIN;
            }
    
            // Any failure to store the entry is ignored silently, and the TPA value is still
            // removed below.
            cndb.setControlNumber(TNsid, null, TNrid, null, standard, prodMode, version, "ENVELOPE", cnum, ccap, "VDA".equals(standard) ? DBConst.BIG_DECIMAL_ZERO:DBConst.DEFAULT_CONTROL_NUMBER_MIN, DBConst.DEFAULT_CONTROL_NUMBER_INCREMENT, DBConst.DEFAULT_CONTROL_NUMBER_WINDOW, true);
        } catch (Exception e) {
        }
        
        boolean retval = false;
        TPALock tpaLock = null;
        IData tpaid = null;
        IData cid = null;
        IData sid = null;
        String msg1 = null;
        String msg2 = null;
            
        try {
            // The TPA is locked while it is modified, so concurrent envelopes cannot both remove
            // and rewrite it.
            tpaLock = TPAStore.current().getTPALock(TNsid, TNrid, "EDITPA");
    
            if (tpaLock == null) {
                EDIDocTypeCommon.addMessage(bizdocEnv, 
                                                  EDIDocTypeCommon.formatMessage("EDIFTN.000010.000222", new String[] { standard }),
                                                  EDIDocTypeCommon.formatMessage("EDIFTN.000010.000231", null));
                return;
            }
    
            // The cap and the starting value are removed from the TPA data, which is then saved
            // under the same lock.
            TPA tpa = TPAStore.current().getTPA(tpaLock);
            
            if (tpa != null) {
                tpaid =  tpa.getTPAData();
                
                if (tpaid != null) {
                    // Removing the cap together with the starting value keeps later seeding from
                    // reusing a stale cap.
                    ValuesEmulator.remove(tpaid, "controlNumberCap");
                    EDIDocTypeCommon.removeIDataValuebyPath(tpaid, path);

                    TPAStore.current().updateTPAData(tpaLock, tpaid);
                }
            }
    
            TPAStore.current().releaseTPALock(tpaLock);
        } catch (TPAException e1) {
            EDIDocTypeCommon.addWarning(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000240", null),
                                                          EDIDocTypeCommon.formatMessage("EDIFTN.000010.000241", new String[] { e1.getIData().toString() }));
            
        } catch (TPAStoreException e2) {
            EDIDocTypeCommon.addWarning(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000242", null),
                                                          EDIDocTypeCommon.formatMessage("EDIFTN.000010.000241", new String[] { e2.toString() }));
            
        } finally {
            if (tpaLock != null) {
                try {
                    TPAStore.current().releaseTPALock(tpaLock);
                } catch (TPAStoreException t) {
                    EDIDocTypeCommon.addWarning(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000242", null),
                                                          EDIDocTypeCommon.formatMessage("EDIFTN.000010.000241", new String[] { t.toString() }));
                    
                }
            } 
        }
    
        if (msg1 != null) {
            EDIDocTypeCommon.addWarning(bizdocEnv, msg1, msg2);
        }
    }    

    //Set GS segment level sender and receiver IDs.
    //Depending on the routing mode ("GSONLY" or "GS&ISA") the qualifiers are chosen;
    //configured GS qualifiers have higher priority than the ones from the envelope level.
    //Otherwise the IDs are taken from the envelope level.
    private static void setGSIDs(IData defaultTPAData, IData userTPAData, IData Group,
          String ICSID, String ICSenderIdentifier, String ICSenderQualifier,
          String ICRID, String ICReceiverIdentifier, String ICReceiverQualifier, 
          boolean GSonly) {
       // The routing mode comes from the user TPA when set, and otherwise from the default TPA.
       // The configured GS qualifiers are read from the same TPA that supplied the mode.
       String routingMode = null;

       //Determine the routing mode
       String userRoutingMode = (String)EDIDocTypeCommon.getIDataValuebyPath(userTPAData, "GSRouting/routingMode");

       // A user TPA without GSRouting falls back entirely to the default TPA's routing settings.
       if (userRoutingMode == null) {
           routingMode = (String)EDIDocTypeCommon.getIDataValuebyPath(defaultTPAData, "GSRouting/routingMode");
       } else {
           routingMode = userRoutingMode;
       }

       // Callers here pass false, so only a "GSONLY" routing mode, in any case, selects this
       // branch.
       if (GSonly || "GSONLY".equalsIgnoreCase(routingMode)) {
            String senderQualifier;
            String receiverQualifier;
            
            //Then check for any config overwrite by GS segment qualifier values.
            if (userRoutingMode != null) {
                senderQualifier = (String)EDIDocTypeCommon.getIDataValuebyPath(userTPAData, "GSRouting/senderQualifier");
                receiverQualifier = (String)EDIDocTypeCommon.getIDataValuebyPath(userTPAData, "GSRouting/receiverQualifier");
            }else {
                senderQualifier = (String)EDIDocTypeCommon.getIDataValuebyPath(defaultTPAData, "GSRouting/senderQualifier");
                receiverQualifier = (String)EDIDocTypeCommon.getIDataValuebyPath(defaultTPAData, "GSRouting/receiverQualifier");
            }

            //Now combine the GS segment sender and receiver ID with the 
            //  ISA segment qualifiers  or
            //  config GS qualifiers
            String GSID = ValuesEmulator.getString(Group, KEY_SENDERID);
            String GRID = ValuesEmulator.getString(Group, KEY_RECEIVERID);
            //Set senderID (for internal use) and sender ID to show in BD.
            if (senderQualifier != null && !(senderQualifier.trim().length() == 0) && !"*".equals(senderQualifier)) {
                // For example, a configured qualifier "01" and GS sender "123" give an internal ID
                // built from ("01","123") and show "01" as the qualifier.
                ValuesEmulator.put(Group, KEY_SENDERID, EDIdata.getTNID(senderQualifier, GSID));
                ValuesEmulator.put(Group, KEY_SID, GSID);
                ValuesEmulator.put(Group, KEY_SQ, senderQualifier);
            } else {    //use ISA segment sender qualifier and ID
                ValuesEmulator.put(Group, KEY_SENDERID, EDIdata.getTNID(ICSenderQualifier, GSID));
                ValuesEmulator.put(Group, KEY_SID, GSID);
                ValuesEmulator.put(Group, KEY_SQ, ICSenderQualifier);
            }
            
            //Set receiverID (for internal use) and receiver ID to show in BD.
            if (receiverQualifier != null && !(receiverQualifier.trim().length() == 0) && !"*".equals(receiverQualifier)) {
                ValuesEmulator.put(Group, KEY_RECEIVERID, EDIdata.getTNID(receiverQualifier, GRID));
                ValuesEmulator.put(Group, KEY_RID, GRID);
                ValuesEmulator.put(Group, KEY_RQ, receiverQualifier);
            } else {    //use ISA segment receiver qualifier and ID
                ValuesEmulator.put(Group, KEY_RECEIVERID, EDIdata.getTNID(ICReceiverQualifier, GRID));
                ValuesEmulator.put(Group, KEY_RID, GRID);
                ValuesEmulator.put(Group, KEY_RQ, ICReceiverQualifier);
            }
        } else {
            // Combines qualifier, ISA ID and GS ID under the fixed qualifier "ZZ". For example,
            // ISA qualifier "ZZ", identifier "ABC " and GS ID "DEPT" give "ZZ:ABC:DEPT". Trimming
            // removes the padding on fixed-width ISA identifiers.
            if ("GS&ISA".equalsIgnoreCase(routingMode)) {
                String Qualifier = "ZZ";
                // The group's GS IDs must be present in this mode, because they are trimmed
                // without a null check.
                String GSID = ICSenderQualifier.trim() + ":" + ICSenderIdentifier.trim() + ":" + ValuesEmulator.getString(Group, KEY_SENDERID).trim();
                String GRID = ICReceiverQualifier.trim() + ":" + ICReceiverIdentifier.trim() + ":" + ValuesEmulator.getString(Group, KEY_RECEIVERID).trim();
                ValuesEmulator.put(Group, KEY_SENDERID, EDIdata.getTNID(Qualifier, GSID));
                ValuesEmulator.put(Group, KEY_RECEIVERID, EDIdata.getTNID(Qualifier, GRID));    
                ValuesEmulator.put(Group, KEY_SQ, Qualifier);
                ValuesEmulator.put(Group, KEY_SID, GSID);
                ValuesEmulator.put(Group, KEY_RQ, Qualifier);
                ValuesEmulator.put(Group, KEY_RID, GRID);
            }else {     //Default mode: set sender and receive IDs from envelope level group data.
                // Any other mode, including none, gives the group the envelope's internal IDs,
                // qualifiers and identifiers unchanged.
                ValuesEmulator.put(Group, KEY_SENDERID, ICSID);
                ValuesEmulator.put(Group, KEY_RECEIVERID, ICRID);
                ValuesEmulator.put(Group, KEY_SQ, ICSenderQualifier);
                ValuesEmulator.put(Group, KEY_SID, ICSenderIdentifier);
                ValuesEmulator.put(Group, KEY_RQ, ICReceiverQualifier);
                ValuesEmulator.put(Group, KEY_RID, ICReceiverIdentifier);
            }
        }
    }

    /**
     * Writes the internal IDs and the displayed qualifier and identifier pairs into a transaction,
     * overwriting earlier values.
     */
    public static void setTXIDs(IData transaction, String senderID, String receiverID, String sq, String sid, String rq, String rid) {    
        ValuesEmulator.put(transaction, KEY_SENDERID, senderID);
        ValuesEmulator.put(transaction, KEY_RECEIVERID, receiverID);
        ValuesEmulator.put(transaction, KEY_SQ, sq);
        ValuesEmulator.put(transaction, KEY_SID, sid);
        ValuesEmulator.put(transaction, KEY_RQ, rq);
        ValuesEmulator.put(transaction, KEY_RID, rid);
    }
    
    /**
     * Check to see if the control number was parsed successfully. If not, throw an exception.
     */
    static void validateControlNumberParsed(BigDecimal cnum, String controlNumber) throws InvalidControlNumberException {
        // Only the -1 sentinel from getSettings raises the exception. getSettings turns a missing
        // number into "", so the message naming the number is the one normally produced.
        if (cnum.compareTo(DBConst.BIG_DECIMAL_NEGATIVE_ONE) == 0) {
            if (controlNumber != null && controlNumber.trim() != null) {
                throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000300", new String[] {controlNumber}), cnum);
            } else {
                throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000299", null), cnum);
            }
        }
    }

    /**
     * The part's MIME charset is converted to a Java encoding name, and its bytes are wrapped in
     * an EDIDocReader. The whole part is held in memory.
     */
    public Reader getFormattedContentPart(BizDocEnvelope bizdoc, String partName) {
        BizDocContentPart part = bizdoc.getContentPart(partName);
         
        // The part must exist, because its MIME type is read without a null check.
        String mimeType = part.getMimeType();
        String encoding = BizDocContentPart.getFromMimeType(mimeType, "encoding");
        String javaEncoding = EncodingNames.getJavaName(encoding);

        byte [] partInByte = part.getBytes();

        // getBytes holds the whole part in memory, which isFormattedContentPart limits to
        // non-large documents.
        return new EDIDocReader(new ByteArrayInputStream(partInByte), javaEncoding);
    }

    public boolean isFormattedContentPart(BizDocEnvelope bizdoc, String partName)   {
        //Treat EDI document data as special formatted content part
        if ("edidata".equalsIgnoreCase(partName) && !bizdoc.isLargeDocument())   {
            // Only the "edidata" part, matched without case, of a document below the
            // large-document size gets formatted display.
            return true;
        }
        return false;
    }

    /**
     * The editor is identified by class name, so renaming the editor class changes the returned
     * value.
     */
    public String getEditorName() {
        return EDIEnvelopeDocTypeEditor.class.getName();
    }


} //end class
