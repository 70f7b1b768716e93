/*
 * Defines a Trading Networks document type for EDI functional groups. It matches pipelines that
 * carry `editn_grp` and a standard equal to its own, then turns that pipeline into a
 * BizDocEnvelope. `createEnvelope` drives one nested `GroupStatus` through a fixed order:
 * `applySettings`, `isDocRejected` (which returns early on rejection), `trackFAData` and
 * `checkFAStatus`. It then reads the persist order from the partner agreement, may route the group
 * first, and finally calls `submitChildren`, which runs a service on each transaction and links
 * the child documents back to the group. `reprocessGroup` reuses `GroupStatus` only to resubmit
 * the children and, if asked, store the control number. The only state of its own is the standard
 * string, which `getIData` and `setIData` carry, and its content methods all work on a part named
 * `EDIdata`.
 */
package wm.b2b.editn;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BDRelationshipOperations;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.edi.ui.client.EDIEnvelopeDocTypeEditor;
import com.wm.util.EncodingNames;
import com.wm.util.Values;
import com.wm.util.tspace.Reservation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.LinkedList;

import wm.b2b.editn.db.CntrlNumDBOps;
import wm.b2b.editn.db.DBConst;
import wm.b2b.editn.db.DuplicateControlNumberException;
import wm.b2b.editn.db.FADBConst;
import wm.b2b.editn.db.InvalidControlNumberException;
import wm.b2b.editn.db.ItemNotFoundException;
import wm.b2b.editn.db.OutOfSequenceControlNumberException;
import wm.b2b.editn.db.StatusDBops;

/**
 * Document type whose only setting of its own is `_standard`; every group pipeline it accepts must
 * carry that exact standard string.
 */
public class EDIGroupDocType extends BizDocType{
    /**
     * version number
     */
    private static final String VERSION_NO = "1.0";

    /**
     * Content type of the EDI data part.
     */
    private static final String KEY_CONTENTTYPE = "application/EDI";

    /**
     * Pipeline key for a tspace Reservation that holds large content. When group details contain
     * it, `applySettings` attaches it as a content part instead of reading `edidata`, and
     * `submitChildren` passes non-byte transaction data to children under the same key.
     */
    private static final String KEY_RID = "_RID_";

    /** The EDI standard that this group implements */
    private String _standard;


    /**
     * Constructs a blank EDIGroupDocType.
     */
    public EDIGroupDocType(){
        super();
    }


    /**
     * Constructs an EDIGroupDocType from the specified IData Object.
     * @param in The IData object to parse the EDIGroupDocType from
     */
    public EDIGroupDocType(IData in){
        // Delegates to `setIData`, so the base attributes and `_standard` are read from one IData;
        // `copy()` relies on this pairing with `getIData`.
        setIData(in);
    }



    /**
     * This method returns true if the IData object specified as its input
     * contains EDI group data.
     * @param in The IData object to parse type information from
     * @return true if data is an EDIGroupDocType, false otherwise
     */
    public boolean isType(IData in){
        // Only the presence of `editn_grp` is tested here; unlike `recognize`, the standard is not
        // compared. The cursor is destroyed before returning.
        IDataCursor cur = in.getCursor();

        boolean retval = true;

        if(cur.first("editn_grp")){
            retval = true;
        }
        else{
            retval = false;
        }

        cur.destroy();
        return retval;
    }


    /**
     * This method checks whether the data in its input IData object is
     * recognized as this DocType: it must contain EDI group data of the
     * same EDI standard as this DocType.
     * @param in IData wrapper around the recognize service input data
     * @return true if the input is recognized as this DocType
     * @throws BizDocTypeException If the recognize service input data is recognized as
     * this DocType but there is data missing or inconsistent with this DocType.
     */
    public boolean recognize(IData in) throws BizDocTypeException{
        IDataCursor cur = in.getCursor();

        boolean retval = true;

        if(cur.first("editn_grp")){
            // The group key alone is not enough: `checkStandard` must also match, so a group of
            // another standard yields false rather than an exception.
            retval = checkStandard(in);
        }
        else{
            retval = false;
        }

        cur.destroy();
        return retval;

    }


	/**
	 * Working state for one group, shared by its step methods. The constructor reads the pipeline,
	 * and later steps read and update fields such as `groupControlNumberStatus`, so all steps must
	 * run on one instance. `isDocRejected` must run before `submitChildren` for the computed
	 * control number status to reach the child pipelines.
	 */
	public static class GroupStatus {

		IData in;
		Values groupResults;
		BizDocEnvelope bizdocEnv;
		EDIGroupDocType docType;

		boolean resubmit;
		boolean force;
		String batch;
		String _encoding;
		IData group;
		boolean splitTransaction;
		boolean FAReconciliation;
		String mode;
		IData details;
		String version;
		String senderID;
        String receiverID;
        String sq;
        String sid;
        String rq;
        String rid;
		String groupID;
		String groupType;
		String envelopeID;
		String _standard;

