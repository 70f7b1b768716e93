/*
 * Receives X12 and EDIFACT interchanges through TN and checks the functional acknowledgements
 * around them. It covers 997 and CONTRL documents generated from the agreement's FAGeneration
 * settings, inbound acknowledgements reconciled against the original group or interchange (FA
 * status and lateness), and reprocessing of a rejected duplicate. Each test gets its own in-memory
 * H2 database named by a random UUID, so documents from one test never appear in another. The
 * server, package, document types, schemas and control-number settings are set up again before
 * each test. The helpers read results back through BizDocStore and through ReceiveTest's query and
 * docs.
 */
package wm.b2b.editn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/** Functional acknowledgements in TN: generated on receipt, reconciled with the original, reprocessing. */
public class FAReceiveTest {

    @Before
    public void freshDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // and MODE=Derby makes H2 accept Derby-style SQL.
        System.setProperty("tn.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=Derby");
        Server.start();
        // The EDI TN package is initialised on the fresh database before any document type is
        // stored in it.
        Service.doInvoke("wm.b2b.editn", "init", IDataFactory.create());
        // Each row is standard, version and transaction. The saved type's name joins them with
        // spaces, which is the form later passed to statuses and ReceiveTest.docs, such as "X12
        // 4010 850".
        String[][] types = {{"X12", "4010", "850"}, {"X12", "4010", "810"}, {"X12", "4010", "997"},
            {"UNEDIFACT", "96A", "ORDERS"}, {"UNEDIFACT", "3", "CONTRL"}};
        for (int i = 0; i < types.length; i++) {
            EDITransactionDocType t = new EDITransactionDocType(types[i][0], types[i][1], types[i][2]);
            t.setName(types[i][0] + " " + types[i][1] + " " + types[i][2]);
            BizDocTypeStore.save(t);
        }
        ReceiveTest.schema850();
        // Parses the ORDERS SEF file into a schema and dictionary under
        // EDIFFSchema.UNEDIFACT.V96A, overwriting any existing dictionary, so ORDERS interchanges
        // can be parsed.
        Service.doInvoke("wm.b2b.edi", "SEFParse", IDataFactory.create(new Object[][] {
            {"SEFfileName", "src/test/resources/edi/edifact-orders.sef"}, {"EDIDocName", "ORDERS"},
            {"targetSchema", "EDIFFSchema.UNEDIFACT.V96A:TORDERS"}, {"targetDictionary", "EDIFFSchema.UNEDIFACT.V96A:dictionary"},
            {"includeEnvelope", "true"}, {"overwriteDictionary", "true"}}));
        ReceiveTest.controlNumbers("ProcessNormally");
    }

    /**
     * Fixed ISA header up to the interchange control number; x12 appends the number and the rest
     * of the interchange.
     */
    static final String ISA = "ISA*00*          *00*          *ZZ*SENDER1        *ZZ*RECEIVER1      *240101*1200*U*00401*";

    /** An 850 group: 0001 is well formed, 0002 lacks its mandatory N1 and PO1. */
    static String x12(String icn) {
        // The group control number is 7 in both GS and GE; group() rewrites both to make a
        // distinct group.
        return ISA + icn + "*0*T*>~GS*PO*SENDER1*RECEIVER1*20240101*1200*7*X*004010~"
            + "ST*850*0001~BEG*00*SA*PO1**20240101~N1*ST*Shop~PO1*1*1*EA*7~SE*5*0001~"
            + "ST*850*0002~BEG*00*SA*PO2**20240101~SE*3*0002~GE*2*7~IEA*1*" + icn + "~";
    }

    /** Two ORDERS messages: M1 is well formed, M2's BGM02 is longer than 35. */
    static final String EDIFACT = "UNB+UNOA:1+SENDER1:ZZ+RECEIVER1:ZZ+240101:1200+17'"
        + "UNH+M1+ORDERS:D:96A:UN'BGM+220+PO1+9'DTM+137:20240101:102'NAD+BY+B1'LIN+1'QTY+21:1'UNT+7+M1'"
        + "UNH+M2+ORDERS:D:96A:UN'BGM+220+PO2-FAR-TOO-LONG-FOR-1004-OF-35-CHARS+9'DTM+137:20240101:102'NAD+BY+B1'LIN+1'QTY+21:1'UNT+7+M2'"
        + "UNZ+2+17'";

    static IData fa(String... kv) {
        // Every FAGeneration built here turns auto-generation on and reports a rejected child
        // transaction as Partially Accepted. The kv pairs are then added to FAGeneration or
        // override its keys, so kv needs an even length.
        IData rules = IDataFactory.create(new Object[][] {{"childTransactionRejectedStatus", "Partially Accepted"}});
        IData fa = IDataFactory.create(new Object[][] {{"autoGenerateFA", "On"}, {"RejectionRules", rules}});
        for (int i = 0; i < kv.length; i += 2) {
            ValuesEmulator.put(fa, kv[i], kv[i + 1]);
        }
        // Wrapped under FAGeneration, which is the shape ReceiveTest.tpa takes as agreement data.
        return IDataFactory.create(new Object[][] {{"FAGeneration", fa}});
    }

    /** The generated FA documents' content. */
    static List fas() throws Exception {
        // Generated FAs are found by the EDI Outbound FA attribute being True, not by their
        // document type.
        List ids = ReceiveTest.query("SELECT DOCID FROM BIZDOCATTRIBUTE "
            + "WHERE ATTRIBUTENAME = 'EDI Outbound FA' AND STRINGVALUE = 'True'");
        List out = new ArrayList();
        for (int i = 0; i < ids.size(); i++) {
            // true loads the content parts, which content() reads.
            out.add(BizDocStore.getDocument((String)ids.get(i), true));
        }
        return out;
    }

    /** Control number and EDI Status of each document of that type. */
    static String statuses(String type) throws Exception {
        List ids = ReceiveTest.docs(type);
        List out = new ArrayList();
        for (int i = 0; i < ids.size(); i++) {
            BizDocEnvelope doc = BizDocStore.getDocument((String)ids.get(i), false);
            // getDocumentId gives the control number, such as 0001 or M1, which is the form the
            // expected strings list.
            out.add(doc.getDocumentId() + " " + doc.getStringValue("EDI Status"));
        }
        return out.toString();
    }

    static String content(BizDocEnvelope doc) throws Exception {
        return new String(doc.getContentPart("EDIdata").getBytes(), "UTF-8");
    }

    @Test
    public void x12InterchangeIsAnsweredWithA997() throws Exception {
        // The agreement is created in the same flow call as the receive, with FALevel
        // TransactionSet and processDocument Not Rejected.
        BizDocEnvelope env = ReceiveTest.envelope(Server.flow("wm.tn.tpa:createTPA", "senderID=SENDER1-INTERNAL-ID-0001",
            "receiverID=RECEIVER1-INTERNAL-ID-01", "agreementID=EDITPA", "IDataTypeName=" + ReceiveTest.EDITPA,
            "tpaData/FAGeneration/autoGenerateFA=On", "tpaData/FAGeneration/FALevel=TransactionSet",
            "tpaData/FAGeneration/processDocument=Not Rejected",
            "tpaData/FAGeneration/RejectionRules/childTransactionRejectedStatus=Partially Accepted",
            "wm.tn:receive", "edidata=" + x12("000000101")));
        List fa = fas();
        assertEquals(1, fa.size());
        BizDocEnvelope doc = (BizDocEnvelope)fa.get(0);
        // The FA goes the other way: its sender is the original receiver, and the reverse, and its
        // ISA swaps the IDs.
        assertEquals(env.getReceiverId(), doc.getSenderId());
        assertEquals(env.getSenderId(), doc.getReceiverId());
        String text = content(doc);
        assertTrue(text, text.startsWith("ISA*00*          *00*          *ZZ*RECEIVER1      *ZZ*SENDER1        *"));
        // Transaction set 0001 is acknowledged with A and 0002 with R. AK9 reports the group as
        // partially accepted: 2 sets included, 2 received, 1 accepted.
        assertTrue(text, text.contains("~ST*997*0007~AK1*PO*7~AK2*850*0001~AK5*A~AK2*850*0002~AK5*R*5~AK9*P*2*2*1~SE*8*0007~"));
        // With Not Rejected, only 0001 goes on to Processed; 0002 stops at the FA's rejection
        // status.
        assertEquals("[0001 Processed, 0002 Generate FA - Rejected]", statuses("X12 4010 850"));
    }

    @Test
    public void edifactInterchangeIsAnsweredWithAContrl() throws Exception {
        // FALevel Segment on an EDIFACT interchange produces a CONTRL.
        ReceiveTest.tpa(fa("FALevel", "Segment", "processDocument", "Not Rejected"));
        BizDocEnvelope env = ReceiveTest.envelope(ReceiveTest.receive(EDIFACT));
        List fa = fas();
        assertEquals(1, fa.size());
        assertEquals(env.getSenderId(), ((BizDocEnvelope)fa.get(0)).getReceiverId());
        String text = content((BizDocEnvelope)fa.get(0));
        assertTrue(text, text.startsWith("UNB+UNOA:1+RECEIVER1:ZZ+SENDER1:ZZ+"));
        // Each UCM carries a message reference with its action code; M1 and M2 get different
        // codes, matching M1 processed and M2 rejected below.
        assertTrue(text, text.contains("'UNH+17+CONTRL:D:3:UN'UCI+17+SENDER1:ZZ+RECEIVER1:ZZ+7'"
            + "UCM+M1+ORDERS:D:96A:UN+7'UCM+M2+ORDERS:D:96A:UN+4'UCS+2'UNT+6+17'"));
        assertEquals("[M1 Processed, M2 Generate FA - Rejected]", statuses("UNEDIFACT 96A ORDERS"));
    }

    /** A 997 from RECEIVER1 to SENDER1 acknowledging group gs of type PO with status. */
    static String x12FA(String icn, String gs, String status) {
        // Sender and receiver are swapped relative to x12(), the interchange number doubles as the
        // group number, and status becomes AK9's acknowledgement code.
        return "ISA*00*          *00*          *ZZ*RECEIVER1      *ZZ*SENDER1        *240101*1300*U*00401*" + icn
            + "*0*T*>~GS*FA*RECEIVER1*SENDER1*20240101*1300*" + icn + "*X*004010~ST*997*0001~AK1*PO*" + gs
            + "~AK9*" + status + "*2*2*2~SE*4*0001~GE*1*" + icn + "~IEA*1*" + icn + "~";
    }

    static BizDocEnvelope only(String type) throws Exception {
        List ids = ReceiveTest.docs(type);
        // Takes the last id ReceiveTest.docs returns for the type; with no document of that type,
        // get(-1) throws.
        return BizDocStore.getDocument((String)ids.get(ids.size() - 1), false);
    }

    @Test
    public void inbound997IsMatchedWithTheOriginalGroup() throws Exception {
        // lateFATime is in minutes, so an FA arriving more than 60 minutes after delivery counts
        // as late.
        ReceiveTest.tpa(IDataFactory.create(new Object[][] {{"FAReconciliation", "true"},
            {"LateFA", IDataFactory.create(new Object[][] {{"lateFATime", "60"}})}}));
        BizDocEnvelope env = ReceiveTest.envelope(ReceiveTest.receive(x12("000000101")));
        BizDocEnvelope group = only("X12 Group");
        // Before any FA arrives, the group reads Not Acknowledged.
        assertEquals("Not Acknowledged", group.getStringValue("EDI FA Status"));
        Connection conn = Datastore.getConnection();
        try {
            // A successful delivery job for the envelope, dated 61 minutes ago, gives
            // reconciliation a time to measure from; 61 > 60, so the FA is late.
            conn.createStatement().executeUpdate("INSERT INTO DELIVERYJOB (JOBID, DOCID, STATUS, TIMEUPDATED) VALUES "
                + "('JOB1', '" + env.getInternalId() + "', 'success', " + (System.currentTimeMillis() - 61 * 60000L) + ")");
        } finally {
            Datastore.releaseConnection(conn);
        }
        ReceiveTest.receive(x12FA("000000201", "7", "A"));
        BizDocEnvelope fa = only("X12 4010 997");
        assertEquals("Matched", fa.getStringValue("EDI FA Status"));
        group = BizDocStore.getDocument(group.getInternalId(), false);
        assertEquals("Accepted", group.getStringValue("EDI FA Status"));
        // Lateness is recorded on the group and also on its 850 transaction.
        assertEquals("Y", group.getStringValue("Late FA"));
        assertEquals("Y", only("X12 4010 850").getStringValue("Late FA"));
    }

    /** Without its envelope, the group has no delivery to take the FA's lateness from: it is matched all the same. */
    @Test
    public void inbound997IsMatchedWhenTheOriginalEnvelopeIsDeleted() throws Exception {
        ReceiveTest.tpa(IDataFactory.create(new Object[][] {{"FAReconciliation", "true"}}));
        // The envelope is deleted right after receipt, by the InternalID that the receive leaves
        // in the pipeline.
        Server.flow("wm.tn:receive", "edidata=" + x12("000000101"), "wm.tn.doc:deleteDocuments", "docId=%bizdoc/InternalID%");
        ReceiveTest.receive(x12FA("000000201", "7", "A"));
        assertEquals("Matched", only("X12 4010 997").getStringValue("EDI FA Status"));
        assertEquals("Accepted", only("X12 Group").getStringValue("EDI FA Status"));
    }

    @Test
    public void inboundContrlIsMatchedWithTheOriginalInterchange() throws Exception {
        ReceiveTest.tpa(IDataFactory.create(new Object[][] {{"FAReconciliation", "true"}}));
        BizDocEnvelope env = ReceiveTest.envelope(ReceiveTest.receive(EDIFACT));
        assertEquals("Not Acknowledged", env.getStringValue("EDI FA Status"));
        // A CONTRL whose UCI names interchange 17 and its parties, so the status lands on the
        // interchange rather than on a group.
        ReceiveTest.receive("UNB+UNOA:1+RECEIVER1:ZZ+SENDER1:ZZ+240101:1300+55'UNH+1+CONTRL:D:3:UN'"
            + "UCI+17+SENDER1:ZZ+RECEIVER1:ZZ+4'UNT+3+1'UNZ+1+55'");
        assertEquals("Matched", only("UNEDIFACT 3 CONTRL").getStringValue("EDI FA Status"));
        assertEquals("Rejected", BizDocStore.getDocument(env.getInternalId(), false).getStringValue("EDI FA Status"));
    }

    @Test
    public void rejectedDuplicateIsReprocessed() throws Exception {
        // Inbound envelope control numbers are validated and duplicates are rejected, while FA
        // generation stays on.
        IData tpa = fa("processDocument", "Not Rejected");
        ValuesEmulator.put(tpa, "ControlNumberManagement", IDataFactory.create(new Object[][] {
            {"validateInboundEnvelopeControlNumbers", "true"}, {"duplicateControlNumberAction", "Reject"}}));
        ReceiveTest.tpa(tpa);
        ReceiveTest.receive(x12("000000101"));
        // The second receive of 000000101 is flagged Duplicate Control Number, gets no FA, and
        // splits out no transactions: the 850 count stays at the first receive's two.
        BizDocEnvelope dup = ReceiveTest.envelope(ReceiveTest.receive(x12("000000101")));
        assertEquals("Duplicate Control Number", dup.getStringValue("EDI Status"));
        assertEquals(1, fas().size());
        assertEquals(2, ReceiveTest.docs("X12 4010 850").size());
        // a reprocess that fails (a group's rule runs a service that isn't there) leaves the document unlocked
        RoutingRuleStore.add(new RoutingRule("fails", "X12 Group", null, null, null, "no.such:service"));
        try {
            // The failing rule on X12 Group makes this reprocess throw BizDocTypeException.
            EDIEnvelopeDocType.reprocessDocument(dup.getInternalId(), true, true);
            fail();
        } catch (BizDocTypeException e) {
        } finally {
            // The rule is cleared in finally, so the next reprocess runs without it.
            RoutingRuleStore.clear();
        }
        // A second reprocess of the same document succeeds, so the failed attempt did not leave it
        // locked.
        EDIEnvelopeDocType.reprocessDocument(dup.getInternalId(), true, true);
        assertEquals("Processed", BizDocStore.getDocument(dup.getInternalId(), false).getStringValue("EDI Status"));
        // 6 = 2 from the first receive + 2 from the failed reprocess + 2 from this one.
        assertEquals(6, ReceiveTest.docs("X12 4010 850").size()); // two from the reprocess that failed
        assertEquals(2, fas().size());
        // After the successful reprocess, EDIREJECTEDDOC holds no rows.
        assertEquals("[]", ReceiveTest.query("SELECT STATUS FROM EDIREJECTEDDOC").toString());
    }

    @Test
    public void faControlNumbersComeFromTheControlNumberTable() throws Exception {
        // FA interchange numbers come from the control-number table rather than the inbound
        // interchange, so the first two FAs get 000000001 and 000000002.
        ReceiveTest.tpa(fa("generateControlNumber", "FromControlNumberTable"));
        ReceiveTest.receive(x12("000000101"));
        ReceiveTest.receive(x12("000000102"));
        List fa = fas();
        assertEquals(2, fa.size());
        String text = content((BizDocEnvelope)fa.get(0)) + content((BizDocEnvelope)fa.get(1));
        assertTrue(text, text.contains("*000000001*0*T*>~") && text.contains("*000000002*0*T*>~"));
        // a group's CONTRL goes back to the sender's internal id and sub-id
        ReceiveTest.receive(EDIFACT.replace("UNOA:1+SENDER1:ZZ+RECEIVER1:ZZ+240101:1200+17'", "UNOC:4+SENDER1:ZZ:INT1:SUB1+RECEIVER1:ZZ+"
            + "20240101:1200+17'UNG+ORDERS+SENDER1:ZZ+RECEIVER1:ZZ+20240101:1200+5+UN+D:96A'").replace("UNZ+2", "UNE+2+5'UNZ+1"));
        text = content((BizDocEnvelope)fas().get(2));
        // The CONTRL's UNB addresses SENDER1 with its qualifier, internal id and sub-id.
        assertTrue(text, text.startsWith("UNB+UNOC:4+RECEIVER1:ZZ+SENDER1:ZZ:INT1:SUB1+"));
    }

    static String group(String data, String gs) {
        // Replaces group number 7 in GS and GE with gs; in x12() the pattern *7*X* occurs only in
        // the GS group-number position.
        return data.replace("*7*X*", "*" + gs + "*X*").replace("GE*2*7", "GE*2*" + gs);
    }

    static String faStatus(String docId) throws Exception {
        return BizDocStore.getDocument(docId, false).getStringValue("EDI FA Status");
    }

    @Test
    public void faLevelDecidesWhichTransactionsAreProcessed() throws Exception {
        // With the default FALevel, the FA has no AK2 lines, so no set is singled out and both
        // transactions are processed, although AK9 counts one accepted.
        ReceiveTest.tpa(fa("processDocument", "Not Rejected"));
        ReceiveTest.receive(x12("000000101"));
        String text = content((BizDocEnvelope)fas().get(0));
        assertTrue(text, text.contains("~AK1*PO*7~AK9*P*2*2*1~"));
        assertEquals("[0001 Processed, 0002 Processed]", statuses("X12 4010 850"));

        // With Element level, AK3 lines name the missing N1 and PO1 of 0002. Under Only Accepted,
        // group 8 stays Partially Accepted and its transactions are not split out, so the 850
        // count stays at two.
        ReceiveTest.tpa(fa("processDocument", "Only Accepted", "FALevel", "Element"));
        ReceiveTest.receive(group(x12("000000102"), "8"));
        text = content((BizDocEnvelope)fas().get(1));
        assertTrue(text, text.contains("~AK2*850*0002~AK3*N1*3**3~AK3*PO1*3**3~AK5*R*5~AK9*P*2*2*1~"));
        assertEquals("[7 Processed, 8 Generate FA - Partially Accepted]", statuses("X12 Group"));
        assertEquals(2, ReceiveTest.docs("X12 4010 850").size());
    }

    @Test
    public void inboundFAStatusFollowsTheMatch() throws Exception {
        ReceiveTest.tpa(IDataFactory.create(new Object[][] {{"FAReconciliation", "true"}}));
        ReceiveTest.receive(x12("000000101"));
        // The first X12 Group is group 7, which the FAs below are matched against.
        String original = (String)ReceiveTest.docs("X12 Group").get(0);
        // Group 8 arrives twice under different interchange numbers; both copies end with FA
        // status Duplicate, as checked at the end.
        ReceiveTest.receive(group(x12("000000102"), "8"));
        ReceiveTest.receive(group(x12("000000103"), "8"));
        // An E acknowledgement sets the original to Accepted w/Errors.
        ReceiveTest.receive(x12FA("000000201", "7", "E"));
        assertEquals("Accepted w/Errors", faStatus(original));
        // Expected in order: a second FA for group 7 is DUP_FA, an FA for unsent group 9 is
        // Unmatched, an FA naming type IN instead of PO is Unmatched, and the FA for the
        // twice-received group 8 is Duplicate.
        ReceiveTest.receive(x12FA("000000202", "7", "A"));
        ReceiveTest.receive(x12FA("000000203", "9", "A"));
        ReceiveTest.receive(x12FA("000000204", "7", "A").replace("AK1*PO*", "AK1*IN*"));
        ReceiveTest.receive(x12FA("000000205", "8", "R"));
        List fas = ReceiveTest.docs("X12 4010 997");
        String got = "";
        for (int i = 0; i < fas.size(); i++) {
            got += faStatus((String)fas.get(i)) + ", ";
        }
        assertEquals("Matched, DUP_FA, Unmatched, Unmatched, Duplicate, ", got);

        // An empty agreement turns reconciliation off, so group 10 and its FA both read Disabled.
        ReceiveTest.tpa(IDataFactory.create());
        ReceiveTest.receive(group(x12("000000104"), "10"));
        ReceiveTest.receive(x12FA("000000206", "10", "A"));
        assertEquals("Disabled", faStatus(only("X12 4010 997").getInternalId()));
        List groups = ReceiveTest.query("SELECT DOCID FROM BIZDOCATTRIBUTE WHERE ATTRIBUTENAME = 'EDI Group Type' "
            + "AND STRINGVALUE = 'PO'");
        got = "";
        for (int i = 0; i < groups.size(); i++) {
            BizDocEnvelope g = BizDocStore.getDocument((String)groups.get(i), false);
            got += g.getDocumentId() + " " + g.getStringValue("EDI FA Status") + ", ";
        }
        assertTrue(got, got.contains("7 Accepted w/Errors, ") && got.contains("10 Disabled, "));
        // The number of split pieces minus one counts the occurrences: both copies of group 8 read
        // Duplicate.
        assertEquals(got, 2, got.split("8 Duplicate").length - 1);
    }

    static void delivered(String docId, int minutesAgo) throws Exception {
        Connection conn = Datastore.getConnection();
        try {
            // The job id is the document id, so each call inserts a distinct row; TIMEUPDATED is
            // epoch milliseconds set minutesAgo minutes back.
            conn.createStatement().executeUpdate("INSERT INTO DELIVERYJOB (JOBID, DOCID, STATUS, TIMEUPDATED) VALUES ('"
                + docId + "', '" + docId + "', 'success', " + (System.currentTimeMillis() - minutesAgo * 60000L) + ")");
        } finally {
            Datastore.releaseConnection(conn);
        }
    }

    @Test
    public void lateFATimeIsMinutesAfterDeliveryPerGroupType() throws Exception {
        // A PO-specific override of 30 minutes takes precedence over the 60-minute default, so a
        // delivery 45 minutes earlier makes the FA late.
        IData override = IDataFactory.create(new Object[][] {{"groupType", "PO"}, {"lateFATime", "30"}});
        ReceiveTest.tpa(IDataFactory.create(new Object[][] {{"FAReconciliation", "true"}, {"LateFA", IDataFactory.create(
            new Object[][] {{"lateFATime", "60"}, {"lateFAForX12Group", new IData[] {override}}})}}));
        delivered(ReceiveTest.envelope(ReceiveTest.receive(x12("000000101"))).getInternalId(), 45);
        ReceiveTest.receive(x12FA("000000201", "7", "A"));
        assertEquals("Y", only("X12 Group").getStringValue("Late FA"));

        // Without the override, the 60-minute default applies, so the same 45 minutes is on time
        // and both the group and its transaction read N.
        ReceiveTest.tpa(IDataFactory.create(new Object[][] {{"FAReconciliation", "true"}, {"LateFA", IDataFactory.create(
            new Object[][] {{"lateFATime", "60"}})}}));
        delivered(ReceiveTest.envelope(ReceiveTest.receive(group(x12("000000102"), "8"))).getInternalId(), 45);
        ReceiveTest.receive(x12FA("000000202", "8", "A"));
        assertEquals("N", only("X12 Group").getStringValue("Late FA"));
        assertEquals("N", only("X12 4010 850").getStringValue("Late FA"));
    }
}
