/*
 * Shared static helpers for EDI processing in Trading Networks: activity-log writers,
 * resource-bundle message formatting, slash-separated path access into IData, TPA lookup with
 * wildcard fallback, and functional-acknowledgment (FA) tracking. trackEDI walks the parsed
 * envelope data and works out test or production mode and the partner IDs, from routing envelope
 * info or from the partner TPA. It then records documents that await an FA through
 * insertTrackingData and reconciles incoming FA transactions through trackTransactions and
 * updateTrackingData. updateTrackingData queries FADBops for the original documents with sender
 * and receiver swapped, updates their records through updateTrackingStatus, links documents
 * through addFARelationship and records the outcome through setFAStatusAttribute. Shared state is
 * the bundle loaded at class init, the encoding set by loadEncoding and tpaUsedMap; system
 * properties are reread on each call.
 */
package wm.b2b.editn;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.edi.EDIConfig;
import com.wm.edi.base.util.ConfigManager;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import wm.b2b.editn.db.DBConst;
import wm.b2b.editn.db.DocQueryResults;
import wm.b2b.editn.db.EnvDBOps;
import wm.b2b.editn.db.FADBConst;
import wm.b2b.editn.db.FADBops;
import wm.b2b.editn.db.IdPair;

/**
 * Every member is static; the class is used through its static methods and constants only.
 */
public class EDIDocTypeCommon
{
    /**
     * Reads the system property on each call, so a change is seen without reloading the class; an
     * absent property or any value other than "true" (in any case) gives false. addFARelationship
     * uses the result to choose between the short relationship names ("FA", "DUPLICATE", DUP_FA)
     * and the longer RELATIONSHIP_LABEL_* constants.
     */
    public static boolean useNewRelationshipLabel()
    {
        String tmp = System.getProperty ("EDIUseNewRelationshipLabel");

        return "true".equalsIgnoreCase (tmp);
    }

    /**
     * Name of the system property that updateExistingFAs reads; the static block registers it with
     * ConfigManager as an allowed configuration parameter.
     */
    static public final String PROPERTY_EDIUPDATE_EXISTING_FAENTRIES = 
        "EDIResolveDuplicates";                        

    private static ResourceBundle resources;

    /**
     * Runs once when the class loads. A missing bundle makes ResourceBundle.getBundle throw, which
     * fails class initialization, so every method here depends on the bundle being present.
     */
    static 
    {
        resources = ResourceBundle.getBundle ("wm.b2b.editn.Resources");

        ConfigManager.addAllowedConfigParameter (
                PROPERTY_EDIUPDATE_EXISTING_FAENTRIES);
    }

    static public final String REJECTED_STATUS = "REJECTED";

    /**
     * Placeholder partner ID. The tracking methods reject it as a sender or receiver, and the TPA
     * lookups use it as the wildcard side of an agreement.
     */
    static public final String UNKNOWN = "000000000000000000000000";

    static public final String TPA_AGREEMENT_ID = "EDITPA";

    /**
     * Attribute ID and display-name pairs. Code in this class reads and writes attributes by
     * display name, for example ATTR_LATE_FA, ATTR_GROUPTYPE and ATTR_BATCH.
     */
    static public final String ATTR_LATE_FA_ID              = "EDILateFA---------------";
    static public final String ATTR_LATE_FA                 = "Late FA";
    static public final String ATTR_FACONTROLNUMBERID       = "EDIFAControlNumber------";
    static public final String ATTR_FACONTROLNUMBER         = "EDI FA Control Number";
    static public final String ATTR_ACKNOWLEDGMENTID        = "EDIAcknowledgment-------";
    static public final String ATTR_ACKNOWLEDGMENT          = "EDI Acknowledgment";
    static public final String ATTR_BATCHID                 = "EDIBatch----------------";
    static public final String ATTR_BATCH                   = "EDI Batch";
    static public final String ATTR_PROCESSINGMODEID        = "EDIProcessingMode-------";
    static public final String ATTR_PROCESSINGMODE          = "EDI Processing Mode";
    static public final String ATTR_VERSIONID               = "EDIVersion--------------";
    static public final String ATTR_VERSION                 = "EDI Version";
    static public final String ATTR_GROUPTYPEID             = "EDIGroupType------------";
    static public final String ATTR_GROUPTYPE               = "EDI Group Type";
    static public final String ATTR_OUTBOUNDFAID            = "EDIOutboundFA-----------";
    static public final String ATTR_OUTBOUNDFA              = "EDI Outbound FA";
    static public final String ATTR_STATUSID                = "EDIStatus---------------";
    static public final String ATTR_STATUS                  = "EDI Status";

    static public final String ATTR_ENVELOPE_CONTROL_NUMBER_STATUS  = "Envelope CtrlNum Status";
    /**
     * From here on the attribute IDs are not written out; each is computed from its display name
     * through EDIConfig.padToLen with length 24.
     */
    static public final String ATTR_ENVELOPE_CONTROL_NUMBER_STATUS_ID = EDIConfig.padToLen (
            ATTR_ENVELOPE_CONTROL_NUMBER_STATUS, 24);

    static public final String ATTR_GROUP_CONTROL_NUMBER_STATUS     = "Group CtrlNum Status";
    static public final String ATTR_GROUP_CONTROL_NUMBER_STATUS_ID = EDIConfig.padToLen (
            ATTR_GROUP_CONTROL_NUMBER_STATUS, 24);

    static public final String ATTR_TRANSACTION_CONTROL_NUMBER_STATUS = "Transaction CtrlNum Status";
    static public final String ATTR_TRANSACTION_CONTROL_NUMBER_STATUS_ID = EDIConfig.padToLen (
            ATTR_TRANSACTION_CONTROL_NUMBER_STATUS, 24);

    static public final String ATTR_FA_STATUS = "EDI FA Status";
    static public final String ATTR_FA_STATUS_ID = EDIConfig.padToLen (
            ATTR_FA_STATUS, 24);

    static public final String ATTR_SYNTAX_IDENTIFIER = "Syntax Identifier";
    static public final String SYNTAX_IDENTIFIER_PIPELINE_NAME =
        "SyntaxIdentifier";
    static public final String ATTR_SYNTAX_IDENTIFIER_ID = EDIConfig.padToLen (
            ATTR_SYNTAX_IDENTIFIER, 24);

    static public final String ATTR_DIRECTORY_VERSION_NUMBER = "Directory Version Number";
    static public final String DIRECTORY_VERSION_NUMBER_PIPELINE_NAME =
        "DirectoryVersionNumber";
    static public final String ATTR_DIRECTORY_VERSION_NUMBER_ID =
        EDIConfig.padToLen (ATTR_DIRECTORY_VERSION_NUMBER, 24);

    static public final String ATTR_SYNTAX_RELEASE_NUMBER = "Syntax Release Number";
    static public final String SYNTAX_RELEASE_NUMBER_PIPELINE_NAME =
        "SyntaxReleaseNumber";
    static public final String ATTR_SYNTAX_RELEASE_NUMBER_ID =
        EDIConfig.padToLen (ATTR_SYNTAX_RELEASE_NUMBER, 24);

    static public final String ATTR_EDI_TRANSPORT_MEDIA = "EDI Transport Media";
    static public final String ATTR_EDI_TRANSPORT_MEDIA_ID =
        EDIConfig.padToLen (ATTR_EDI_TRANSPORT_MEDIA, 24);
    
    //EDI PRT
    
    static public final String ATTR_IGNORE_PRT_DOCUMENT = "Ignore PRT Document";
    static public final String ATTR_IGNORE_PRT_DOCUMENT_ID =
        EDIConfig.padToLen (ATTR_IGNORE_PRT_DOCUMENT, 24);
    
    static public final String IGNORE_PRT_DOCUMENT_PIPELINE_VAR =
        "prtIgnoreDocument";
    
    //EDI Generic
    
    static public final String SYNTAX_VERSION_NUMBER_PIPELINE_NAME =
        "SyntaxVersionNumber";

    public final static String CONTROL_NUMBER_STATUS_VALID         = "Valid";
    public final static String CONTROL_NUMBER_STATUS_DUPLICATE     = "Duplicate";
    public final static String CONTROL_NUMBER_STATUS_OUTOFSEQUENCE =
        "Out Of Sequence";
    public final static String CONTROL_NUMBER_STATUS_NOTVALIDATED  =
        "Not Validated";
    public final static String CONTROL_NUMBER_STATUS_NOTPRESENT    =
        "Not Present";

    /**
     * Kinds of tracking record passed as insertTrackingData's type. ENVELOPE requires an envelope
     * ID, GROUP requires a group ID, and ACK (the FA document itself) requires neither.
     */
    public final static int FA_TYPE_ENVELOPE = 1;
    public final static int FA_TYPE_GROUP    = 2;
    public final static int FA_TYPE_ACK      = 3;

    /**
     * Values stored in the ATTR_FA_STATUS attribute. setFAStatusAttribute overwrites only an
     * absent, NOTACKED or DISABLED value, so every other value here stays in place once set.
     * getFAAckStatusString maps tracking codes onto the ACCEPTED…FAERROR strings.
     */
    public final static String FA_STATUS               = "FAStatus";
    public final static String FA_STATUS_NOTACKED      = "Not Acknowledged";
    public final static String FA_STATUS_DISABLED      = "Disabled";
    public final static String FA_STATUS_DUPLICATE     = "Duplicate";
    public final static String FA_STATUS_ACCEPTED      = "Accepted";
    public final static String FA_STATUS_ACCEPTEDWITHERRORS = "Accepted w/Errors";
    public final static String FA_STATUS_PARTIALLY_ACCEPTED = "Accepted - Partial";
    public final static String FA_STATUS_REJECTED      = "Rejected";
    public final static String FA_STATUS_INTERCHANGERECEIVED =
        "Interchange Received";
    public final static String FA_STATUS_DUPFA         = "DUP_FA";
    public final static String FA_STATUS_FAERROR       = "FA Error";
    public final static String FA_STATUS_MATCHED       = "Matched";
    public final static String FA_STATUS_UNMATCHED     = "Unmatched";                                                      

    // FA TPA stuff
    public final static String FA_PROCESSDOCUMENT                =
        "processDocument";
    public final static String FA_PROCESSDOCUMENT_ALL            = "All";
    public final static String FA_PROCESSDOCUMENT_ONLYACCEPTED   =
        "Only Accepted";
    public final static String FA_PROCESSDOCUMENT_NOTREJECTED    =
        "Not Rejected";

    // Transaction info result key m/w
    public static final String RESULT_ENVELOPE_DOCUMENTS    =
        "envelopeDocuments";
    public static final String RESULT_GROUP_DOCUMENTS       = "groupDocuments";
    public static final String RESULT_TRANSACTION_DOCUMENTS =
        "transactionDocuments";

    // Document m/w
    public static final String RESULT_DOCID       = "docID";
    public static final String RESULT_DOCTYPEID   = "docTypeID";
    public static final String RESULT_DOCTYPENAME = "docTypeName";

    // EDI Status m/w
    public final static String EDI_STATUS_PROCESSED               =
        "Processed";
    public final static String EDI_STATUS_OUT_OF_SEQUENCE_CONTROL =
        "Out of Sequence Control Number";
    public final static String EDI_STATUS_DUPLICATE_CONTROL       =
        "Duplicate Control Number";
    public final static String EDI_STATUS_GENERATE_FA             =
        "Generate FA - ";