		// control number validation settings and status
		boolean verifyCntrl;
		/**
		 * Both actions stay NOTE unless `verifyCntrl` is "yes", in which case the constructor
		 * parses them from the pipeline.
		 */
		int dupAction = EDIEnvelopeDocType.NOTE;
		int outOfSequenceAction = EDIEnvelopeDocType.NOTE;
		String processDocument = "All";
		/**
		 * Used when the group details carry no FAStatus.
		 */
		String groupFAStatus = "A";
		BigDecimal cnum;
		int prodMode;
		String envelopeControlNumberStatus;
		/**
		 * Replaced by `isDocRejected`; `reprocessGroup` may instead restore a value stored on an
		 * earlier envelope.
		 */
		String groupControlNumberStatus = "Not Validated";
		String tpaUsageMessage;

        /**
         * Null unless `createEnvelope` sets it from the partner agreement; the value
         * "EnvelopeFirst" makes `submitChildren` take the receive-service path for every
         * transaction.
         */
        String documentPersistOrder;

        public GroupStatus(BizDocEnvelope bizdocEnv, IData in, EDIGroupDocType docType) {

		    this.bizdocEnv = bizdocEnv;
		    this.in = in;
		    this.docType = docType;
		    // Copied from the doc type so every step compares against the standard this type was
		    // configured with.
		    this._standard = docType._standard;

            // basic attributes
            this.resubmit = EDIEnvelopeDocType.getResubmitInd(in);
            this.force = EDIEnvelopeDocType.getSwitchInd(in);
            this.batch = EDIEnvelopeDocType.getBatchInd(in);
            this._encoding = ValuesEmulator.getString(in, "encodingUsed");
            // `details` below points at this same IData, so group fields and transactions come
            // from one map.
            this.group = (IData) ValuesEmulator.get(in, "editn_grp");

            // special attributes
            String s = ValuesEmulator.getString(in, "splitOption");
            // Case-insensitive "Transaction" makes `submitChildren` submit every eligible
            // transaction; otherwise only FA transactions are submitted.
            this.splitTransaction = "Transaction".equalsIgnoreCase(s);
            s = ValuesEmulator.getString(in, "FAReconciliation");
            this.FAReconciliation = "true".equalsIgnoreCase(s);
            this.mode = ValuesEmulator.getString(in, "processingMode");

            // group details
            this.details = group;
            this.version = ValuesEmulator.getString(details, "version");
            this.senderID = ValuesEmulatorUtil.getString(details, "SenderID");
            this.receiverID = ValuesEmulatorUtil.getString(details, "ReceiverID");
            this.sq = ValuesEmulatorUtil.getString(details, "SenderQualifier");
            this.sid = ValuesEmulatorUtil.getString(details, "SenderIdentifier");
            this.rq = ValuesEmulatorUtil.getString(details, "ReceiverQualifier");
            this.rid = ValuesEmulatorUtil.getString(details, "ReceiverIdentifier");
            this.groupID = ValuesEmulatorUtil.getString(details, "GroupID");
            this.groupType = ValuesEmulator.getString(details, "GroupType");
            this.envelopeID = ValuesEmulatorUtil.getString(details, "EnvelopeID");

            // Control Number Verification
            s = ValuesEmulator.getString(in, "verifyCntrl");
                // The action codes are parsed only when verification is on. `Integer.parseInt`
                // throws if either value is missing or not numeric, which fails construction.
                if ("yes".equalsIgnoreCase(s)) {
                    this.verifyCntrl = true;
                    s = ValuesEmulator.getString(in, "dupAction");
                    this.dupAction = Integer.parseInt(s);
                    s = ValuesEmulator.getString(in, "outOfSequenceAction");
                    this.outOfSequenceAction = Integer.parseInt(s);
                }
            this.envelopeControlNumberStatus = ValuesEmulatorUtil.getString(in, "envelopeControlNumberStatus");
            // Replaces the "All" initial value with whatever the pipeline holds under
            // `processDocument`.
            this.processDocument = ValuesEmulatorUtil.getString(in, "processDocument");

            // FA Status data
            s = ValuesEmulatorUtil.getString(details, "FAStatus");
            if (s != null) {
                this.groupFAStatus = s;
            }

            // interpret control number - value to be written to the database
            this.cnum = DBConst.BIG_DECIMAL_TWO;
            // A null GroupID becomes "" so `trim()` cannot throw; an ID that does not parse then
            // takes the warning path below.
            if (groupID == null) {
                groupID = "";
            }
            try {
                // Surrounding spaces are ignored: " 123 " gives 123, while "12A" throws and leads
                // to the warning path.
                this.cnum = new BigDecimal(groupID.trim());
            } catch (NumberFormatException e) {
                String msg1 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000222", new String[] { _standard });
                String msg2 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000223", new String[] { groupID });
                EDIDocTypeCommon.addWarning(bizdocEnv, msg1, msg2);

                // A negative marker; `isDocRejected` checks the database only for values >= 0, so
                // an unparsable ID is never validated or compared there.
                this.cnum = DBConst.BIG_DECIMAL_NEGATIVE_ONE;
            }

            // "Testing" and "Production" are matched case-insensitively; anything else, null
            // included, stays PROD_MODE_OTHER.
            this.prodMode = DBConst.PROD_MODE_OTHER;
            if ("Testing".equalsIgnoreCase(mode)) {
                prodMode = DBConst.PROD_MODE_TEST;
            } else if ("Production".equalsIgnoreCase(mode)) {
                prodMode = DBConst.PROD_MODE_PRODUCTION;
            }

            // Other
            this.tpaUsageMessage = ValuesEmulator.getString(in, "tpaUsageMessage");
        }

        // populate bizdoc attributes
        public void applySettings() throws BizDocTypeException {

            // sender id
            if (senderID == null || "000000000000000000000000".equals(senderID)) {
                // A null or zero-filled sender ID records an error carrying the qualifier and
                // identifier and leaves the envelope sender unset; processing still continues.
                EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000233", null),
                    EDIDocTypeCommon.formatMessage("EDIFTN.000010.000232", new String[] { sq, sid }));

            } else {
                bizdocEnv.setSenderId(senderID);
            }

            // receiver id
            if (receiverID == null || "000000000000000000000000".equals(receiverID)) {
                // Same handling as the sender: the receiver is left unset and an error is
                // recorded.
                EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000234", null),
                    EDIDocTypeCommon.formatMessage("EDIFTN.000010.000232", new String[] { rq, rid }));
            } else {
                bizdocEnv.setReceiverId(receiverID);
            }

            // document ID
            bizdocEnv.setDocumentId(groupID);
            bizdocEnv.setStringValue("EDI Batch", batch);

            // NONE when FA reconciliation is on, DISABLE otherwise; `trackFAData` derives its own
            // status from the same flag.
            bizdocEnv.setStringValue("EDI Acknowledgment", (FAReconciliation) ? "NONE" : "DISABLE");
            bizdocEnv.setStringValue("EDI Processing Mode", mode);
            bizdocEnv.setStringValue("EDI Version", version);
            bizdocEnv.setStringValue("EDI Group Type", groupType);
            // Initial status; `rejectDoc` overwrites it with the rejection reason text.
            bizdocEnv.setStringValue("EDI Status", "Processed");

            // content part
            Object o = ValuesEmulator.get(details, KEY_RID);

            // With no reservation, the content comes from the `edidata` string, encoded with
            // `encodingUsed`. An encoding name the JVM does not support aborts with a
            // BizDocTypeException naming it, and a missing `edidata` only records an error.
            if (o == null) {
                try{
                    String edata = (String) ValuesEmulatorUtil.get(details, "edidata");
                    if (edata != null) {
                        EDIEnvelopeDocType.setContentBytes(bizdocEnv, edata.getBytes(_encoding), _encoding);
                    }
                    else{
                        EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000301", null), null);
                    }
                }
                catch(UnsupportedEncodingException ue){
                    String em = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000314", null);
                    // The localized message holds a placeholder that `MessageFormat` fills with
                    // the encoding name.
                    em = MessageFormat.format(em, new Object[] { _encoding });
                    throw new BizDocTypeException(em);
                }

            } else {
                // Large content: the reservation is attached as a tspace-backed part with offset 0
                // and length -1, and the inline content is cleared so only the part carries the
                // data.
                bizdocEnv.addContentPart("EDIdata",
                        KEY_CONTENTTYPE + "; charset=" + _encoding,
                        0,
                        -1,
                        "tspace",
                        (Reservation) o);
                bizdocEnv.setContent(null);
            }

            // group ID
            bizdocEnv.setGroupId(envelopeID);