    // Relationship m/w
    public final static String RELATIONSHIP_LABEL_ENVELOPE_GROUP       =
        "Envelope - Group";
    public final static String RELATIONSHIP_LABEL_ENVELOPE_TRANSACTION =
        "Envelope - Transaction";
    public final static String RELATIONSHIP_LABEL_GROUP_TRANSACTION    =
        "Group - Transaction";
    public final static String RELATIONSHIP_LABEL_TRANSMISSION_FILE    =
        "Transmission - File";
    public final static String RELATIONSHIP_LABEL_TRANSMISSION_BATCH   =
        "Transmission - Batch";
    public final static String RELATIONSHIP_LABEL_BATCH_FILE           =
        "Batch - File";
    public final static String RELATIONSHIP_LABEL_ENVELOPE_FA          =
        "Envelope - FA";
    public final static String RELATIONSHIP_LABEL_ENVELOPE_DUPLICATEDOC=
        "Envelope - Duplicate_Doc";
    public final static String RELATIONSHIP_LABEL_ENVELOPE_DUPFA       =
        "Envelope - DUP_FA";
    public final static String RELATIONSHIP_LABEL_GROUP_FA             =
        "Group - FA";
    public final static String RELATIONSHIP_LABEL_GROUP_DUPLICATEDOC   =
        "Group - Duplicate_Doc";
    public final static String RELATIONSHIP_LABEL_GROUP_DUPFA          =
        "Group - DUP_FA";
	public final static String RELATIONSHIP_LABEL_MULTIENV_ENV          =
        "Multiple Envelope - Envelope";

    
    // Bizdoc Internal Fixed ID for Each Sub Type
    public static final String ENVELOPE_BIZDOC_SUBTYPEID     = "1";
    public static final String GROUP_BIZDOC_SUBTYPEID        = "2";
    public static final String TRANSACTIONS_BIZDOC_SUBTYPEID = "3";

    /**
     * These three wrappers fix the entry type: 0 for errors, 1 for warnings and 2 for messages,
     * the same codes that addError, addWarning and addMessage build. The entry class is "EDI for
     * TN".
     */
    public static void addErrorToActivityLog (String shortMsg, String fullMsg, String relatedDocId)
    {
        EDIDocTypeCommon.addToActivityLog (0, shortMsg, fullMsg, relatedDocId);
    }

    public static void addMessageToActivityLog (String shortMsg, String fullMsg, String relatedDocId)
    {
        EDIDocTypeCommon.addToActivityLog (2, shortMsg, fullMsg, relatedDocId);
    }

    public static void addWarningToActivityLog (String shortMsg, String fullMsg, String relatedDocId)
    {
        EDIDocTypeCommon.addToActivityLog (1, shortMsg, fullMsg, relatedDocId);
    }

    public static void addToActivityLog (int entryType, String shortMsg, String fullMsg)
    {
        EDIDocTypeCommon.addToActivityLog (entryType,"EDI for TN",shortMsg,fullMsg,null);
    }

    public static void addToActivityLog (int entryType, String shortMsg, String fullMsg, String relatedDocId)
    {
        EDIDocTypeCommon.addToActivityLog (entryType,"EDI for TN",shortMsg,fullMsg,relatedDocId);
    }

    public static void addToActivityLogWithClass (int entryType, String entryClass, String shortMsg, String fullMsg)
    {
        addToActivityLog (entryType, entryClass, shortMsg, fullMsg, null);
    }

    public static void addToActivityLog (int entryType, String entryClass, String shortMsg, String fullMsg, String relatedDocId)
    {
        // Types above 2 are replaced by -1 before the entry is built. Negative values pass through
        // unchanged. Examples: 5 becomes -1, and -3 stays -3.
        if (entryType > 2)
        {
        	entryType = -1;
		}
			
        // A null or blank class falls back to "General". The shorter overloads never reach this
        // fallback, because they always pass "EDI for TN".
        if ((entryClass == null) || (entryClass.trim().length() == 0))
		{	        
            entryClass = "General";
		}
            
        ActivityLogEntry entry = new ActivityLogEntry (entryType, entryClass, shortMsg, fullMsg);

        if (relatedDocId != null)
		{
            entry.setRelatedDocId (relatedDocId);
		}
        // Goes straight to the database log, unlike addError, addWarning and addMessage, which
        // prefer the document's error set.
        SystemLog2.dbLog (entry);
    }

    public static void addError (BizDocEnvelope env, String shortmsg, String fullmsg)
    {
        // With an envelope, the entry is only added to its error set and is not written to the log
        // here. Without one, the entry goes directly to the database log. addWarning, addMessage
        // and addProcessingMessage follow the same rule with types 1 and 2.
        ActivityLogEntry entry = new ActivityLogEntry (0,
                "EDI for TN", shortmsg, fullmsg);
        
        if (env != null)
        {
            env.getErrorSet ().addError (entry);
        }
        else
        {
            SystemLog2.dbLog (entry);
        }           
    }

    public static void addWarning (BizDocEnvelope env, String shortmsg, String fullmsg)
    {
        ActivityLogEntry entry = new ActivityLogEntry (1,
                "EDI for TN", shortmsg, fullmsg);
        if (env != null) {
            env.getErrorSet ().addError (entry);
        } else {
            SystemLog2.dbLog (entry);
        }
    }

    public static void addMessage (BizDocEnvelope env, String shortmsg, String fullmsg)
    {
        ActivityLogEntry entry = new ActivityLogEntry (2,
                "EDI for TN", shortmsg, fullmsg);
        if (env != null) {
            env.getErrorSet ().addError (entry);
        } else {
            SystemLog2.dbLog (entry);
        }
    }

	/**
	 * Adds a processing message to the error set of a BizDocEnvelope. If the
	 * envelope is null, the message is added to the database log.
	 *
	 * @param env the BizDocEnvelope
	 * @param shortmsg the message
	 * @param fullmsg the message details
	 */
    public static void addProcessingMessage(BizDocEnvelope env, String shortmsg, String fullmsg)
    {
        ActivityLogEntry entry = new ActivityLogEntry (2,
                "Processing", shortmsg, fullmsg);
        if (env != null) {
            env.getErrorSet().addError(entry);
        } else {
            SystemLog2.dbLog(entry);
        }
    }

    public static String formatMessage (String resource, String[] args)
    {
        // Looks up the pattern by key in the bundle loaded at class init and fills its
        // placeholders with args through MessageFormat. A key absent from the bundle makes
        // getString throw MissingResourceException.
        String pattern = resources.getString (resource);

        return MessageFormat.format (pattern, args);
    }

    public static String getTPAValue (IData defaultTPAData, IData userTPAData, String path)
    {
        // The user TPA wins whenever its value is non-null, so an empty string there is returned
        // as is and does not fall back. The default TPA is consulted only on null. A non-String
        // value at the path causes a ClassCastException.
        Object o = getIDataValuebyPath (userTPAData, path);
        if (o != null) return (String)o;

        o = getIDataValuebyPath (defaultTPAData, path);
        return (String) o;
    }

    public static void removeIDataValuebyPath (IData data, String path) 
    {
        // Splits at the first '/' and recurses on the remainder. Example: "GSRouting/routingMode"
        // fetches the IData under "GSRouting", then removes "routingMode" from it. A trailing
        // slash, as in "a/", removes "a" itself. A missing intermediate node makes the recursion
        // return quietly. A non-IData node throws ClassCastException.
        if (data == null || path == null || path.trim ().length () == 0) return;

        int index = path.indexOf ("/");
        if (index != -1) {
            String parentPath = path.substring (0, index);
            if ((index + 1) >= path.length ()) {
                ValuesEmulator.remove (data, parentPath);
                return;
            } else {
                String childPath = path.substring (index + 1);
                IData subData = (IData)ValuesEmulator.get (data, parentPath);
                removeIDataValuebyPath (subData, childPath);
            }
        } else {
            ValuesEmulator.remove (data, path);
            return;
        }
    }

    public static Object getIDataValuebyPath (IData data, String path) 
    {
        // Same walk as removeIDataValuebyPath. Example: "INBOUND/GSSenderQual" reads
        // "GSSenderQual" inside the IData stored under "INBOUND". A missing intermediate node
        // yields null rather than an exception.
        if (data == null || path == null || path.trim ().length () == 0) return null;

        int index = path.indexOf ("/");
        if (index != -1) {
            String parentPath = path.substring (0, index);
            if ((index + 1) >= path.length ()) {
                return ValuesEmulator.get (data, parentPath);
            } else {
                String childPath = path.substring (index + 1);
                IData subData = (IData)ValuesEmulator.get (data, parentPath);
                return getIDataValuebyPath (subData, childPath);
            }
        }
        else
            return ValuesEmulator.get (data, path);
    }

    public static void setIDataValuebyPath (IData data, String path, Object value) 
    {
        // A null data is replaced by a new IData local to this call and not returned. A trailing
        // slash writes to the key before it. At an intermediate key, an absent value makes the
        // recursion write into a freshly created IData, and a String value stops the walk without
        // writing anything.
        if (path == null || path.trim ().length () == 0) return;
        if (data == null) data = IDataFactory.create ();

        int index = path.indexOf ('/');
        if (index >= 0) {
            String parentPath = path.substring (0, index);
            if ((index + 1) >= path.length ()) {
                ValuesEmulator.put (data, parentPath, value);
                return;
            } else {
                String childPath = path.substring (index + 1);
                Object o = ValuesEmulator.get (data, parentPath);
                if (o == null) 
                    o = IDataFactory.create ();
                else if (o instanceof String) 
                    return;
                setIDataValuebyPath ((IData)o, childPath, value);
            }
        } else
            ValuesEmulator.put (data, path, value);
    }

    /**
    * Inserts an FA tracking record for the given bizdoc.
    */
    static void insertTrackingData (int type, BizDocEnvelope bizdoc, String docTypeID,
            String envelopeId, String groupId, String transSetId, String groupType,
            String groupVersion, int faStatus)
    {
        // Convenience overload that takes sender, receiver and internal ID from the bizdoc, so
        // bizdoc must be non-null here.
        String senderId = bizdoc.getSenderId();
        String receiverId = bizdoc.getReceiverId();
        String internalId = bizdoc.getInternalId ();
        insertTrackingData (type, senderId, receiverId, internalId, bizdoc, docTypeID,
                envelopeId, groupId, transSetId, groupType, groupVersion, faStatus);
    }

    /**
    * Inserts an FA tracking record into the FA tracking table, unless a record
    * for the internal ID already exists.
    */
    static void insertTrackingData (int type, String senderId, String receiverId,
            String internalId, BizDocEnvelope bizdoc, String docTypeID, String envelopeId,
            String groupId, String transSetId, String groupType, String groupVersion,
            int faStatus)
    {
        // make sure the data needed for tracking is present:
        // sender and receiver ids, the group id for groups and the
        // envelope id for envelopes
        if ((senderId == null) || (senderId.length() == 0) || (UNKNOWN.equals(senderId)))
        {
            // Each required-field check logs a warning that names the missing field and returns
            // before any database access. The UNKNOWN placeholder counts as missing for both
            // partner IDs.
            addWarning (bizdoc, formatMessage ("EDIFTN.000010.000816", null),
                    formatMessage ("EDIFTN.000010.000840", new String [] { "Sender Id" }));
            return;
        }
        if ((receiverId == null) || (receiverId.length() == 0)
                || (UNKNOWN.equals(receiverId)))
        {
            addWarning (bizdoc, formatMessage ("EDIFTN.000010.000816", null),
                    formatMessage ("EDIFTN.000010.000840", new String [] { "Receiver Id" }));
            return;
        }
        if ((type == FA_TYPE_GROUP) && ((groupId == null) || (groupId.length() == 0)))
        {
            addWarning (bizdoc, formatMessage ("EDIFTN.000010.000816", null),
                    formatMessage ("EDIFTN.000010.000840", new String [] { "Group Id" }));
            return;
        }
        if ((type == FA_TYPE_ENVELOPE) && ((envelopeId == null) || (envelopeId.length() == 0)))
        {
            addWarning (bizdoc, formatMessage ("EDIFTN.000010.000816", null),
                    formatMessage ("EDIFTN.000010.000840", new String [] { "Envelope Id" }));
            return;
        }
        // A dummy "EDI_" ID is generated only when both the ID and the bizdoc are absent.
        // setFAStatusAttribute and addFARelationship later skip IDs with that prefix.
        if ((internalId == null) && (bizdoc == null))
        {
            internalId = getDummyInternalID();
        }
        FADBops fadb = FADBops.getInstance();
        try {
            // When the EDIResolveDuplicates property is "true", earlier records with the same key
            // fields are looked up first. Any that are still unacknowledged or disabled are marked
            // duplicate, both in the tracking table (without an FA timestamp) and in their FA
            // status attribute, before the new record is considered.
            if (updateExistingFAs()) {
                // check for existing entries of the same document
                DocQueryResults[] matches = 
                    fadb.queryDocIds (senderId, receiverId, envelopeId, groupId, transSetId,
                            groupType, groupVersion, false);
                // mark any not acknowledged (100) or disabled (110) match as a duplicate (120)
                for (int i = 0; ((matches != null) && (i < matches.length)); i++) 
                {
                    int oldStatus = matches [i].getFaStatus ();
                    if ((oldStatus == FADBConst.FA_STATUS_NONE) ||
                            (oldStatus == FADBConst.FA_STATUS_DISABLE))
                    {
                        updateTrackingStatus (bizdoc, matches [i].getDocId (),
                                null, FADBConst.FA_STATUS_DUPLICATE, false);
                        setFAStatusAttribute (null, matches [i].getDocId (),
                                FA_STATUS_DUPLICATE);
                    }
                }
            }

            // At most one record per internal ID. A repeated call for the same document only logs
            // that it is already tracked, so the first record's status and key fields remain. The
            // record time is the bizdoc's timestamp, or the current time when there is no bizdoc.
            if (!fadb.docIDexists (internalId)) 
            {
                fadb.insertDoc (internalId, docTypeID, senderId, receiverId, envelopeId, groupId,
                        transSetId, groupType, groupVersion, faStatus, ((bizdoc == null) ?
                                new Date (System.currentTimeMillis ()) :
                                (bizdoc.getTimestamp ())));
                addMessage (bizdoc, formatMessage ("EDIFTN.000010.000820", null), null);
            } else {
                // document is already tracked
                addMessage (bizdoc, formatMessage ("EDIFTN.000010.000821", null), null);
            }

            // When tpaUsedMap holds a message for this document, it is logged as a "Processing"
            // entry related to the document. The map entry is left in place.
            if (tpaUsedMap.containsKey (internalId))
            {
                String msg = (String) tpaUsedMap.get (internalId);
                ActivityLogEntry logEntry =
                    new ActivityLogEntry (2,
                            "Processing", msg, msg);
                logEntry.setRelatedDocId (internalId);
                SystemLog2.dbLog (logEntry);
            }
        } catch (SQLException e) {
            // A database failure is reported on the bizdoc, or on the log when there is none, and
            // is not rethrown, so the caller carries on with the next record.
            addError (bizdoc, formatMessage ("EDIFTN.000010.000818", null), e.getMessage ());
        }
    }

    public static IData getDefaultTPAData() throws Exception 
    {
		// The default agreement is the UNKNOWN/UNKNOWN TPA. Through the older overload it is
		// returned even when disabled, and null is returned when no such agreement exists.
		return getTPAData (UNKNOWN, UNKNOWN);
    }

    /**
	 * Tries to find a TPA that matches sender/receiver. Null ids are treated
	 * as <b>UNKNOWN</b>. It looks for a Sender-Receiver TPA, then
	 * Sender-UNKNOWN, then UNKNOWN-Receiver, then UNKNOWN-UNKNOWN. Disabled
	 * TPAs are skipped unless both ids are UNKNOWN.
     * 
     * @deprecated - use the {@link #getTPAData (String, String, Map) version} which accepts an 
     *     optional map for string attributes used to display documents the admin 
     *     console log and error panes.
     */
    @Deprecated
    public static IData getTPAData (String senderID, String receiverID) 
    throws Exception
    {
		if (senderID == null)
		{
		    senderID = UNKNOWN;
		}
		if (receiverID == null)
		{
		    receiverID = UNKNOWN;
		}
		
		// useDisabled is true only when both IDs are UNKNOWN. In that case all four lookups ask
		// for the same pair, and a disabled default agreement is still accepted. Otherwise a TPA
		// whose status is exactly "disabled" (case-sensitive) is passed over for the next
		// fallback.
		boolean useDisabled = UNKNOWN.equals (senderID) && 
				UNKNOWN.equals (receiverID);
    
       TPA tpa = TPAStore.current ().getTPA (senderID, receiverID, TPA_AGREEMENT_ID);
       if (tpa == null || (!useDisabled && "disabled".equals (tpa.getStatus ())))
		{
		    tpa = TPAStore.current ().getTPA (senderID, UNKNOWN, TPA_AGREEMENT_ID);
		    if ((tpa == null) || (!useDisabled && "disabled".equals (tpa.getStatus ())))
			{
		        tpa = TPAStore.current ().getTPA (UNKNOWN, receiverID, TPA_AGREEMENT_ID);
		        if ((tpa == null) || (!useDisabled && "disabled".equals (tpa.getStatus ())))
		        {
		            tpa = TPAStore.current ().getTPA (UNKNOWN, UNKNOWN, TPA_AGREEMENT_ID);
		            if ((tpa == null) || (!useDisabled && "disabled".equals (tpa.getStatus ())))
		            {
		                return null;
		            }
		        }
			}
		}

	    return tpa.getTPAData ();
    }
    
    /**
     * Searches the TPA store for TPA data relevant to this trading
     * relationship, in this order: Sender-Receiver, Sender-UNKNOWN,
     * UNKNOWN-Receiver, UNKNOWN-UNKNOWN. Null ids are treated as UNKNOWN;
     * disabled TPAs are skipped unless both ids are UNKNOWN.
     *
     * @param senderID - Sender id to find TPA agreement data for
     * @param receiverID - Receiver id to find TPA agreement data for
     * @param attrMap - map that receives the sender and receiver display
     *     names and the TPA id of the TPA found
     *
     * @return IData of the first TPA found, or null.
     */
    public static IData getTPAData (String senderID, String receiverID, Map<String, String> attrMap) 
    throws Exception
    {
		if (senderID == null)
		{
		    senderID = UNKNOWN;
		}
		if (receiverID == null)
		{
		    receiverID = UNKNOWN;
		}
		
		// Same fallback and disabled-status rules as the older overload. The difference is that
		// the chosen agreement's display names and ID are reported back through attrMap.
		boolean useDisabled = UNKNOWN.equals (senderID) && 
				UNKNOWN.equals (receiverID);
    
       TPA tpa = TPAStore.current ().getTPA (senderID, receiverID, TPA_AGREEMENT_ID);
       if (tpa == null || (!useDisabled && "disabled".equals (tpa.getStatus ())))
		{
		    tpa = TPAStore.current ().getTPA (senderID, UNKNOWN, TPA_AGREEMENT_ID);
		    if ((tpa == null) || (!useDisabled && "disabled".equals (tpa.getStatus ())))
			{
		        tpa = TPAStore.current ().getTPA (UNKNOWN, receiverID, TPA_AGREEMENT_ID);
		        if ((tpa == null) || (!useDisabled && "disabled".equals (tpa.getStatus ())))
		        {
		            tpa = TPAStore.current ().getTPA (UNKNOWN, UNKNOWN, TPA_AGREEMENT_ID);
		            if ((tpa == null) || (!useDisabled && "disabled".equals (tpa.getStatus ())))
		            {
		                return null;
		            }
		        }
			}
		}
        
        // set the sender and receiver display names used for logging.
        tpa.setSenderDisplayNameFromID (tpa.getSenderID ());
        // The display names are filled in from the agreement's own IDs before they are read back.
        // A wildcard match therefore reports the names of the matched agreement, not of the IDs
        // that were requested.
        tpa.setReceiverDisplayNameFromID (tpa.getReceiverID ());
        
        // A null attrMap is replaced by a map local to this call, so a caller sees the Sender,
        // Receiver and TPAId entries only when it passes its own map.
        if (attrMap == null)
        {
            attrMap =  new HashMap<String,String> ();
        }
        
        attrMap.put ("Sender", tpa.getSenderDisplayName ());
        attrMap.put ("Receiver", tpa.getReceiverDisplayName ());
        attrMap.put ("TPAId", tpa.getAgreementID ());

	    return tpa.getTPAData ();
    }

    public static void trackEDI (IData [] env) 
    throws Exception 
    {
        // With no bizdoc, every tracking record created below gets a dummy "EDI_" internal ID, and
        // no relationships are added because addFARelationship needs the FA envelope.
        trackEDI (env, null, null);
    }