            // conversation id
            try{
                // The sender and receiver are read back from the envelope, so any ID rejected
                // above is passed as whatever the envelope holds. A lookup failure becomes an
                // envelope error, not an exception.
                String cid = EDIEnvelopeDocType.getConversationID("", docType.getId(),
                    bizdocEnv.getSenderId(), bizdocEnv.getReceiverId(), bizdocEnv.getDocumentId(), force);
                if (cid != null) {
                    bizdocEnv.setConversationId(cid.trim());
                }
            }
            catch(Exception e){
                EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000312", null),
                    e.getMessage());
            }

		}

		// track FA status for X12, UCS and VICS groups that are not FA groups themselves
        public void trackFAData() {
            // The status code written with the tracking row mirrors the "EDI Acknowledgment"
            // choice made in `applySettings`.
            int faStatus = FAReconciliation ? FADBConst.FA_STATUS_NONE : FADBConst.FA_STATUS_DISABLE ;

            // Only X12, UCS or VICS groups (case-insensitive) whose type is not exactly "FA" get
            // an FA status attribute and a tracking row.
            if (("X12".equalsIgnoreCase(_standard)
                || "UCS".equalsIgnoreCase(_standard)
                || "VICS".equalsIgnoreCase(_standard))
                && !"FA".equals(groupType))
            {
                bizdocEnv.setStringValue("EDI FA Status", (FAReconciliation) ? "Not Acknowledged" : "Disabled");
                EDIDocTypeCommon.insertTrackingData(EDIDocTypeCommon.FA_TYPE_GROUP, bizdocEnv, docType.getId(),
                    envelopeID, groupID, null, groupType, version, faStatus);
            }
        }

        // submit individual transactions
        public BizDocEnvelope submitChildren() throws BizDocTypeException {

            // Stays null when the group has no transaction set, in which case no
            // `transactionDocuments` entry is published.
            LinkedList transactionResult = null;
             TransactionInfoSet set = (TransactionInfoSet) ValuesEmulator.get(group, "transaction");
            // FAStatus data may be absent
            String[] FAStatus = (String[]) ValuesEmulator.get(group, "transaction_FAStatus");

            if(set != null) {
                transactionResult = new LinkedList();

                // process transactions in the group
                set.restartNextTransactionInfo();
                // When present, the FAStatus array is indexed in step with the transaction order,
                // so it needs at least `getInfoSize()` entries.
                for(int i = 0; i < set.getInfoSize(); i++){

                    String status = (FAStatus == null) ? null : FAStatus[i];

                    TransactionInfo info;
                    try{
                        // One info is consumed on every pass, including skipped ones, so the info
                        // order stays aligned with `FAStatus[i]`. A read failure closes the stream
                        // and aborts with a BizDocTypeException.
                        info = set.getNextTransactionInfo();
                    }catch(Exception ex){
                        set.closeInputStream();
                        throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000216",
                                new String[] { ex.toString() }));
                    }

                    // A transaction is skipped when its FA status and the group FA status fail the
                    // `processDocument` filter.
                    if (EDIDocTypeCommon.FAProcessThisDocument(groupFAStatus, status, processDocument)) {
                        if (splitTransaction || EDIDocTypeCommon.isFATransaction(_standard, info.type)) {
                            IData transaction = EDIDocTypeCommon.createTransactionPipe(info);

                            // Each child gets a fresh pipeline with the group settings, the sender
                            // and receiver IDs, and both control number statuses, the group one as
                            // set earlier by `isDocRejected`.
                            IData newPipe = IDataFactory.create();
                            ValuesEmulator.put(newPipe, "standard", _standard);
                            ValuesEmulator.put(newPipe, "encodingUsed", _encoding);
                            EDIEnvelopeDocType.setTXIDs(transaction, senderID, receiverID, sq, sid, rq, rid);

                            ValuesEmulator.put(newPipe, "editn_xtn", transaction);
                            ValuesEmulator.put(newPipe, "FAReconciliation", (FAReconciliation) ? "true" : "false");
                            ValuesEmulator.put(newPipe, "processingMode", mode);
                            ValuesEmulator.put(newPipe, "batch", batch);
                            ValuesEmulator.put(newPipe, "processDocument", processDocument);
                            ValuesEmulator.put(newPipe, "envelopeControlNumberStatus", envelopeControlNumberStatus);
                            ValuesEmulator.put(newPipe, "groupControlNumberStatus", groupControlNumberStatus);
                            ValuesEmulatorUtil.put(newPipe, "FAStatus", status);
                            // The ignore flag is forwarded only when the group pipeline has one,
                            // so an absent key stays absent.
                            String prtIgnoreDocument = ValuesEmulator.getString(in, "prtIgnoreDocument");
                            if (prtIgnoreDocument != null) {
                                ValuesEmulator.put(newPipe, "prtIgnoreDocument", prtIgnoreDocument);
                            }
                            if (force) {
                                ValuesEmulator.put(newPipe, "$wmEDIForceSwitch", "true");
                            }

                            Object transactionData;
                            try{
                                transactionData = set.getNextTransactionData(info);

                                // Byte content goes under "Content"; any other object, such as a
                                // reservation for large data, goes under the `_RID_` key.
                                if (transactionData instanceof byte[]) {
                                    ValuesEmulatorUtil.put(newPipe, "Content", transactionData);
                                }
                                else{
                                  ValuesEmulatorUtil.put(newPipe, KEY_RID, transactionData);
                                }
                                ValuesEmulatorUtil.put(newPipe, "FAStatus", status);

                                // Built for every child, but written to the log only when the
                                // child produced a persisted document, with that document as the
                                // related ID.
                                ActivityLogEntry ale = new ActivityLogEntry(2, "Processing", tpaUsageMessage, tpaUsageMessage);
                                // With envelope-first persistence, the receive service is used
                                // even when the input did not ask for resubmission.
                                if("EnvelopeFirst".equals(documentPersistOrder))
                                    resubmit = true;
                                // Resubmission calls the receive service directly; otherwise the
                                // recognize service runs with the resubmit switch set to "false".
                                if (resubmit) {
                                    Service.doInvoke(EDIEnvelopeDocType.SVC_RECV, newPipe);

                                } else {
                                    ValuesEmulator.put(newPipe, "$wmEDIResubmitSwitch", "false");

                                    Service.doInvoke(EDIEnvelopeDocType.SVC_RECOG, newPipe);
                                }

                                // if the transaction produced a persisted BizDocEnvelope,
                                // link it with this group

                                BizDocEnvelope bde = (BizDocEnvelope) ValuesEmulator.get(newPipe, "bizdoc");

                                // Result summary the child service left behind; it is kept only
                                // for persisted children.
                                Values v = (Values) ValuesEmulator.get(newPipe, "transactionDocuments");

                                // Children with no envelope, or one that was not persisted, are
                                // not linked or reported.
                                if ((bde != null) && bde.isPersisted()) {
                                    ale.setRelatedDocId(bde.getInternalId());
                                    SystemLog2.dbLog(ale);

                                    // The new labelling uses the fixed label "Group -
                                    // Transaction", while the older one uses the group document ID
                                    // as the label. In both, a persisted group is related in the
                                    // database at once, and an unpersisted one queues the
                                    // relationship on the envelope.
                                    if(EDIDocTypeCommon.useNewRelationshipLabel()){
                                        if(bizdocEnv.isPersisted()){
                                            BDRelationshipOperations.relate(bizdocEnv.getInternalId(), bde.getInternalId(), "Group - Transaction");
                                        }else{
                                            bizdocEnv.addRelationship(bizdocEnv.getInternalId(), bde.getInternalId(), "Group - Transaction");
                                        }
                                    }else{
                                        String cn = bizdocEnv.getDocumentId();
                                        // With no usable document ID the old labelling has no
                                        // label, so a warning is added and the child stays
                                        // unlinked.
                                        if (cn == null || cn.trim().length() == 0) {
                                            EDIDocTypeCommon.addWarning(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000303", null), null);
                                        } else {
                                            if (bizdocEnv.isPersisted()) {
                                                BDRelationshipOperations.relate(bizdocEnv.getInternalId(), bde.getInternalId(), cn);
                                            } else {
                                                bizdocEnv.addRelationship(bizdocEnv.getInternalId(), bde.getInternalId(), cn);
                                            }
                                        }
                                    }
                                    if (v != null) {
                                        transactionResult.add(v);
                                    }
                                }
                            } catch(Exception e){
                                // Any failure while fetching data, invoking or relating closes the
                                // transaction stream before it is wrapped in a
                                // BizDocTypeException.
                                set.closeInputStream();
                                throw new BizDocTypeException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000216",
                                        new String[] { e.toString() }));
                            }

                        }
                    }
                }

                // Closed here on normal completion, including when every transaction was filtered
                // out.
                set.closeInputStream();
            }

            // The summary is put into the caller's input pipeline under `groupDocuments`. It
            // carries the group's internal ID, its type ID and name, and the children's summaries
            // when any exist.
            groupResults = new Values();
            groupResults.put("docID", bizdocEnv.getInternalId());
            groupResults.put("docTypeID", docType.getId());
            groupResults.put("docTypeName", docType.getName());
            if (transactionResult != null && transactionResult.size() > 0) {
                Values[] tr = new Values[transactionResult.size()];
                tr = (Values[]) transactionResult.toArray(tr);
                ValuesEmulator.put(groupResults, "transactionDocuments", tr);
            }

            ValuesEmulator.put(in, "groupDocuments", groupResults);

            return bizdocEnv;
        }

        /**
         * Checks the group control number against the stored sequence and applies the configured
         * action. Returns true only when the chosen action is REJECT, in which case `rejectDoc`
         * has already run; it always sets both control number status attributes on the envelope.
         */
        public boolean isDocRejected() {

            boolean retval = false;

            boolean outOfSequence = false;
            boolean duplicate = false;
            String msg = null;

            boolean allowCustomControlNumber = false;
            // Custom sequences are enabled only when the system property is exactly "true".
            String allowCustomControlNumberString = System.getProperty("EDIAllowCustomControlNumberSequences", "false");
            if("true".equals(allowCustomControlNumberString)){
                allowCustomControlNumber = true;
            }

            try {

                // The database check runs only with verification on, batch "None", and both IDs
                // present and not zero-filled; otherwise no flag is set.
                if (verifyCntrl && batch.equals("None") && senderID != null && receiverID != null
                    && !"000000000000000000000000".equals(senderID) && !"000000000000000000000000".equals(receiverID)) {
                    EDIEnvelopeDocType.validateControlNumberParsed(cnum, groupID);
                    // Skips the unparsable-ID marker of -1 set by the constructor.
                    if (cnum.compareTo(DBConst.BIG_DECIMAL_ZERO) >= 0) {
                        CntrlNumDBOps cndb = CntrlNumDBOps.getInstance();

                        boolean alreadyValidated = false;
                        // A custom sequence is keyed by the qualifier and identifier pairs, with
                        // false as the ninth argument. ItemNotFoundException falls back to the
                        // default sequence, which is keyed by sender and receiver ID with no
                        // qualifiers and true as that argument. In both calls the two following
                        // booleans are true unless the matching action is REJECT.
                        if(allowCustomControlNumber){
                            try{
                                // Set before the call, so only ItemNotFoundException resets it and
                                // triggers the default lookup; other exceptions go straight to the
                                // outer handlers.
                                alreadyValidated = true;
                                cndb.validateControlNumber(sid, sq, rid, rq, _standard, prodMode,
                                    version, groupType, false, dupAction != EDIEnvelopeDocType.REJECT,
                                    outOfSequenceAction != EDIEnvelopeDocType.REJECT, cnum);
                            }catch(ItemNotFoundException infd){
                                // no custom sequence, fall back to the default one
                                alreadyValidated = false;
                            }
                        }
                        if(!alreadyValidated){
                            cndb.validateControlNumber(senderID, null, receiverID, null, _standard, prodMode,
                                version, groupType, true, dupAction != EDIEnvelopeDocType.REJECT,
                                outOfSequenceAction != EDIEnvelopeDocType.REJECT, cnum);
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
                // special case - treat as out of sequence
                outOfSequence = true;
                msg = e.getLocalizedMessage();
            } catch (Throwable e) {
                // Any other failure only adds a warning. No flag is set, so with verification on
                // the status still becomes "Valid".
                e.printStackTrace();

                String msg1 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000226", new String[] { _standard });
                String msg2 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000229",
                    new String[] { _standard, e.toString() });
                EDIDocTypeCommon.addWarning(bizdocEnv, msg1, msg2);
            }

            // Only one exception is caught per call, so at most one of duplicate or
            // out-of-sequence is true. For example, a duplicate with REJECT returns true and
            // records STATUS_DUPLICATE.
            if (duplicate) {
                if (dupAction == EDIEnvelopeDocType.NOTE) {
                    EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000245", null), msg);
                } else if (dupAction == EDIEnvelopeDocType.REJECT) {
                    retval = true;
                    rejectDoc(DBConst.STATUS_DUPLICATE, msg, "Duplicate Control Number");
                }
                else if (dupAction == EDIEnvelopeDocType.IGNORE) {
                    EDIDocTypeCommon.addWarning(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000245", null), msg);
                }
            }

            if (outOfSequence) {
                // NOTE records an error, REJECT rejects the document and returns true, and IGNORE
                // records only a warning; any other code does nothing.
                if (outOfSequenceAction == EDIEnvelopeDocType.NOTE) {
                    EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000246", null), msg);
                } else if (outOfSequenceAction == EDIEnvelopeDocType.REJECT) {
                    retval = true;
                    rejectDoc(DBConst.STATUS_OUTOFSEQUENCE, msg, "Out of Sequence Control Number");
                }
                else if (outOfSequenceAction == EDIEnvelopeDocType.IGNORE) {
                    EDIDocTypeCommon.addWarning(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000246", null), msg);
                }
            }

            // With verification off, the status is always "Not Validated", even if an earlier
            // value was stored.
            if (verifyCntrl) {
                if (duplicate) {
                    groupControlNumberStatus = "Duplicate";
                } else if (outOfSequence) {
                    groupControlNumberStatus = "Out Of Sequence";
                } else {
                    groupControlNumberStatus = "Valid";
                }
            } else {
                groupControlNumberStatus = "Not Validated";
            }

            // These attributes are what `reprocessGroup` reads back on a later run.
            bizdocEnv.setStringValue("Envelope CtrlNum Status", envelopeControlNumberStatus);
            bizdocEnv.setStringValue("Group CtrlNum Status", groupControlNumberStatus);

            return retval;

        }

        /**
         * Rejects or flags the group by its FA status under the `processDocument` rule. For
         * example, "P" is rejected under "Only Accepted"; under "Not Rejected" it passes but still
         * logs an error, because it is neither "A" nor "FA". Any other `processDocument` value,
         * such as "All", never rejects.
         */
        public void checkFAStatus() {
            boolean rejected = false;

            // check if document was rejected because of FA status
            // or because of rejected Envelope, the message is the same since
            // it is user display message -> FA status rejection
            String FAStatusString = EDIDocTypeCommon.getFAStatusString(groupFAStatus);
            String reason = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000274", new String[] { FAStatusString });

            // "Only Accepted" passes FA, A and E; "Not Rejected" also passes P.
            if ("Only Accepted".equals(processDocument)) {
                rejected = !"FA".equals(groupFAStatus)
                    && !"A".equals(groupFAStatus)
                    && !"E".equals(groupFAStatus);
            } else if ("Not Rejected".equals(processDocument)) {
                rejected = !"FA".equals(groupFAStatus)
                    && !"A".equals(groupFAStatus)
                    && !"P".equals(groupFAStatus)
                    && !"E".equals(groupFAStatus);
            }

            if (rejected) {
                rejectDoc(DBConst.STATUS_REJECTED, reason, "Generate FA - " + FAStatusString);
            } else {
                // in this case, processing goes on, however, we need to log an error
                if (!("A".equals(groupFAStatus))
                    && !("FA".equals(groupFAStatus))) {

                    // Processing continues, but any status other than "A" or "FA" is recorded as
                    // an error with the same reason text.
                    EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000291", null), reason);
                }
            }
        }

        /**
         * Marks the envelope for internal persistence and records an error, with one message for
         * control number rejections and another for the rest. It then sets "EDI Status" to the
         * given text and marks the document rejected in the database; a database failure becomes
         * an envelope error, not an exception.
         */
        protected void rejectDoc(int dbStatus, String reason, String status) {
            bizdocEnv.setInternalPersistOption(true);
            if (dbStatus == DBConst.STATUS_DUPLICATE || dbStatus == DBConst.STATUS_OUTOFSEQUENCE) {
                EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000247", null), reason);
            } else {
                EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000290", null), reason);
            }

            bizdocEnv.setStringValue("EDI Status", status);

            try {
                StatusDBops.getInstance().rejectDoc(bizdocEnv, dbStatus);
            } catch (Exception e) {
                EDIDocTypeCommon.addError(bizdocEnv, EDIDocTypeCommon.formatMessage("EDIFTN.000010.000260",
                    null), e.toString());
            }

        }

        // store the group control number in the database
        public void updateControlNumber() {
            // Stores the number under the same default key `isDocRejected` falls back to: sender
            // and receiver IDs, no qualifiers, and true. Any failure becomes a warning holding the
            // full stack trace text.
            try {
                CntrlNumDBOps cndb = CntrlNumDBOps.getInstance();
                cndb.setControlNumber(senderID, null, receiverID, null, _standard, prodMode, version, groupType, cnum, true);
                String msg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000295", null);
                EDIDocTypeCommon.addMessageToActivityLog(msg, msg, bizdocEnv.getInternalId());
            } catch (Exception e) {
                String msg1 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000292", null);
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String msg2 = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000293",
                    new String[] { sw.toString() });
                EDIDocTypeCommon.addWarning(bizdocEnv, msg1, msg2);
            }
        }

		}






    /**
     * Rebuilds group state from an existing envelope and a pipeline, then resubmits the children
     * without running `applySettings`, the FA checks or control number validation. The envelope's
     * doc type must be an EDIGroupDocType, or the cast fails.
     */
    public static void reprocessGroup(BizDocEnvelope env, IData in, boolean updateCN) throws BizDocTypeException, DatastoreException
    {
        //create group object


        EDIGroupDocType docType = (EDIGroupDocType) env.getDocType();

        GroupStatus status = new GroupStatus(env, in, docType);

        IData attributes = env.getAttributes();
        String tmp = (String) ValuesEmulatorUtil.get(attributes, "Envelope CtrlNum Status");
        // Only non-empty stored statuses replace the constructor's values, so the children see the
        // statuses the first run recorded.
        if(tmp != null && tmp.length() > 0){
            status.envelopeControlNumberStatus = tmp;
        }

        tmp = (String) ValuesEmulatorUtil.get(attributes, "Group CtrlNum Status");

        if(tmp != null && tmp.length() > 0){
            status.groupControlNumberStatus = tmp;
        }


        // Transaction links follow the same rules as a first run, depending on whether this
        // envelope is persisted.
        status.submitChildren();

        if (updateCN) {
            // Runs only when the caller asks, after all children have been submitted.
            status.updateControlNumber();
        }

    }





    /**
     * Creates a BizDocEnvelope from a given pipeline. This pipeline is assumed to
     * contain group information and settings, and the contents of that group data
     * will be used to populate the envelope.
     *
     * @param in
     *            IData pipeline containing group data and settings
     * @return BizDocEnvelope populated with values from the pipeline and settings
     */
    public BizDocEnvelope createEnvelope(IData in) throws BizDocTypeException {

        // The local persist order is replaced by the partner agreement value before it is used.
        BizDocEnvelope bizdocEnv = newEnvelope();

        String documentPersistOrder = "EnvelopeLast";

        GroupStatus status = new GroupStatus(bizdocEnv, in, this);


        // set attributes
        status.applySettings();

        // see if there are any errors
        if (status.isDocRejected()) {
            // A rejected group is returned without FA tracking, FA checks or any child submission.
            return status.bizdocEnv;
        }

        // alter FA Status data
        status.trackFAData();

        // verify FA status and see if we need to even process
       status.checkFAStatus();

        // read the document persist order from the trading partner agreement
        // before the transactions are processed
        try {
            // Looks up the agreement by the sender and receiver set in `applySettings`, falling
            // back to the default agreement. Any lookup failure aborts creation.
            IData tpaData = EDIDocTypeCommon.getTPAData(status.bizdocEnv.getSenderId(), status.bizdocEnv.getReceiverId());
            if (tpaData == null) {
                tpaData = EDIDocTypeCommon.getDefaultTPAData();
            }

            documentPersistOrder = ValuesEmulator.getString(tpaData, "documentPersistOrder");
        } catch (Exception e) {
            throw new BizDocTypeException(e.getLocalizedMessage());
        }

        status.documentPersistOrder = documentPersistOrder;

        // With envelope-first persistence, the group is routed before its children, so
        // `submitChildren` can relate them to an already persisted group.
        if("EnvelopeFirst".equals(documentPersistOrder)){
            IData temp = IDataFactory.create(new Object[][]{
                { "bizdoc", status.bizdocEnv }
            });

            try{
                Service.doInvoke("wm.tn.route", "routeBizdoc", temp);
            }catch(Exception e){
                throw new BizDocTypeException(e.getLocalizedMessage());
            }
        }

        // submit the transactions
        bizdocEnv=status.submitChildren();

        // The ignore flag is copied onto the group envelope only when the pipeline supplies one.
        String ignorePrtDocument = ValuesEmulator.getString(in, "prtIgnoreDocument");
        if (ignorePrtDocument != null) {
            EDIDocTypeCommon.addPRTIgnoreDocumentAttr(bizdocEnv, ignorePrtDocument);
        }

        return bizdocEnv;

    }


    /**
     * Returns the file extension to be used for FTP delivery.
     *
     * @return Always returns "edi".
     */
    public String getFtpFileExtension(BizDocEnvelope bizdoc) {

        return "edi";
    }


    /**
     * Return the content type of the EDI data part of the document.
     *
     * @return A String value from EDIDocTypeCommon that represents the type of
     * deliverable document.
     */
    public String getContentType(BizDocEnvelope bizdoc) {

        // Delegates to the shared helper so group and envelope types report content types the same
        // way.
        return EDIDocTypeCommon.getContentType(bizdoc);
    }


    /**
     * Returns the IData representation of the EDIGroupDocType. Overrides its
     * parent's implementation in order to pass along EDIGroupDocType-specific
     * values.
     * @return IData representation of this EDIGroupDocType
     */
    public IData getIData(){

        // Base attributes come first; the standard and the fixed version are added on top.
        IData idata = super.getIData();

        //
        // Add in our private properties.
        //

        ValuesEmulatorUtil.put(idata, "standard", _standard);
        ValuesEmulatorUtil.put(idata, "VERSION_NO", VERSION_NO);

        return idata;
    }


    /**
     * Initializes this EDIGroupDocType from a given IData Object.
     * @param idata The IData object to parse the EDIGroupDocType from
     */
    public void setIData(IData idata){
        // Reads the standard after the base attributes, mirroring the keys `getIData` writes.
        super.setIData(idata);

        //
        // Grab our private properties
        //

        _standard = ValuesEmulator.getString(idata, "standard");
    }


    /**
     * Performs a simple check to see if the EDI standard String in the input
     * IData object is equal to the standard String for this instance.
     * @param pipe The IData object holding the EDI standard
     * @return true if the standard String of the input matches that of this instance
     */
    private boolean checkStandard(IData pipe){

        // Case-sensitive exact match; a pipeline with no standard never matches.
        String std = ValuesEmulatorUtil.getString(pipe, "standard");

        if(std != null){
            return std.equals(_standard);
        }

        return false;
    }


    /**
     * This method returns a blank EDIGroupDocType.
     * @return A blank EDIGroupDocType
     */
    public static IData create(){
        // Returned as IData, which the new instance satisfies through its BizDocType base.
        return new EDIGroupDocType();
    }


    /**
     * Returns a duplicate instance of this EDIGroupDocType.
     * @return a duplicate instance of this EDIGroupDocType
     * @see com.wm.app.tn.doc.BizDocType#copy()
     */
    public BizDocType copy(){
        // Copies by a `getIData`/`setIData` round trip, so `_standard` carries over with the base
        // attributes.
        EDIGroupDocType edt = new EDIGroupDocType();
        edt.setIData(getIData());
        return edt;
    }

    public void setContentBytes(BizDocEnvelope env, byte[] data)
    {
        // Replaces the bytes of an existing `EDIdata` part. Otherwise it adds a new part, whose
        // charset comes from the shared default encoding rather than from `encodingUsed`.
        BizDocContentPart part = env.getContentPart("EDIdata");
        if (part != null)
        {
            part.setBytes(data);
        }
        else
        {
            env.addContentPart("EDIdata", "application/EDI; charset=" + EDIDocTypeCommon.getEncoding(), data, 0);
        }
    }

    public byte[] getContentBytes(BizDocEnvelope bizdoc)
    {
        // Returns null when the envelope has no `EDIdata` part.
        BizDocContentPart part = bizdoc.getContentPart("EDIdata");
        if (part != null)
        {
            return part.getBytes();
        }
        return null;
    }

    public IData createPipeline(BizDocEnvelope bizdoc) throws BizDocTypeException
    {
        return EDIDocTypeCommon.createPipeline(bizdoc);
    }

    public Object getDeliveryContent(BizDocEnvelope bizdoc) throws IOException
    {
        // Returns null when no `EDIdata` part exists; otherwise returns the part's content object.
        BizDocContentPart part = bizdoc.getContentPart("EDIdata");
        if (part != null)
        {
            return part.getContent();
        }
        return null;
    }


    public String getStandard()
    {
        return _standard;
    }

// get the content part using the part name
	public Reader getFormattedContentPart(BizDocEnvelope bizdoc, String partName){
		// Takes the charset from the part's MIME type and maps it to a Java encoding name. It then
		// decodes the bytes through EDIDocReader into one string and returns a StringReader over
		// it.
		BizDocContentPart part = bizdoc.getContentPart(partName);
		String mimeType = part.getMimeType();

		String encoding = BizDocContentPart.getFromMimeType(mimeType, "encoding");
		String javaEncoding = EncodingNames.getJavaName(encoding);

		byte[] partInByte = part.getBytes();

		EDIDocReader ediDocReader = new EDIDocReader(new ByteArrayInputStream(partInByte), javaEncoding);

		StringBuilder sb = new StringBuilder();
		int ch;
		char[] buff = new char[1000];
		try {
			// Reads up to 200 characters per call until the reader returns -1. A read error prints
			// the stack trace, and the text gathered so far is still returned.
			while((ch = ediDocReader.read(buff,0, 200)) > -1)
				sb.append(new String(buff, 0, ch));
		} catch(Exception e){
			e.printStackTrace();
		}


		return new java.io.StringReader(sb.toString());
	}

	public boolean isFormattedContentPart(BizDocEnvelope bizdoc, String partName){
		// Only the `EDIdata` part (name matched case-insensitively) of a document that is not
		// large is reported as formatted.
		if("EDIdata".equalsIgnoreCase(partName)
				&& !bizdoc.isLargeDocument())
			return true;
		else
			return false;
	}


	public String getEditorName()
    {
        // Group documents use the same editor class as envelope documents.
        return EDIEnvelopeDocTypeEditor.class.getName();
    }
}