    public static void trackEDI (IData [] env, BizDocEnvelope bde, BizDocEnvelope originalDocEnv)
    throws Exception
    {
		// Each element of env is one parsed interchange and is processed on its own. Its keys
		// supply the EDI qualifiers and IDs, the TN IDs, the envelope ID, the standard, the
		// version and the test indicator.
		if (env == null) 
		{
	        return;
		}
	
		for (int i = 0; i < env.length; i++) 
		{
		    String sid,sq,rid,rq;
		    sid= ValuesEmulator.getString (env[i], "SenderIdentifier");
		    sq= ValuesEmulator.getString (env[i], "SenderQualifier");
		    rid= ValuesEmulator.getString (env[i], "ReceiverIdentifier");
		    rq= ValuesEmulator.getString (env[i], "ReceiverQualifier");
		    
		    // get the sender id and receiver id from the trading network
		    //
		    String sdr=ValuesEmulator.getString (env[i], "SenderID"); 
		    String rvr=ValuesEmulator.getString (env[i], "ReceiverID");
		    
		    // get envelopid, standard and version from edi
		    String envID = ValuesEmulator.getString (env[i], "EnvelopeID");
	        String standard = ValuesEmulator.getString (env[i], "standard");
			String version = ValuesEmulator.getString (env[i], "version");
			String testIndicator = ValuesEmulator.getString (env[i], "testIndicator");
			String groupType=ValuesEmulator.getString (env[i], "GroupType");
			// Only the first character of the test indicator matters, and a null indicator counts
			// as 'T'. Examples: "P" or "0" gives production; "T" or "1" through "4" gives test;
			// anything else, such as "I", gives the other mode. An empty string makes charAt
			// throw.
			char ti = (testIndicator != null) ? testIndicator.charAt (0) : 'T';
			int prodMode;
		
			if ((ti == 'T') || (ti == '1') || (ti == '2') || (ti == '3') || (ti == '4')) 
			{
			    // test envelope
			    prodMode = DBConst.PROD_MODE_TEST;
			} 
			else if ((ti == 'P') || (ti == '0')) 
			{
			    // production envelope
			    prodMode = DBConst.PROD_MODE_PRODUCTION;
			} 
			else 
			{
			    // information envelope
			    prodMode = DBConst.PROD_MODE_OTHER;
			}
		
			// test if the edi is in gs routing enviromment
			//
			IData envInfo = null;
		
			// Routing envelope info is looked up first with direction 'R' (receiver-first ID
			// pair), then with 'S'. A non-null result switches to the routing branch below, where
			// the group qualifiers come from that info instead of from the TPA.
			if ((envInfo = getEnvInfo (sq, sid, rq, rid, prodMode, 'R')) == null) 
			{
			    envInfo = getEnvInfo (sq, sid, rq, rid, prodMode, 'S');
			}
		
			String rMode = "GSONLY";
			String squal=null;
			String rqual=null;
			String faRec="true";
			String GSsid=null;
			String GSrid=null;
			String sdrPrefix="";
			String rvrPrefix="";
			IData defTPA=null;
			IData userTPA=null;
	
			try{
				// A failure to read the default TPA is swallowed. defTPA then stays null and the
				// default split option becomes "Transaction".
				defTPA=getDefaultTPAData ();
			}catch (Exception e){};
			//need to get the default split option here
			String splitOption=null;
			String defaultSplOption=null;
	
			if(defTPA!=null){
				defaultSplOption=  ValuesEmulator.getString (defTPA, "splitOption");
	        }
			if(defaultSplOption==null)
				defaultSplOption="Transaction";
			// if not in gs routing enviromment, get tpa id therefore then check the tpa
		
			if (envInfo == null) 
			{
				//setup default TPA data if nesscessary
				//Note for time being letting 000000..00 pass through
				if(sdr==null) sdr=UNKNOWN;
				if(rvr==null)  rvr=UNKNOWN;
				
				// The partner TPA is read only when both TN IDs are known. Otherwise faRec stays
				// "true" and sdr stays non-null, so tracking below uses sdr and rvr directly, and
				// an UNKNOWN ID there makes insertTrackingData skip with a warning.
				if ((!sdr.equals (UNKNOWN)) && (!rvr.equals (UNKNOWN)))
				{
					try
					{
					    userTPA = getTPAData (sdr, rvr);
					}catch (Exception e){};
					
					faRec = getTPAValue (defTPA, userTPA, "FAReconciliation");
				
					// test if it's in gs and isa routing using tpaId
					rMode=getTPAValue (defTPA, userTPA, "GSRouting/routingMode");
				
					// In GSONLY mode the qualifiers come from the TPA, and clearing sdr tells the
					// group loop to build IDs from each GS segment. GS&ISA mode also clears sdr
					// but forces both qualifiers to "ZZ". A null routing mode changes neither.
					if ((rMode != null) && (rMode.equalsIgnoreCase ("GSONLY"))) 
					{
			    		// if gs only routing mode, change sdr/rvr format
			    		//
			    		squal=getTPAValue (defTPA, userTPA, "GSRouting/senderQualifier");
			    		rqual=getTPAValue (defTPA, userTPA, "GSRouting/receiverQualifier");
					    sdr=null;
					} 
					else if (rMode != null && rMode.equalsIgnoreCase ("GS&ISA")) 
					{
				        // in this mode, set the sdr & rvr
				  		sdrPrefix = sq + ":" + sid + ":";
				   		squal = "ZZ";
				   		rvrPrefix = rq + ":" + rid + ":";
				    	rqual = "ZZ"; 
				    	sdr=null;           
					}
				}
			} 
			else 
			{
				// With routing info present, the reconciliation flag comes from the default TPA
				// alone, and the qualifiers come from the INBOUND entries of the envelope info.
				faRec = getTPAValue (defTPA, null, "FAReconciliation");            
				squal=(String)getIDataValuebyPath (envInfo, "INBOUND/GSSenderQual");
				rqual=(String)getIDataValuebyPath (envInfo, "INBOUND/GSReceiverQual");
				sdr=null;
				//this is to force tracking process to get the send and receiver id from gs segement 
			}
			if(userTPA==null)
			{
				// An empty user TPA stands in for a missing one, so the lookups that follow never
				// see null. A partner split option overrides the default only when it is
				// non-blank.
				userTPA=IDataFactory.create ();
			}
		
			splitOption=(String)ValuesEmulator.get (userTPA,"splitOption");
		
			if((splitOption==null)||(splitOption.trim ().length ()==0))
				splitOption=defaultSplOption;
			
			boolean FAReconciliation = "true".equals (faRec);
			// Passing an original document forces reconciliation on, whatever the TPA says; that
			// flag then picks the initial status of every new record.
			if (originalDocEnv != null)
			{
				FAReconciliation = true;
			}

			// 100 = not acknowledged, 110 = disabled
			int faStatus = (FAReconciliation ?
				FADBConst.FA_STATUS_NONE : FADBConst.FA_STATUS_DISABLE);
		
			// Reverse routing stays on unless the TPA value is exactly "false"; an absent value
			// means true.
			boolean useReverseRoute = (!("false".equals (
					getTPAValue (defTPA, userTPA, "useReverseRoute"))));
			/* this is to support EANCOM/UNEDIFACT ODETTE which does not have group */
			if (("EANCOM".equalsIgnoreCase (standard)) || 
					("UNEDIFACT".equalsIgnoreCase (standard)) || 
					("ODETTE".equalsIgnoreCase (standard))) 
			{
			    // EANCOM, UNEDIFACT and ODETTE interchanges are tracked at envelope level, but
			    // only when they carry non-CONTRL content, so a CONTRL-only interchange is not
			    // recorded as awaiting an FA. If an earlier branch cleared sdr, insertTrackingData
			    // rejects the record with a warning.
			    if (isFATrackingData (env [i])) 
			    {
			    	String internalID = ((bde == null) ? getDummyInternalID () :
			    		bde.getInternalId ());
			
			        insertTrackingData (FA_TYPE_ENVELOPE, sdr, rvr, internalID, null,
			                getTNDocTypeID (standard + " Envelope"), envID, null, null,
			                groupType, version, faStatus);
			    }
			}
			// with FA reconciliation, an Interchange split is tracked at group level
			//
			if (("Interchange".equalsIgnoreCase (splitOption)) && FAReconciliation)
			{
			    // Example: split option "Interchange" with reconciliation on becomes "Group", so
			    // the group loop below still runs and reconciles FA transactions inside the
			    // groups.
			    splitOption = "Group";
			}
		
			IData[] gs= (IData[]) ValuesEmulator.get (env [i] , "group");
	
			String gsSdr=sdr;
			String gsRvr=rvr;
			
			// track groups when group or transaction level split is defined,
			// or when the group is an FA (FA or CONTRL)
			if (gs != null)
			{
			    for (int j=0; j<gs.length; j++)
			    {
			        String gVersion = (String) ValuesEmulator.get (gs [j], "version");
			        String grpID=(String) ValuesEmulator.get (gs [j], "GroupID");
			        String grpType=(String) ValuesEmulator.get (gs [j], "GroupType");
			 
			        // A null sdr means the IDs must come from each group's own SenderID and
			        // ReceiverID. A qualifier that is null, empty or starts with '*' falls back to
			        // the envelope qualifier. That replacement is kept in squal and rqual for
			        // later groups and for the envelope-level transactions.
			        if(sdr==null) 
			        {
			      	   String gsSID =(String)ValuesEmulator.get (gs [j] , "SenderID");
			            String gsRID = (String) ValuesEmulator.get (gs [j] , "ReceiverID");
			            if ((squal == null) || (squal.length () == 0) || 
			                    (squal.charAt(0) == '*'))
			            {
			            	squal = sq;
			            }
			            if ((rqual == null) || (rqual.length () == 0) ||
			                    (rqual.charAt (0) == '*'))
			            {
			            	rqual = rq;
			            }
			            gsSdr = EDIdata.getTNID (squal, gsSID);
			            gsRvr = EDIdata.getTNID (rqual, gsRID);
			        }
			        /* FA groups are never skipped */
			        if ("Group".equalsIgnoreCase (splitOption) || 
			                 "Transaction".equalsIgnoreCase (splitOption) ||
			                 ("FA".equals (grpType)) || ("CONTRL".equals (grpType))) 
			        {
			        	// Groups are handled under a Group or Transaction split, or when the group
			        	// type is FA or CONTRL. For X12, UCS and VICS, a group record is written
			        	// for each group that is not an FA group. FA groups get no record of their
			        	// own; their 997 transactions go to trackTransactions.
			        	if ((("X12".equalsIgnoreCase (standard)) || 
			                    ("UCS".equalsIgnoreCase (standard))  ||
			                    ("VICS".equalsIgnoreCase (standard))) && 
			                   (!"FA".equals (grpType))) 
			            {
			            	String internalID = ((bde == null) ? getDummyInternalID () : 
			                    bde.getInternalId ());
	
				            insertTrackingData (FA_TYPE_GROUP, gsSdr, gsRvr, internalID, null,
				                getTNDocTypeID (standard + " Group"), envID, grpID, null,
				                grpType, gVersion, ((FAReconciliation) ? FADBConst.FA_STATUS_NONE : FADBConst.FA_STATUS_DISABLE) );
			            }
			
			            TransactionInfoSet set = (TransactionInfoSet) 
			                ValuesEmulator.get (gs [j], "transaction");
			
			            // Transactions inside the group are passed on with the group's version and
			            // the resolved group-level IDs.
			            trackTransactions (standard, gVersion, splitOption, gsSdr, gsRvr, set, bde,
			                    originalDocEnv, FAReconciliation);
			        }
			    }
			}		
				
			// Transactions that sit directly under the envelope, outside any group. Their partner
			// IDs are resolved separately, below, before the same transaction pass is applied.
			TransactionInfoSet set = (TransactionInfoSet) ValuesEmulator.get (env [i] , "transaction");
			
			// track transactions directly under the envelope
			if (set != null)
			{
				String GSID;
				String GRID;
				// With routing info, the IDs come from the reverse-route fields combined with the
				// routing qualifiers. Otherwise they come from the reverse-route fields when
				// useReverseRoute is on, else from the envelope's own sid and rid, combined with
				// the envelope qualifiers.
				if(envInfo!=null)
				{
					GSID=ValuesEmulator.getString (env [i], "ReverseRouteSID");
					GRID=ValuesEmulator.getString (env [i] , "ReverseRouteRID");
		
					gsSdr = EDIdata.getTNID (squal, GSID);
					gsRvr = EDIdata.getTNID (rqual, GRID);			
				}
				else 
				{
					//we have trading partner data
					if(useReverseRoute)
					{
						GSID=ValuesEmulator.getString (env [i], "ReverseRouteSID");
						GRID=ValuesEmulator.getString (env [i] , "ReverseRouteRID");
					} else
					{
						GSID=sid;
						GRID=rid;
					}
					gsSdr = EDIdata.getTNID (sq, GSID);
					gsRvr = EDIdata.getTNID (rq, GRID);			
				}
				trackTransactions (standard,version, splitOption, gsSdr, gsRvr, set, bde,
			                    originalDocEnv, FAReconciliation);
			}
		}
    }

    private static void trackTransactions (String standard, String version, 
			String splitOption,String sid, String rid, TransactionInfoSet set, BizDocEnvelope bde, 
			BizDocEnvelope originalDocEnv, boolean FAReconciliation)
	    throws Exception
    {
		if (set != null) 
		{
			String thisEnvelopeID, thisGroupId;
			String type,DocumentID;
			String FACN,FAGroupType;
			String FAAckStatus;
	
			// The set is read once from its start and its input stream is closed after the loop.
			// On a read failure the stream is closed and the error is rethrown as a plain
			// Exception that carries only the original's toString text.
			set.restartNextTransactionInfo ();
	
			int totalInfo = set.getInfoSize ();
			for (int l = 0; l < totalInfo; l++) 
			{
				TransactionInfo info;
				try
				{
				    info = set.getNextTransactionInfo ();
				} 
				catch (Exception e) 
				{ 
				    // close input stream now
				    set.closeInputStream ();
				    throw new Exception (e. toString ());
				}
			
				type = info.type;
			
				// Only FA transactions (997 or CONTRL, as decided by isFATransaction) lead to
				// tracking. Under a Transaction split, other transactions have their fields read
				// and nothing more.
				if (("Transaction".equalsIgnoreCase (splitOption)) || (isFATransaction (standard, type)))
				{
					DocumentID = info.DocumentID;
					FACN = info.FGControlNumber;
					thisEnvelopeID = info.EnvelopeID;
					thisGroupId = info.GroupID;
					FAAckStatus = info.FGAckStatus;
					FAGroupType = info.FGGroupType;
				
					if (isFATransaction (standard, type)) 
					{
						String internalID = (bde == null ? getDummyInternalID () :
							bde.getInternalId ());
					
						/* We are currently tracking UNEDIFACT/EANCOM/ODETTE CONTRLs. */
						if (("EANCOM".equalsIgnoreCase (standard)) ||
								("UNEDIFACT".equalsIgnoreCase (standard)) || 
								("ODETTE".equalsIgnoreCase (standard))) 
						{
							// Only EANCOM, UNEDIFACT and ODETTE CONTRLs are reconciled here; 997s
							// of other standards pass without a call. The position in the set
							// picks the rules. Index 0 calls updateTrackingData with isX12 false
							// and FACN as envelope ID. Every later index uses isX12 true, with
							// FACN as group ID and FAGroupType supplied. The same flag goes to
							// getFAAckStatus.
							if (l == 0) 
							{
								updateTrackingData (false, sid, rid, internalID, bde, FACN, null,
										DocumentID, type, version, 
					                   getFAAckStatus (FAAckStatus, false), thisGroupId, thisEnvelopeID,
					                   getTNDocTypeID (standard + " " + version + " " + type), 
					                   originalDocEnv, FAReconciliation, null);
							} 
							else 
							{
				      		   updateTrackingData (true, sid, rid, internalID, bde, 
				         			null, FACN, DocumentID, type, version, 
				         			getFAAckStatus (FAAckStatus, true), thisGroupId, thisEnvelopeID, 
				         			getTNDocTypeID (standard + " " + version + " " + type), 
				         			originalDocEnv, FAReconciliation, FAGroupType);
							}
						}
				   }
				}
		    }

			set.closeInputStream ();
		}
    }

    public static void main (String [] args)
	{
		IData item = IDataFactory.create (new Object [][] { { "a", "value" } });
		IData data = IDataFactory.create (new Object [][] { { "root", item } });
	
		String query = "/root/a";
		WmPathItem[] path = WmPathInfo.parsePath (query);
		String result = (String) IDataWmPathProcessor.getNode (data, path);

		formatMessage ("EDIFTN.000010.000026",
		   new String[] { "one", "two" });
		formatMessage ("EDIFTN.000010.000014", null);
    }

    /**
    * Tells whether a transaction type is an FA: 997 for X12, UCS and VICS,
    * CONTRL for the other standards.
    */
    public static boolean isFATransaction (String standard, String type)
    {
        // The || chain is the ternary's whole condition. Examples: ("X12","997") is true,
        // ("X12","CONTRL") is false and ("UNEDIFACT","CONTRL") is true. A null standard takes the
        // CONTRL branch.
        return (
                ("X12".equalsIgnoreCase (standard)) || 
                 ("UCS".equalsIgnoreCase (standard)) ||
                 ("VICS".equalsIgnoreCase (standard))? 
                         ("997".equals (type)) :
                        ("CONTRL".equals (type)));
    }

    /**
    * Tells whether the envelope holds a group or transaction that is not a
    * CONTRL, i.e. data that needs FA tracking.
    */
    public static boolean isFATrackingData (IData envelope)
    {
        // Returns true at the first group whose type is not CONTRL; a group with no GroupType also
        // counts. Groups are checked before direct transactions.
        IData[] groups = (IData[]) ValuesEmulator.get (envelope, "group");
		
        if (groups != null) {
            for (int j = 0; j < groups.length; j++) {
                String type = ValuesEmulator.getString (groups [j], "GroupType");
                if (!"CONTRL".equals (type)) {
                    return true;
                }
            }
        }

        TransactionInfoSet set = (TransactionInfoSet) ValuesEmulator.get (envelope, "transaction");

        if (set != null) {
            TransactionInfo info;
            boolean found = false;
            // Reads transactions only until the first non-CONTRL one, then closes the stream. A
            // read error closes the stream and gives false. An envelope with neither groups nor
            // transactions gives false.
            set.restartNextTransactionInfo ();
            int i = 0;
            while(!found && i<set.getInfoSize ()) {
                try {
                    info = set.getNextTransactionInfo ();
                } catch (Exception e) {
                    set.closeInputStream ();
                    return false;
                }
                found = !"CONTRL".equals (info.type);
                i++;
            }
            set.closeInputStream ();
            return found;
        }
        return false;
    }


    public static void updateTrackingData (boolean isX12, BizDocEnvelope bizdoc, String envelopeId,
            String groupId, String transSetId, String groupType, String version,
            int AckStatus, String thisGroupId, String thisEnvelopeID, String docTypeID,
            boolean FAReconciliation, String FAGroupType)
    {
        // Convenience overload that takes the IDs from the bizdoc, which must be non-null, and
        // passes no original document.
        String senderId = bizdoc.getSenderId();
        String receiverId = bizdoc.getReceiverId();
        String internalId = bizdoc.getInternalId();
        updateTrackingData (isX12, senderId, receiverId, internalId, bizdoc, envelopeId, groupId, 
                transSetId, groupType, version, AckStatus, thisGroupId, thisEnvelopeID,
                docTypeID, null, FAReconciliation, FAGroupType);
    }

    /**
    * For each FA document processed, looks up the tracking records of the
    * original documents (sender and receiver flipped) by group id and version
    * for X12, or by envelope id otherwise, and reconciles them with this FA.
    * A single match is marked with the FA's ack status, several matches are
    * marked as duplicates. Without a match the FA itself is recorded.
    * 
    * The boolean argument "isX12" selects the X12 or the UNEDIFACT rules.
    * 
    * addFARelationship creates a relationship between the FA document and
    * the original document.
    */
    public static void updateTrackingData (boolean isX12, String senderId, String receiverId,
            String internalId, BizDocEnvelope bizdoc, String envelopeId, String groupId,
            String transSetId, String groupType, String version, int AckStatus,
            String thisGroupId, String thisEnvelopeID, String docTypeID,
            BizDocEnvelope originalDocEnv, boolean FAReconciliation, String FAGroupType)
    {
        // make sure the data needed for tracking is present
        if ((senderId == null) || (senderId.length() == 0) || (UNKNOWN.equals(senderId)))
        {
            // Required fields depend on the rules chosen. Both partner IDs must be present and not
            // UNKNOWN. X12 rules also need a group ID, a version and an FA group type; the other
            // rules need an envelope ID. Each failure warns and returns before any database query.
            addWarning (bizdoc, formatMessage ("EDIFTN.000010.000122", null),
                    formatMessage ("EDIFTN.000010.000840", new String [] { "Sender Id"}));
            return;
        }
        if ((receiverId == null) || (receiverId.length() == 0) ||
                (UNKNOWN.equals (receiverId)))
        {
            addWarning (bizdoc, formatMessage ("EDIFTN.000010.000122", null),
                    formatMessage ("EDIFTN.000010.000840", new String [] { "Receiver Id"}));
            return;
        }
        if (isX12 && ((groupId == null) || (groupId.length () == 0)))
        {
            addWarning (bizdoc, formatMessage ("EDIFTN.000010.000122", null),
                    formatMessage ("EDIFTN.000010.000840", new String [] { "Group Id"}));
            return;
        }
        if (!isX12 && ((envelopeId == null) || (envelopeId.length () == 0)))
        {
            addWarning (bizdoc, formatMessage ("EDIFTN.000010.000122", null),
                    formatMessage ("EDIFTN.000010.000840", new String [] { "Envelope Id" }));
            return;
        }
        if (isX12 && ((version == null) || (version.length() == 0)))
        {
            addWarning (bizdoc, formatMessage ("EDIFTN.000010.000122", null),
                    formatMessage ("EDIFTN.000010.000840", new String [] { "Group Version" }));
            return;
        }
        if (isX12 && ((FAGroupType == null) || (FAGroupType.length() ==0)))
        {
            addWarning (bizdoc, formatMessage ("EDIFTN.000010.000122", null),
                    formatMessage ("EDIFTN.000010.000840", new String [] { "FA Group Type"} ));
            return;
        }
        FADBops fadb = FADBops.getInstance();
        DocQueryResults[] matches = null;
        try 
        {
            // The sender and receiver are swapped, because an FA going from B to A acknowledges
            // documents that A sent to B. Example: an FA from "B" to "A" queries originals with
            // sender "A" and receiver "B". X12 rules match on group ID, FA group type and version;
            // the other rules match on envelope ID alone.
            if (isX12) 
            {
                // flip the sender id and receiver id, to query for the original doc corner
                matches = fadb.queryDocIds (receiverId, senderId, null, groupId, null, FAGroupType,
                        version, true);
            } 
            else 
            {
                // flip the sender id and receiver id to query for the orginal doc corner
                matches = fadb.queryDocIds (receiverId, senderId, envelopeId, null, null, null,
                        null, true);
            }
        } 
        catch (SQLException e) 
        {
            addError (bizdoc, formatMessage ("EDIFTN.000010.000120", null), e.getMessage ());
            return;
        }
        // The matches are bucketed by their previous status: unacknowledged, disabled, or anything
        // else (already handled). The vectors hold indexes into matches.
        Vector matchNoneRec = new Vector ();
        Vector matchDisabledRec = new Vector ();
        Vector dupRec = new Vector ();
        for (int i = 0; matches != null && i < matches.length; i++) {
            int oldStatus = matches [i].getFaStatus ();
            if (oldStatus == FADBConst.FA_STATUS_NONE)
            {
                matchNoneRec.addElement (new Integer (i));
            }
            else if (oldStatus == FADBConst.FA_STATUS_DISABLE)
            {
                matchDisabledRec.addElement (new Integer (i));
            }
            else
            {
                dupRec.addElement (new Integer (i));
            }
        }

        int total = (matches == null ? 0 : matches.length);
        // Logs four counts: total matches, unacknowledged, disabled, and the rest.
        addMessage (bizdoc, formatMessage ("EDIFTN.000010.000130", null),
                formatMessage ("EDIFTN.000010.000132", new String [] {
                    String.valueOf (total), String.valueOf (matchNoneRec.size ()),
                    String.valueOf (matchDisabledRec.size ()), String.valueOf (dupRec.size ())
                }));
        
        // Buckets are handled in strict priority: unacknowledged, then disabled, then already
        // handled, then no match. Example: one unacknowledged match plus two already acknowledged
        // matches takes the single-match path, and the other two are left untouched.
        if (matchNoneRec.size () > 0) 
        {
            // Exactly one match is reconciled with this FA's status, linked as "FA", and given the
            // ack status text, and the FA is marked Matched. Several matches are each marked
            // duplicate and linked as "DUPLICATE", the FA is marked Duplicate, and no ack status
            // is applied.
            if (matchNoneRec.size () == 1) 
            {
                // update the number of doc that has been acked by this FA
                int index = ((Integer) matchNoneRec.elementAt (0)).intValue ();
                updateTrackingStatus (bizdoc, matches [index].getDocId (), internalId, AckStatus);
                addFARelationship (matches [index].getDocId (), bizdoc, "FA", originalDocEnv, isX12);
                setFAStatusAttribute (originalDocEnv, matches [index].getDocId (),
                        getFAAckStatusString (AckStatus));   
                setFAStatusAttribute (bizdoc, null,
                        FA_STATUS_MATCHED);
            } 
            else 
            {
                Enumeration e = matchNoneRec.elements ();
                while (e.hasMoreElements ()) 
                {
                    int index = ((Integer) e.nextElement ()).intValue ();
                    updateTrackingStatus (bizdoc, matches [index].getDocId (), internalId,
                            FADBConst.FA_STATUS_DUPLICATE);
                    addFARelationship (matches [index].getDocId (), bizdoc, "DUPLICATE",
                            originalDocEnv, isX12);
                    setFAStatusAttribute (originalDocEnv, matches [index].getDocId (), 
                            FA_STATUS_DUPLICATE);
                }
                setFAStatusAttribute (bizdoc, null,
                        FA_STATUS_DUPLICATE);
            }
        } 
        else if (matchDisabledRec.size () > 0) 
        {
            // With reconciliation off, disabled originals are left as they are, and the FA is
            // stored as its own disabled ACK record. With reconciliation on, disabled matches
            // follow the same one-versus-many rules as unacknowledged ones.
            if (!FAReconciliation) 
            {
                // Simulated FA
                insertTrackingData (FA_TYPE_ACK, senderId, receiverId, internalId, bizdoc,
                        docTypeID, thisEnvelopeID, thisGroupId, transSetId, groupType, version, 
                        FADBConst.FA_STATUS_DISABLE);
                setFAStatusAttribute (bizdoc, null, FA_STATUS_DISABLED);
            } 
            else 
            {
                // match and reconcile..
                if (matchDisabledRec.size () == 1) 
                {
                    // update the number of doc that has been acked by this FA
                    int index = ((Integer) matchDisabledRec.elementAt (0)).intValue ();
                    updateTrackingStatus (bizdoc, matches [index].getDocId (), internalId, AckStatus);
                    addFARelationship (matches [index].getDocId (), bizdoc, "FA", originalDocEnv,
                            isX12);
                    setFAStatusAttribute (originalDocEnv, matches [index].getDocId (),
                            getFAAckStatusString (AckStatus));   
                    setFAStatusAttribute (bizdoc, null,
                            FA_STATUS_MATCHED);
                } 
                else 
                {
                    Enumeration e = matchDisabledRec.elements ();
                    while (e.hasMoreElements ())
                    {
                        int index = ((Integer) e.nextElement ()).intValue ();
                        updateTrackingStatus (bizdoc, matches [index].getDocId (), internalId,
                                FADBConst.FA_STATUS_DUPLICATE);
                        addFARelationship (matches [index].getDocId (), bizdoc, "DUPLICATE",
                                originalDocEnv, isX12);
                        setFAStatusAttribute (originalDocEnv, matches [index].getDocId (), 
                                FA_STATUS_DUPLICATE);
                    }
                    setFAStatusAttribute (bizdoc, null,
                            FA_STATUS_DUPLICATE);
                }
            }
        }
        else if (dupRec.size () > 0)
        {
            // the original documents were already acknowledged: record a duplicate FA
            insertTrackingData (FA_TYPE_ACK, senderId, receiverId, internalId, bizdoc, docTypeID,
                    thisEnvelopeID, thisGroupId, transSetId, groupType, version,
                    FADBConst.FA_STATUS_DUP_FA);
            // Every original was already handled, so the FA is stored as a DUP_FA record and
            // linked to each of those originals with the DUP_FA relationship.
            setFAStatusAttribute (bizdoc, null, FA_STATUS_DUPFA);
            Enumeration e = dupRec.elements ();
            while (e.hasMoreElements ()) {
                int index = ((Integer) e.nextElement ()).intValue ();
                addFARelationship (matches [index].getDocId (), bizdoc, FA_STATUS_DUPFA,
                        originalDocEnv, isX12);
                setFAStatusAttribute (originalDocEnv, matches [index].getDocId (), FA_STATUS_DUPFA);
            }
        } 
        else 
        {
            // no original document found: record the FA as unmatched
            insertTrackingData (FA_TYPE_ACK, senderId, receiverId, internalId, bizdoc, docTypeID,
                    thisEnvelopeID, thisGroupId, transSetId, groupType, version, 
                    FADBConst.FA_STATUS_ERROR);
            // No original was found, so the FA is stored with the error status and marked
            // Unmatched.
            setFAStatusAttribute (bizdoc, null, FA_STATUS_UNMATCHED);
        }
    }

    /**
    * Sets the FA status attribute on the bizdoc, or on the stored document
    * with the given internal ID. An existing status other than
    * Not Acknowledged or Disabled is kept.
    * @param bizdoc
    * @param internalID
    * @param status
    */
    public static void setFAStatusAttribute (BizDocEnvelope bizdoc, String internalID,
            String status)
    {
        BizDocEnvelope bd = null;
        try
        {
            // The given bizdoc is used when internalID is null or equal to its ID. Otherwise the
            // document is loaded by ID through wm.tn.doc:viewAs without content or related
            // documents. A null bizdoc with a null internalID, or any dummy "EDI_" ID, returns
            // without doing anything.
            if ((bizdoc == null) ||
                 (internalID != null && (!bizdoc.getInternalId ().equals (internalID))))
            { 
                // dummy ids have no stored document
                if ((internalID == null) || (internalID.startsWith ("EDI_")))
                    return;
                
                // Get the document from store
                IData pipe = IDataFactory.create (new Object [][] {
                            { "internalId", internalID },
                            { "getContent", "false" },
                            { "getRelated", "false" }
                        });
                
                Service.doInvoke ("wm.tn.doc", "viewAs", pipe);
                bd = (BizDocEnvelope) ValuesEmulator.get (pipe, "bizdoc");
                if (bd == null)
                {
                    // bd is null at this point, so the warning goes to the database log rather
                    // than to a document.
                    addWarning (bd, formatMessage ("EDIFTN.000010.000841", null),
                            formatMessage ("EDIFTN.000010.000842", new String [] { internalID }));
                    return;
                }
            }
            else
            {
                bd = bizdoc;
            }
            // Example: an old value of "Accepted" with a new value of "Duplicate" logs a warning
            // and keeps "Accepted". An old value of "Not Acknowledged" or "Disabled", or no value,
            // is overwritten.
            String oldValue = bd.getStringValue (ATTR_FA_STATUS);
            if ((oldValue != null) && 
                    (!(FA_STATUS_NOTACKED.equals (oldValue) || 
                            FA_STATUS_DISABLED.equals (oldValue))))
            {
            	addWarning (bd, formatMessage ("EDIFTN.000010.000841", null),
                        formatMessage ("EDIFTN.000010.000843", new String [] { status }));
                return;
            }
            bd.setStringValue (ATTR_FA_STATUS, status);
            // The document is saved through updateAttributes only when it is already persisted.
            // Otherwise the value is only set on the in-memory envelope, and the caller's later
            // save carries it.
            if (bd.isPersisted ()) {
                IData pipe = IDataFactory.create (new Object [][] {
                            { "bizdoc", bd }
                        });
                Service.doInvoke ("wm.tn.doc", "updateAttributes", pipe);
            }
        } catch (Exception e) {
            // Any failure, including a failed service call, is logged on the document (or on the
            // log when bd is still null) and is not thrown to the caller.
            addError (bd, formatMessage ("EDIFTN.000010.000841", null), e.getMessage ());
        }
    }


    public static IData getEnvInfo (String sq, String sid, String rq, String rid, int mode, char direction) 
    {
        IdPair idp=null;
        // 'S' builds the ID pair sender-first, and any other character swaps the two sides. Null
        // is returned when no envelope ID is stored for the pair or when any lookup throws.
        if(direction=='S')
        {
            idp = new IdPair (sid, sq, rid, rq);
        }
        else
        {
        	idp = new IdPair (rid, rq, sid, sq);
        }
    
        EnvDBOps envdb = EnvDBOps.getInstance ();
		
        IData envInfo = null;
		
        try 
        {
            String envelopeID = envdb.getEnvelopeId (idp);

            if ((envelopeID != null) && (envelopeID.length () > 0))
            {
                envInfo = envdb.getEnvelopeInfo (envelopeID, mode);
            }
        } 
        catch (Exception e) 
        {
        }

        return envInfo;
    }

    /**
    * Reconciles the tracking record of the original document with this
    * document and the given FA status, setting the FA timestamp.
    */
    private static void updateTrackingStatus (BizDocEnvelope bizdoc, String originalDocID, 
    		String thisDocID, int faStatus)
    {
        // This overload stamps the FA time with the current time.
        updateTrackingStatus (bizdoc, originalDocID, thisDocID, faStatus, true);
    }

    /**
    * Reconciles the tracking record of the original document with this
    * document and the given FA status; the FA timestamp is set only when
    * setFATimeStamp is true.
    */
    private static void updateTrackingStatus (BizDocEnvelope bizdoc, String originalDocID, 
    		String thisDocID, int faStatus, boolean setFATimeStamp)
    {
        FADBops fadb = FADBops.getInstance();
        try 
        {
        	// A null date is passed when no FA time should be recorded. insertTrackingData uses
        	// that when it marks earlier records as duplicates.
        	java.util.Date d = setFATimeStamp ? new java.util.Date () : null;
            fadb.reconcile (originalDocID, d, faStatus, thisDocID);

            addMessage (bizdoc,
                    formatMessage ("EDIFTN.000010.000134", new String [] { originalDocID, FADBConst.getStatusName (faStatus)}),
                    null);
        } 
        catch (SQLException e) 
        {
            // The error message arguments are the original ID, this document's ID and the numeric
            // status.
            String msg[] = new String [3];
            msg [0] = originalDocID;
            msg [1] = thisDocID;
            msg [2] = String.valueOf (faStatus);
            addError (bizdoc, formatMessage ("EDIFTN.000010.000116", msg), e.getMessage ());
        }
    }

    /**
    * getFAReconciliationFromTPA
    * @param bizdoc
    * @return whether FAReconciliation is "true" in the TPA, false on error
    * Get the FAReconciliation attribute value from the TPA.
    */
    private static boolean getFAReconciliationFromTPA (BizDocEnvelope bizdoc, 
    		String senderId, String receiverId)
    {
        // True only when the setting equals "true" in any case; trackEDI compares case-sensitively
        // instead. Any TPA lookup failure logs an error and yields false.
        boolean status = false;
        IData defaultTPAData = null;
        IData userTPAData = null;
        try
        {
            defaultTPAData = EDIDocTypeCommon.getDefaultTPAData ();
            userTPAData = getTPAData (senderId, receiverId);
            
            String FAReconciliation = getTPAValue (defaultTPAData, userTPAData, "FAReconciliation");
            status = "true".equalsIgnoreCase (FAReconciliation);
        }
        catch (Exception e)
        {
            String msg = formatMessage ("EDIFTN.000010.000126", null) ;
            addError (bizdoc, msg, e.getMessage ());
        }
        return status;
    }

    // Create a FA relationship.
    private static void addFARelationship (String originalDocId, BizDocEnvelope thisDocEnv,
            String relationship, BizDocEnvelope originalDocEnv, boolean isX12)
    {
        // Dummy "EDI_" originals and a missing FA envelope produce no relationship at all.
        if (originalDocId.startsWith ("EDI_")) {
            // an FA tied to a non-existent document: nothing to relate
            return;
        }
        if (thisDocEnv == null) {
            return;
        }
        String rel = relationship;
        // Example with the new labels on: "FA" becomes "Group - FA" under X12 rules and "Envelope
        // - FA" otherwise. Any name other than "FA" or "DUPLICATE" gets a DUP_FA label.
        if (useNewRelationshipLabel())
        {
            if ("FA".equals (relationship))
            {
                rel = ((isX12) ? RELATIONSHIP_LABEL_GROUP_FA : RELATIONSHIP_LABEL_ENVELOPE_FA);
            }
            else if ("DUPLICATE".equals (relationship))
            {
                rel = ((isX12) ? RELATIONSHIP_LABEL_GROUP_DUPLICATEDOC : 
                	RELATIONSHIP_LABEL_ENVELOPE_DUPLICATEDOC);
            }
            else // "DUP_FA"
            {
                rel = ((isX12) ? RELATIONSHIP_LABEL_GROUP_DUPFA : RELATIONSHIP_LABEL_ENVELOPE_DUPFA);
            }
        }
        // When originalDocEnv is the original itself and the rules are not X12, the link is added
        // on that envelope, pointing from the original to the FA, and the late-FA check is
        // skipped. In every other case the link is added on the FA envelope, pointing from the FA
        // to the original, and the late-FA check follows.
        if (isX12 || originalDocEnv == null || 
                (!(originalDocEnv.getInternalId ().equals (originalDocId))))
        {
            thisDocEnv.addRelationship (thisDocEnv.getInternalId(), originalDocId,rel);
            // mark a late FA on the original document
            IData originalTPAData = null;
            String lateFATime = "-1";
            int lateFATimeinMinute = -1;
            String lateFAValue = "N";
            try {
                // The FA's receiver and sender are swapped so that the lookup finds the agreement
                // for the original document's direction, which holds the LateFA settings. A lookup
                // failure leaves originalTPAData null, which later skips the marking.
                originalTPAData = getTPAData (thisDocEnv.getReceiverId(),thisDocEnv.getSenderId());
            }catch(Exception e){};
            
            // late FA marking applies only to FA relationships
            if("FA".equals(relationship)) {              
           
                // ok, we have a FA relationship
                IData viewPipe =  IDataFactory.create (new Object [][]
                                { 
                                { "internalId" , originalDocId },
                                { "getContent" , "false" },
                                { "getRelated"  , "true" }
                });
               
                // Late-FA marking runs only for an "FA" relationship; DUPLICATE and DUP_FA stop
                // once the link is added. The original is loaded with its related documents. A
                // load failure is logged but processing goes on, and if no document comes back the
                // method returns.
                try 
                {
                    Service.doInvoke ("wm.tn.doc", "viewAs", viewPipe);
                }
                catch(Exception e)
                {
                    addError (thisDocEnv, formatMessage ("EDIFTN.000050.00001", null), e.getLocalizedMessage ());
                }
                BizDocEnvelope biz = (BizDocEnvelope) ValuesEmulator.get (viewPipe, "bizdoc");                
                if (biz == null) {
                    // the original can't be read: no late FA to mark
                    return;
                }
                //get the fa timestamp
                Timestamp faTimestamp = thisDocEnv.getTimestamp();
               
                String internalIdToCheckDelivery = null;
                // Under X12 rules the original is a group, so the delivery time is taken from its
                // envelope. The envelope is found through a relationship labelled with the group
                // ID or "Envelope - Group", taking whichever end is not the group. Under the other
                // rules the original is the envelope itself.
                if(isX12) {
                	String groupId= biz.getGroupId();
                    IData[] relatedDocs = ((IData[]) ValuesEmulator.get (viewPipe , "relatedDocs"));         
                    
                    for (int i=0; i<relatedDocs.length; i++)
                    {
                    	String relation = ValuesEmulator.getString (relatedDocs [i] , "relationship");
                    	String to =  ValuesEmulator.getString (relatedDocs [i] , "to");
                    	String from =  ValuesEmulator.getString (relatedDocs [i] , "from");
                        
                        if ((relation != null) &&
                                ((relation.equals (groupId) || (relation.equals (RELATIONSHIP_LABEL_ENVELOPE_GROUP)))))
                        {
                            if (originalDocId.equals (to))
                            {
                            	internalIdToCheckDelivery = from;
                            }
                            else
                            {
                            	internalIdToCheckDelivery = to;                                
                            }
                            break;
                        }
                    } 
                }
                else {
                	internalIdToCheckDelivery = originalDocId;
                }
                Timestamp originalDocTimestamp=null;
                if(internalIdToCheckDelivery != null) {
                	// take the delivery time from the delivery jobs of the document
        			Connection conn= null;
        			PreparedStatement stmt= null;
        			ResultSet set = null;
        			String jobid;
        			
        			try
        			{
        				conn = Datastore.getConnection ();
        				stmt = SQLStatements.prepareStatement (conn, "delivery.jobid.select.docid");
        				stmt.setString (1, internalIdToCheckDelivery);
        				set= stmt.executeQuery ();

        				// Each delivery job row overwrites the timestamp, so the update time of
        				// the last job returned wins. SQL errors are ignored and leave the
        				// timestamp null.
        				while (set.next ())
        				{
        					jobid=set.getString (1);
        					GuaranteedJob job = DeliveryStore.getAnyJob (jobid, false);
        					originalDocTimestamp = new Timestamp (job.getTimeUpdated ());
        				}
        			} 
        			catch (SQLException e) 
        			{ 				
        			}
        			finally
        			{
        			    SQLWrappers.close (set);
        			    SQLStatements.releaseStatement (stmt);
        			    Datastore.releaseConnection (conn);
        			}
			           
                }
                // lets check for tn delivery 
                if(originalDocTimestamp == null) {
                	// Second attempt, used when no job time was found: follow the "EDI Batch"
                	// relationship from that document to the batch document and use the batch's
                	// delivery jobs instead. Without such a relationship the same ID is queried
                	// again.
                	IData deliveryPipe =  IDataFactory.create (new Object [][]
                                                            { 
                                                            { "internalId" , internalIdToCheckDelivery },
                                                            { "getContent" , "false" },
                                                            { "getRelated"  , "true" }
                                                            });
                    try 
                    {
                        Service.doInvoke ("wm.tn.doc", "viewAs", deliveryPipe);
                    }
                    catch(Exception e)
                     {
        				addError (thisDocEnv, formatMessage ("EDIFTN.000050.00001", null), e.getLocalizedMessage ());        				        				        				                                    
                    }
                    IData[] relatedDocs = ((IData[]) ValuesEmulator.get (deliveryPipe , "relatedDocs"));
                    for (int i=0; relatedDocs != null && i<relatedDocs.length; i++)
                    {
                        String relation = ValuesEmulator.getString (relatedDocs [i] , "relationship");
                        String to =  ValuesEmulator.getString (relatedDocs [i] , "to");
                        String from =  ValuesEmulator.getString (relatedDocs [i] , "from");
                        if ("EDI Batch".equals(relation))
                        {
                            if (originalDocId.equals (to))
                            {
                            	internalIdToCheckDelivery = from;
                            }
                            else
                            {
                            	internalIdToCheckDelivery = to;                            
                            }
                            break;
                        }
                    }
                    if(internalIdToCheckDelivery != null) {
                    	// take the delivery time from the delivery jobs of the batch document
            			Connection conn= null;
            			PreparedStatement stmt= null;
            			ResultSet set = null;
            			String jobid;
            			
            			try
            			{
            				conn = Datastore.getConnection ();
            				stmt = SQLStatements.prepareStatement (conn, "delivery.jobid.select.docid");
            				stmt.setString (1, internalIdToCheckDelivery);
            				set= stmt.executeQuery ();

            				while (set.next ())
            				{
            					jobid=set.getString (1);
            					GuaranteedJob job = DeliveryStore.getAnyJob (jobid, false);
            					originalDocTimestamp = new Timestamp (job.getTimeUpdated ());
            				}
            			} 
            			catch (SQLException e) 
            			{ 				
            			}
            			finally
            			{
            			    SQLWrappers.close (set);
            			    SQLStatements.releaseStatement (stmt);
            			    Datastore.releaseConnection (conn);
            			}
    			           
                    }
                }
                
                // nothing found so extract the orignal doc timestamp
                
                if(originalDocTimestamp == null)                
                	originalDocTimestamp = biz.getTimestamp();

                // By now the original's time is either a delivery job's update time or, failing
                // that, the original's own timestamp. Its group type attribute selects the X12
                // per-group late-FA time.
                String originalGroupType= biz.getStringValue (ATTR_GROUPTYPE);
                
                if(originalTPAData != null) 
                {
                	// The default threshold is LateFA/lateFATime. Under X12 rules, an entry in
                	// lateFAForX12Group whose groupType equals the original's group type overrides
                	// it, and the last matching entry wins.
                	IData lateFATPASettings = (IData)ValuesEmulator.get (originalTPAData,"LateFA");
                	IData[]  lateFAGroupSettings =null;                	
                	if(lateFATPASettings != null) {
                		// first lets check for the default setting
                        lateFATime = ValuesEmulator.getString (lateFATPASettings,"lateFATime");                                                
                        lateFAGroupSettings=(IData[])ValuesEmulator.get (lateFATPASettings,"lateFAForX12Group");          
                	}               	                	
                	if(lateFAGroupSettings != null && isX12) {
                		for(IData lateFAGroupSetting : lateFAGroupSettings) {
                			String groupTypeTemp = ValuesEmulator.getString (lateFAGroupSetting,"groupType");
                			if(groupTypeTemp!=null && groupTypeTemp.equals(originalGroupType)) {                			
                				lateFATime = ValuesEmulator.getString (lateFAGroupSetting,"lateFATime");
                			}
                		}
                	} 
                	// time settings are available
                                                                       
                    try {
                    	// A missing or non-numeric time leaves -1, and any value of 0 or less
                    	// disables the marking. Example: "30" gives 30 × 1000 × 60 = 1,800,000 ms;
                    	// an FA arriving 45 minutes after the original sets "Y", one arriving
                    	// after 20 minutes sets "N".
                    	lateFATimeinMinute = Integer.parseInt(lateFATime);
                    }catch(Exception e){}
                    if(lateFATimeinMinute >0) {                                                                                                                                                            
                        // lets check for threshold condition
                        long diffInTime = faTimestamp.getTime() - originalDocTimestamp.getTime();
                        if(diffInTime > (lateFATimeinMinute * 1000 * 60)) {
                        	biz.setStringValue (ATTR_LATE_FA,"Y");
                        	lateFAValue = "Y";
                        } else {
                            biz.setStringValue (ATTR_LATE_FA,"N");
                        }
                        // update/persist the bizdoc                   
                        try
                        {
                            // viewPipe still holds the envelope returned by viewAs and changed
                            // above, so updateAttributes saves the new Late FA value on the
                            // original.
                            Service.doInvoke ("wm.tn.doc", "updateAttributes", viewPipe);
                        }
                        catch(Exception e)
                        {
                            addError (thisDocEnv, formatMessage ("EDIFTN.000050.00001", null), e.getLocalizedMessage ());
                        }
                    }
                    // Under X12 rules the result is copied to each transaction linked to the group
                    // by its document ID or by "Group - Transaction". This runs whenever the TPA
                    // was found, even with marking disabled, in which case lateFAValue stays "N".
                    // Per-transaction failures are logged and the loop continues.
                    if(isX12) {
                    	String documentId = biz.getDocumentId();
                    	IData[] relatedDocs = ((IData[]) ValuesEmulator.get (viewPipe , "relatedDocs"));                            
                    	for (int i=0; i<relatedDocs.length; i++) {                            
                            String relation = ValuesEmulator.getString (relatedDocs [i] , "relationship");
                            String to =  ValuesEmulator.getString (relatedDocs [i] , "to");
                            String from =  ValuesEmulator.getString (relatedDocs [i] , "from");                            

                            if ((relation != null) &&
                                    (relation.equals (documentId) || (relation.equals (RELATIONSHIP_LABEL_GROUP_TRANSACTION))))
                            { 
                            	//lets get the internal id
                            	String transactionInternalId = null;
                                if (originalDocId.equals (to))
                                {
                                	transactionInternalId = from;
                                }
                                else
                                { 
                                	transactionInternalId = to;
                                }                                
                                IData transactionPipe =  IDataFactory.create (new Object [][]
                                         { 
                                         { "internalId" , transactionInternalId },
                                         { "getContent" , "false" },
                                         { "getRelated"  , "false" }
                                         });
                                    try 
                                    {
                                        Service.doInvoke ("wm.tn.doc", "viewAs", transactionPipe);
                                        BizDocEnvelope biz1 = (BizDocEnvelope) ValuesEmulator.get (transactionPipe, "bizdoc");
                                        biz1.setStringValue (ATTR_LATE_FA, lateFAValue);
                                        Service.doInvoke ("wm.tn.doc", "updateAttributes", transactionPipe);
                                    }
                                    catch(Exception e)
                                    {
                                        addError (thisDocEnv, formatMessage ("EDIFTN.000050.00001", null), e.getLocalizedMessage ());
                                    }
                            }
                    	} // end of for
                    } //end of isX12
                }      
            } // end of FA check if condition                                                                                           
        }
        else
        {
            // The link is added from the original to this FA, on the original's envelope.
            originalDocEnv.addRelationship (originalDocEnv.getInternalId (), thisDocEnv.getInternalId (), rel);
        }
    }


    // return a fixed default docTypeID if not found
    private static String getTNDocTypeID (String docTypeName)
    {
        // Looks the type up by name, for example "X12 Group" or "UNEDIFACT 4 CONTRL". An unknown
        // name yields a fixed fallback ID instead of null, so tracking records always carry some
        // type ID.
        BizDocType docType = BizDocTypeStore.getByName (docTypeName, true, true);
        if (docType != null)
        {
            return docType.getId ();    
        }
        return "000000000000000000111111";
    }

	// Make dummy docid: the first four bytes are "EDI_"
    private static String getDummyInternalID()
    {
        // The prefix replaces the counter's first four characters, so the result has the same
        // length as a counter value. The "EDI_" prefix is what setFAStatusAttribute and
        // addFARelationship test to skip store lookups.
        return "EDI_" + Counter.next ().substring (4);
    }
    
    // global outbond FA status to tracking db status
    public static int getFAAckStatus (String status, boolean isX12)
    {
        // Unrecognised or null codes give FA error. Under X12 rules, A means accept, E accept with
        // errors and P partial, while M, R, W and X all mean reject. Under the other rules, 4
        // means reject, 7 accept and 8 interchange received.
        int retval = FADBConst.FA_STATUS_FAERROR;
        if(isX12)
        {
            if ("A".equals (status))
                retval = FADBConst.FA_STATUS_ACCEPT;
            else if ("E".equals (status))
                retval = FADBConst.FA_STATUS_ACCEPT_ERROR;
            else if ("M".equals (status))
                retval = FADBConst.FA_STATUS_REJECT;
            else if ("P".equals (status))
                retval = FADBConst.FA_STATUS_ACCEPT_PARTIAL;
            else if ("R".equals (status))
                retval = FADBConst.FA_STATUS_REJECT;
            else if ("W".equals (status))
                retval = FADBConst.FA_STATUS_REJECT;
            else if ("X".equals (status))
                retval = FADBConst.FA_STATUS_REJECT;
        }
        else
        {
            if ("4".equals (status))
                retval = FADBConst.FA_STATUS_REJECT;
            else if ("7".equals (status))
                retval = FADBConst.FA_STATUS_ACCEPT;
            else if ("8".equals (status))
                retval = FADBConst.FA_STATUS_INTERCHANGE_RECEIVED;
        }
        return retval;
    }

    public static String getFAAckStatusString (int status)
    {
        // Reverse mapping to the display strings. Tracking codes not listed here, such as not
        // acknowledged, disabled or duplicate, all come back as "FA Error".
        switch (status) {
        case FADBConst.FA_STATUS_ACCEPT:
            return FA_STATUS_ACCEPTED;
        case FADBConst.FA_STATUS_ACCEPT_ERROR:
            return FA_STATUS_ACCEPTEDWITHERRORS;
        case FADBConst.FA_STATUS_ACCEPT_PARTIAL:
            return FA_STATUS_PARTIALLY_ACCEPTED;
        case FADBConst.FA_STATUS_REJECT:
            return FA_STATUS_REJECTED;
        case FADBConst.FA_STATUS_INTERCHANGE_RECEIVED:
            return FA_STATUS_INTERCHANGERECEIVED;
        default:
            return FA_STATUS_FAERROR;
        }
    }

    public static String getFAStatusString (String status)
    {
        // Maps letter codes to readable phrases. Unknown or null codes give "Rejected", the same
        // as "R".
        if ("A".equals (status))
            return "Accepted";
        else if ("P".equals (status))
            return "Partially Accepted";
        else if ("R".equals (status))
            return "Rejected";
        else if ("E".equals (status))
            return "Accepted, But Errors Were Noted";
        else if ("N".equals (status))
            return "Not Allowed";
        else if ("FA".equals (status))
            return "Acked";
        else return "Rejected"; 
    }

    public static String getContentTypeParameter (String ct, String pName)
    {
        // Null input or a header that cannot be parsed gives null. Example: ("application/edi-x12;
        // charset=ISO-8859-1", "charset") returns "ISO-8859-1".
        if (ct == null || pName == null)
        {
            return null;
        }
        try
        {
            ContentType cType = new ContentType (ct);
            return cType.getParameter (pName);
        }
        catch (ParseException pe)
        {
            return null;    
        }
    }

    public static String getContentType (BizDocEnvelope bizdoc)
    {
        BizDocContentPart part = bizdoc.getContentPart ("EDIdata");
        if (part != null) 
        {
            return part.getMimeType ();
        }
        return null;
    }

    public static IData createPipeline (BizDocEnvelope bizdoc)
    throws BizDocTypeException
    {
        String enc;
       
        BizDocContentPart part = bizdoc.getContentPart ("EDIdata");
        // The charset parameter of the EDIdata part wins; without it, the global encoding from
        // loadEncoding is used.
        enc = ((part != null) ? getContentTypeParameter (part.getMimeType (), "charset") : null);
        
        if (enc == null)
        {
            enc = EDIDocTypeCommon.getEncoding ();
        }
        
        IData pipeline = IDataFactory.create (1);
        String stType = ((part != null) ? part.getStorageType () : null);
    
        // A blank or "database" storage type means the content is held as bytes and is decoded
        // into a String. Any other type is read from a reservation as a stream. Missing bytes or a
        // missing reservation return null instead of a pipeline, and an unsupported charset
        // becomes a BizDocTypeException.
        if ((stType == null) || (stType.length () == 0) || (stType.equalsIgnoreCase ("database")))
        {
            byte [] data = ((part != null) ? part.getBytes () : null);
            if (data == null)
            {
                return null;
            }
            try
            {
                ValuesEmulator.put (pipeline, "edidata", new String (data, enc));
                ValuesEmulator.put (pipeline, "encoding", enc);
            }
            catch (UnsupportedEncodingException uee) 
            {
                throw new BizDocTypeException ("EDIEnvelopeDocType.createPipeline", uee);
            }  
        }
        else
        {
            ReservationAgent.current ();
            Reservation reservation = (Reservation) part.getStorageRef ();
            if (reservation == null)
            {
                return null;
            }
            try
            {
                ValuesEmulator.put (pipeline, "edidata", reservation.getInputStream ());
                ValuesEmulator.put (pipeline, "encoding", enc);
            }
            catch (IOException ioe) 
            {
                throw new BizDocTypeException ("EDIEnvelopeDocType.createPipeline", ioe);
            }
        }
    	
    	// "batch" is always set, even to null. The PRT ignore flag is added only when the
    	// attribute exists.
    	ValuesEmulator.put (pipeline, "batch", bizdoc.getStringValue (ATTR_BATCH));
    	
    	//EDI Print Change
        
        String prtIgnore = bizdoc.getStringValue (ATTR_IGNORE_PRT_DOCUMENT);
        
        if (prtIgnore != null)
        {
            ValuesEmulator.put (pipeline, IGNORE_PRT_DOCUMENT_PIPELINE_VAR, prtIgnore);
        }
    	
        return pipeline;
    }

    // check if the FA status meets the fa processDocument rules.
    public static boolean FAProcessThisDocument (String parentStatus, String status,
            String processDocument)
    {
        // this is a FA, process always.
        if ((status == null) || ("FA".equals (status)))
            return true;
        // An FA (status "FA") or a null status is processed regardless of the setting. Examples:
        // "Only Accepted" with parent status "P" gives false, and "Not Rejected" with "P" gives
        // true. An unrecognised setting gives false.
        if (FA_PROCESSDOCUMENT_ALL.equals (processDocument))
            return true;
        if (FA_PROCESSDOCUMENT_ONLYACCEPTED.equals (processDocument))
            return ("A".equals (parentStatus) || 
            		"E".equals (parentStatus));
        if (FA_PROCESSDOCUMENT_NOTREJECTED.equals (processDocument))
            return ("A".equals (parentStatus) || 
            		"P".equals (parentStatus) || 
            		"E".equals (parentStatus));
        return false;
    }

    /**
    * createTransactionPipe Method creates the transaction data pipe
    * @param info the transaction info, may be null
    * @return a pipeline with the transaction info fields
    */
    public static IData createTransactionPipe (TransactionInfo info)
    {
        // Copies every field of the transaction info into a new pipeline under the same name. A
        // null info yields an empty pipeline rather than null.
        IData newPipe = IDataFactory.create ();
        if (info != null) {
            ValuesEmulator.put (newPipe, "SenderID", info.SenderID);
            ValuesEmulator.put (newPipe, "ReceiverID", info.ReceiverID);
            ValuesEmulator.put (newPipe, "EnvelopeID", info.EnvelopeID);
            ValuesEmulator.put (newPipe, "GroupID", info.GroupID);
            ValuesEmulator.put (newPipe, "date", info.date);
            ValuesEmulator.put (newPipe, "time", info.time);
            ValuesEmulator.put (newPipe, "type", info.type);
            ValuesEmulator.put (newPipe, "version", info.version);
            ValuesEmulator.put (newPipe, "DocumentID", info.DocumentID);
            ValuesEmulator.put (newPipe, "ReverseRouteSID", info.ReverseRouteSID);
            ValuesEmulator.put (newPipe, "ReverseRouteRID", info.ReverseRouteRID);
            ValuesEmulator.put (newPipe, "standard", info.standard);
            ValuesEmulator.put (newPipe, "FGControlNumber", info.FGControlNumber);
            ValuesEmulator.put (newPipe, "FGAckStatus", info.FGAckStatus);
            ValuesEmulator.put (newPipe, "FGGroupType", info.FGGroupType);
            
			ValuesEmulator.put (newPipe, "SenderInternalIdentification", info.SenderInternalIdentification);
			ValuesEmulator.put (newPipe, "SenderInternalSubIdentification", info.SenderInternalSubIdentification);
			ValuesEmulator.put (newPipe, "ReceiverInternalIdentification", info.ReceiverInternalIdentification);
			ValuesEmulator.put (newPipe, "ReceiverInternalSubIdentification", info.ReceiverInternalSubIdentification);            
        }
        return newPipe;
    }

    /**
     * Process-wide encoding used by createPipeline when a part names no charset. It changes only
     * through loadEncoding.
     */
    static String encoding = "UTF-8";

    public static void loadEncoding ()
    {
        // The EDIencoding property is tried by decoding three sample bytes with it. An unsupported
        // name leaves the current value. Example: "ISO-8859-1" is adopted, while an unsupported
        // name keeps "UTF-8".
        String newEncoding = System.getProperty ("EDIencoding", encoding);
        try
        {
            // test some byte
            byte[] bytes = { 0x01, 0x02, 0x03 };
            new String (bytes, newEncoding);
            // if OK set it
            encoding = newEncoding;
        }
        catch (java.io.UnsupportedEncodingException uee)
        {
            // old encoding
        }
    }

    public static String getEncoding ()
    {
        return encoding;
    }

    public static String getStackTrace (Throwable t, boolean withMessage)
    {
        // Prints the stack trace into memory. With withMessage, the message and a newline are put
        // in front; a null message appears as the text "null".
        CharArrayWriter chars = new CharArrayWriter ();
        t.printStackTrace (new PrintWriter (chars));
        if (withMessage)
            return t.getMessage () + '\n' + chars.toString ();
        else
            return chars.toString ();
    }
    
    public static boolean isCIDSupportEnabled ()
	{
	    // Enabled unless the property is exactly "true", which is case-sensitive unlike
	    // useNewRelationshipLabel.
	    boolean retval = true;
	    String prop = System.getProperty ("disableCIDSupport");
	    if ("true".equals (prop)) {
	    	retval= false;
	    }
	    return retval;
	}
	
	/**
	 * Static map shared across calls. insertTrackingData reads it by internal ID and logs any
	 * message found there.
	 */
	public static HashMap tpaUsedMap = new HashMap ();
	
	public static boolean duringStartup = false;
	
	/**
	 * Group types need an FA status for X12, VICS and UCS names. Envelope types need one for
	 * UNEDIFACT, EANCOM and ODETTE names. Transaction types need one only when the name ends in
	 * 997 (first family) or CONTRL (second family). Example: a transaction type named "X12 4010
	 * 997" gives true, and a null type gives false.
	 */
	public static boolean needFAStatus (BizDocType bdt)
	{
	    boolean retval = false;
	    if (bdt != null)
	    {
	        String docTypeName = bdt.getName ();
	        if (bdt instanceof EDIGroupDocType)
	        {
	            if ((docTypeName.startsWith ("X12")) || 
	                    (docTypeName.startsWith ("VICS")) ||
	                    (docTypeName.startsWith ("UCS")))
	            {
	                retval = true;
	            }
	        }
	        else if (bdt instanceof EDIEnvelopeDocType) {
	            if ((docTypeName.startsWith ("UNEDIFACT")) || 
	    	        (docTypeName.startsWith ("EANCOM")) || 
	    	        (docTypeName.startsWith ("ODETTE")))
	            {
	                retval = true;
	            }
	        }
	        else if (bdt instanceof EDITransactionDocType)
	        {
	            if ((((docTypeName.startsWith ("X12")) || 
	                    (docTypeName.startsWith ("VICS")) ||
	                    (docTypeName.startsWith ("UCS")))  &&   
	                    (docTypeName.endsWith ("997"))) ||
	             (((docTypeName.startsWith ("UNEDIFACT")) || 
	                     (docTypeName.startsWith ("EANCOM")) || 
	                     (docTypeName.startsWith ("ODETTE"))) &&   
	                     (docTypeName.endsWith ("CONTRL"))))
	            {
	                retval = true;
	            }
	        }       
	    }      
	    return retval;
	}
	
	//EDI Print Module Change
    
    public static void addPRTIgnoreDocumentAttr (BizDocEnvelope bd, String value)
    {
    	// Sets the attribute and saves it through updateAttributes only if the document is already
    	// persisted. Every exception, including one from a null bd, is swallowed.
    	try {
            bd.setStringValue ((ATTR_IGNORE_PRT_DOCUMENT), value);
            
            if (bd.isPersisted ())
            {
                IData pipe = IDataFactory.create (new Object [][] {
                            { "bizdoc", bd }
                        });

                Service.doInvoke ("wm.tn.doc", "updateAttributes", pipe);
            }
		}catch(Exception e) {}
    }
	
	public static boolean updateExistingFAs ()
	{
		// Read on each call with a default of "false"; the comparison ignores case, so "TRUE" also
		// enables the duplicate resolution in insertTrackingData.
		String tmp = System.getProperty (
				PROPERTY_EDIUPDATE_EXISTING_FAENTRIES, "false");
		
		if ("true".equalsIgnoreCase (tmp))
		{
			return true;
		}
		
		return false;
	}
}
