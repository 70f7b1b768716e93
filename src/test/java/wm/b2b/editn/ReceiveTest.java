/*
 * Drives wm.tn:receive with X12, EDIFACT and VDA data built in the file or read from test
 * resources, then checks what was stored through BizDocStore and SQL run on the Datastore
 * connection. Each test gets a new H2 in-memory database, a started server, the wm.b2b.editn init
 * and four named transaction types, so document counts start from zero. Agreements, partner
 * profiles and routing rules are set up before a receive and change how that receive splits,
 * validates, persists and routes. Routing rules are cleared in finally blocks. The static routed
 * list is shared by the keep service and the routing tests, which empty it first.
 */
package wm.b2b.editn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wm.b2b.EDIJobsTest.get;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import wm.b2b.EDIJobsTest;

/** Receiving X12 and EDIFACT interchanges through wm.tn:receive, and delivering the stored documents. */
public class ReceiveTest {
    /**
     * Passed as both sender and receiver ID when storing the agreement that tpa and controlNumbers
     * treat as the default one.
     */
    static final String UNKNOWN = "000000000000000000000000";

    /**
     * One interchange whose ISA13 and IEA02 are both icn: a PO group with two 850s (ST02 0001,
     * 0002) and an IN group with two 810s (0003, 0004). Receiving it gives one envelope, two
     * groups and four transaction documents. Segments end in '~' and elements are split by '*'.
     */
    static String x12(String icn) {
        return "ISA*00*          *00*          *ZZ*SENDER1        *ZZ*RECEIVER1      *240101*1200*U*00401*" + icn + "*0*T*>~"
            + "GS*PO*SENDER1*RECEIVER1*20240101*1200*1*X*004010~ST*850*0001~BEG*00*SA*PO1**20240101~SE*3*0001~"
            + "ST*850*0002~BEG*00*SA*PO2**20240101~SE*3*0002~GE*2*1~"
            + "GS*IN*SENDER1*RECEIVER1*20240101*1200*2*X*004010~ST*810*0003~BIG*20240101*INV1~SE*3*0003~"
            + "ST*810*0004~BIG*20240101*INV2~SE*3*0004~GE*2*2~IEA*2*" + icn + "~";
    }

    /**
     * An interchange with control reference 17 and two ORDERS messages, M1 and M2, and no UNG
     * groups, so the messages have no group document between them and the envelope.
     */
    static final String EDIFACT = "UNB+UNOA:1+SENDER:ZZ+RECEIVER:ZZ+240101:1200+17'"
        + "UNH+M1+ORDERS:D:96A:UN'BGM+220+PO1+9'UNT+3+M1'UNH+M2+ORDERS:D:96A:UN'BGM+220+PO2+9'UNT+3+M2'UNZ+2+17'";

    /**
     * Runs before every test, so no stored document, agreement or rule carries over from one test
     * to the next.
     */
    @Before
    public void freshDatabase() throws Exception {
        // A random name gives each test its own database. DB_CLOSE_DELAY=-1 keeps an H2 in-memory
        // database alive after its last connection closes. The URL is set ahead of Server.start
        // and init.
        System.setProperty("tn.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=Derby");
        Server.start();
        Service.doInvoke("wm.b2b.editn", "init", IDataFactory.create());
        // Each row is standard, version and transaction. The names built from them, such as "X12
        // 4010 850", are the TYPENAME values that docs looks up. The VDA type is used by
        // vdaTrailerCountsAreChecked.
        String[][] types = {{"X12", "4010", "850"}, {"X12", "4010", "810"}, {"UNEDIFACT", "96A", "ORDERS"}, {"VDA", "4905_4", "4905"}};
        for (int i = 0; i < types.length; i++) {
            EDITransactionDocType t = new EDITransactionDocType(types[i][0], types[i][1], types[i][2]);
            t.setName(types[i][0] + " " + types[i][1] + " " + types[i][2]);
            BizDocTypeStore.save(t);
        }
    }

    /**
     * Passes the text as edidata; callers read bizdoc or envelopeDocuments from the returned
     * pipeline.
     */
    static IData receive(String data) throws Exception {
        return Service.doInvoke("wm.tn", "receive", IDataFactory.create(new Object[][] {{"edidata", data}}));
    }

    /** The first column of the rows the query gives. */
    public static List query(String sql) throws Exception {
        // The connection is released in the finally block even when the query throws.
        Connection conn = Datastore.getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            List rows = new ArrayList();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            return rows;
        } finally {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Rows are ordered by NATIVEID, so index 0 is the lowest native ID. For example, the 850 with
     * ST02 0001 comes before 0002, and the group with GS06 1 comes before the one with 2.
     */
    public static List docs(String typeName) throws Exception {
        return query("SELECT b.DOCID FROM BIZDOC b JOIN BIZDOCTYPEDEF t ON b.TYPEID = t.TYPEID WHERE t.TYPENAME = '"
            + typeName + "' ORDER BY b.NATIVEID");
    }

    /** The document this one is related to as child. */
    static String parent(BizDocEnvelope doc) {
        // Returns the "from" side of the first relationship whose "to" is this document, or null
        // when there is none. A group has three relationships: one to its envelope and one to each
        // of its two transactions.
        for (int i = 0; i < doc.getRelationships().length; i++) {
            if (doc.getRelationships()[i].getTo().equals(doc.getInternalId())) {
                return doc.getRelationships()[i].getFrom();
            }
        }
        return null;
    }

    /**
     * The IData type whose defaults fill an agreement's data.
     */
    static final String EDITPA = "wm.b2b.editn.TPA:EDITPA";

    /** Stores the default agreement (wm.tn.tpa:createTPA): the EDITPA type's defaults, replaced by data's values. */
    public static void tpa(IData data) throws Exception {
        // A later call with the same IDs replaces the agreement stored by an earlier one.
        // controlNumbers and agreementSetsThePersistOrder depend on this to change settings within
        // one test.
        EDIJobsTest.run("wm.tn.tpa", "createTPA", "senderID", UNKNOWN, "receiverID", UNKNOWN, "agreementID", "EDITPA",
            "IDataTypeName", EDITPA, "tpaData", data);
    }

    /** Agreements from the start line: the type's defaults, given values at their paths, the same keys replaced. */
    @Test
    public void agreementsStartFromTheEDITPATypesDefaults() throws Exception {
        // Server.flow runs the services in order, each followed by its key=value inputs; slash
        // paths set nested values. Two agreements are stored: the default pair with no data, and
        // S/R with only autoGenerateFA set. The asserts check that the unset fields come from the
        // type's defaults.
        Server.flow("wm.tn.tpa:createTPA", "senderID=" + UNKNOWN, "receiverID=" + UNKNOWN, "agreementID=EDITPA",
            "IDataTypeName=" + EDITPA, "wm.tn.tpa:createTPA", "senderID=S", "receiverID=R", "agreementID=EDITPA",
            "IDataTypeName=" + EDITPA, "tpaData/FAGeneration/autoGenerateFA=On");
        IData pair = EDIDocTypeCommon.getTPAData("S", "R");
        assertEquals("On", get(pair, "FAGeneration/autoGenerateFA"));
        assertEquals("Default", get(pair, "FAGeneration/FALevel"));
        assertEquals("Rejected", get(pair, "FAGeneration/RejectionRules/syntaxErrorStatus"));
        assertEquals("-1", get(pair, "LateFA/lateFATime"));
        assertNull(get(pair, "LateFA/lateFAForX12Group"));
        assertNull(get(pair, "GSRouting"));
        assertEquals("Note", get(pair, "TRADACOMS/ControlNumberManagement/duplicateControlNumberAction"));
        // Storing the S/R agreement again without tpaData replaces its data as well as its status.
        // Afterwards the pair's data gives Off instead of the earlier On.
        Server.flow("wm.tn.tpa:createTPA", "senderID=S", "receiverID=R", "agreementID=EDITPA", "status=disabled");
        assertEquals("disabled", TPAStore.current().getTPA("S", "R", "EDITPA").getStatus());
        assertEquals("Off", get(EDIDocTypeCommon.getTPAData("S", "R"), "FAGeneration/autoGenerateFA"));
    }

    @Test
    public void x12InterchangeIsSplitRelatedAndPersisted() throws Exception {
        // The envelope's document ID is ISA13 of the interchange.
        BizDocEnvelope env = (BizDocEnvelope)ValuesEmulator.get(receive(x12("000000101")), "bizdoc");
        assertEquals("X12 Envelope", env.getDocType().getName());
        assertEquals("000000101", env.getDocumentId());
        assertEquals("Processed", env.getStringValue("EDI Status"));
        assertEquals("00401", env.getStringValue("EDI Version"));
        assertEquals(1, docs("X12 Envelope").size());
        assertEquals(2, docs("X12 Group").size());
        assertEquals(2, docs("X12 4010 850").size());
        assertEquals(2, docs("X12 4010 810").size());
        // Group 0 by NATIVEID is the PO group, whose GS06 is 1.
        BizDocEnvelope group = BizDocStore.getDocument((String)docs("X12 Group").get(0), false);
        assertEquals("PO", group.getStringValue("EDI Group Type"));
        // The group has three relationships: one to the envelope and one to each of its two 850s.
        assertEquals(3, group.getRelationships().length);
        assertEquals(env.getInternalId(), parent(group));
        BizDocEnvelope txn = BizDocStore.getDocument((String)docs("X12 4010 850").get(0), true);
        assertEquals("0001", txn.getDocumentId());
        assertEquals(group.getInternalId(), parent(txn));
    }

    /**
     * Parses the 850 SEF, including its envelope, into the X12 4010 T850 schema. Both the
     * attribute query path below and transaction validation read segments through this schema.
     */
    static void schema850() throws Exception {
        Service.doInvoke("wm.b2b.edi", "SEFParse", IDataFactory.create(new Object[][] {
            {"SEFfileName", "src/test/resources/edi/x12-850.sef"}, {"EDIDocName", "850"},
            {"targetSchema", "EDIFFSchema.X12.V4010:T850"}, {"targetDictionary", "EDIFFSchema.X12.V4010:dictionary"},
            {"includeEnvelope", "true"}, {"overwriteDictionary", "true"}}));
    }

    @Test
    public void transactionTypeWithAttributeQueryGetsTheAttribute() throws Exception {
        schema850();
        BizDocAttribute.define(new BizDocAttribute("PO Number", null, "PONumber", "STRING", false));
        EDITransactionDocType t = (EDITransactionDocType)BizDocTypeStore.getByName("X12 4010 850", true, true);
        // The path starts at ISA because the schema includes the envelope. BEG03 holds PO1 in 0001
        // and PO2 in 0002, which is the order the NATIVEID sort yields.
        t.setAttributeQuery(BizDocAttribute.get("PONumber"), "/ISA/GS/ST/BEG/BEG03", null, null);
        BizDocTypeStore.save(t);
        receive(x12("000000101"));
        List po = query("SELECT a.STRINGVALUE FROM BIZDOCATTRIBUTE a JOIN BIZDOC b ON a.DOCID = b.DOCID "
            + "WHERE a.ATTRIBUTENAME = 'PO Number' ORDER BY b.NATIVEID");
        assertEquals("[PO1, PO2]", po.toString());
    }

    @Test
    public void edifactInterchangeWithoutGroups() throws Exception {
        BizDocEnvelope env = (BizDocEnvelope)ValuesEmulator.get(receive(EDIFACT), "bizdoc");
        assertEquals("UNEDIFACT Envelope", env.getDocType().getName());
        // The document ID is the UNB control reference. The first message's parent is the envelope
        // itself, since there is no group.
        assertEquals("17", env.getDocumentId());
        List txns = docs("UNEDIFACT 96A ORDERS");
        assertEquals(2, txns.size());
        assertEquals(env.getInternalId(), parent(BizDocStore.getDocument((String)txns.get(0), false)));
    }

    @Test
    public void fileWithTwoInterchangesIsSplitIntoBoth() throws Exception {
        // Two interchanges in one input give one entry in envelopeDocuments for each.
        IData p = receive(x12("000000101") + x12("000000102"));
        assertEquals(2, ((IData[])ValuesEmulator.get(p, "envelopeDocuments")).length);
        // Rows with an empty native ID are left out, so only the two ISA13 values are compared.
        assertEquals("[000000101, 000000102]", query("SELECT b.NATIVEID FROM BIZDOC b JOIN BIZDOCTYPEDEF t "
            + "ON b.TYPEID = t.TYPEID WHERE t.TYPENAME = 'X12 Envelope' AND b.NATIVEID <> '' ORDER BY 1").toString());
        // 2 interchanges times 4 transactions gives 8.
        assertEquals(8, docs("X12 4010 850").size() + docs("X12 4010 810").size());
    }

    static void controlNumbers(String action) throws Exception {
        // The ID-type lookup keeps the partner setup to one run per database when a test calls
        // this more than once. It maps qualifier ZZ to the ID type and registers SENDER1 and
        // RECEIVER1, the ISA06 and ISA08 values, as partners' external IDs.
        if (ProfileStore.getIDType("Mutually Defined") == null) {
            int type = ProfileStore.addIDType("Mutually Defined");
            wm.b2b.editn.db.QualInfoDBOps.getInstance().addNewEDIIDTypeMap("ZZ", "Mutually Defined");
            ProfileStore.addPartner("SENDER1-INTERNAL-ID-0001", "Sender One");
            ProfileStore.addExternalId("SENDER1-INTERNAL-ID-0001", type, "SENDER1");
            ProfileStore.addPartner("RECEIVER1-INTERNAL-ID-01", "Receiver One");
            ProfileStore.addExternalId("RECEIVER1-INTERNAL-ID-01", type, "RECEIVER1");
        }
        // Sets the same action for duplicate and out-of-sequence control numbers; each call
        // replaces the previous default agreement.
        tpa(IDataFactory.create(new Object[][] {{"ControlNumberManagement", IDataFactory.create(new Object[][] {
            {"duplicateControlNumberAction", action}, {"outOfSequenceControlNumberAction", action}})}}));
    }

    static BizDocEnvelope envelope(IData p) {
        return (BizDocEnvelope)ValuesEmulator.get(p, "bizdoc");
    }

    @Test
    public void duplicateAndSkippedControlNumbersFollowTheAgreement() throws Exception {
        controlNumbers("Reject");
        // The first 101 is stored as Valid.
        assertEquals("Valid", envelope(receive(x12("000000101"))).getStringValue("Envelope CtrlNum Status"));
        BizDocEnvelope dup = envelope(receive(x12("000000101")));
        assertEquals("Duplicate Control Number", dup.getStringValue("EDI Status"));
        // A rejected envelope gets a row in EDIREJECTEDDOC; here its STATUS is 120. The 850 count
        // stays at 2 because the duplicate interchange is not split.
        assertEquals("[120]", query("SELECT STATUS FROM EDIREJECTEDDOC WHERE DOCID = '" + dup.getInternalId() + "'").toString());
        assertEquals(2, docs("X12 4010 850").size());
        // 103 follows 101 with 102 skipped, so it is out of sequence and its rejection row holds
        // 210.
        BizDocEnvelope skipped = envelope(receive(x12("000000103")));
        assertEquals("Out of Sequence Control Number", skipped.getStringValue("EDI Status"));
        assertEquals("[210]", query("SELECT STATUS FROM EDIREJECTEDDOC WHERE DOCID = '" + skipped.getInternalId() + "'").toString());

        // With Note, the duplicate is kept with errors but still split, so the 850 count goes from
        // 2 to 4.
        controlNumbers("Note");
        BizDocEnvelope noted = envelope(receive(x12("000000101")));
        assertEquals("Duplicate", noted.getStringValue("Envelope CtrlNum Status"));
        assertTrue(noted.getErrorSet().getErrorCount() > 0);
        assertEquals(4, docs("X12 4010 850").size());

        // With ProcessNormally, the same duplicate is processed with no errors recorded.
        controlNumbers("ProcessNormally");
        BizDocEnvelope ignored = envelope(receive(x12("000000101")));
        assertEquals("Processed", ignored.getStringValue("EDI Status"));
        assertEquals(0, ignored.getErrorSet().getErrorCount());
    }

    @Test
    public void storedDocumentsAreDelivered() throws Exception {
        String data = x12("000000101").replace("PO1", "PO1-00000"); // the group's first 200 characters end a record
        // The document is fetched again by internal ID, so the checks below run on the stored copy
        // and not on the envelope in the pipeline.
        BizDocEnvelope env = BizDocStore.getDocument(envelope(receive(data)).getInternalId(), true);
        assertEquals(data, ValuesEmulator.get(env.getDocType().createPipeline(env), "edidata"));
        assertEquals(data, new String((byte[])env.getDocType().getDeliveryContent(env), "UTF-8"));
        assertTrue(env.getDocType().isFormattedContentPart(env, "EDIdata"));
        // The formatted part ends each segment with a newline except the last one, so one "\n" is
        // appended before comparing.
        assertEquals(data.replace("~", "~\n"), read(env.getDocType().getFormattedContentPart(env, "EDIdata")) + "\n");
        BizDocEnvelope group = BizDocStore.getDocument((String)docs("X12 Group").get(0), true);
        String text = new String(group.getContentPart("EDIdata").getBytes(), "UTF-8");
        assertEquals(text.replace("~", "~\n"), read(group.getDocType().getFormattedContentPart(group, "EDIdata")) + "\n");
    }

    static String read(Reader r) throws Exception {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[64];
        // Reads in 64-character chunks until read returns -1 at the end.
        for (int n; (n = r.read(buf, 0, buf.length)) > 0;) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    @Test
    public void splitOptionGroupMakesNoTransactionDocuments() throws Exception {
        // With splitOption Group, groups are stored but no transaction documents are made from
        // them.
        tpa(IDataFactory.create(new Object[][] {{"splitOption", "Group"}}));
        receive(x12("000000101"));
        assertEquals(2, docs("X12 Group").size());
        assertEquals(0, docs("X12 4010 850").size());
    }

    @Test
    public void documentAboveTheLargeDocumentThresholdIsKeptInTspace() throws Exception {
        String data = x12("000000101");
        // A 100-byte threshold puts the roughly 400-byte interchange over the limit. The property
        // is cleared in finally so later tests in the same JVM run with the default.
        System.setProperty("tn.largeDocThreshold", "100");
        try {
            IData p = IDataFactory.create(new Object[][] {{"edidata", new java.io.ByteArrayInputStream(data.getBytes("UTF-8"))}});
            Service.doInvoke("wm.tn", "receive", p);
            BizDocEnvelope env = BizDocStore.getDocument(envelope(p).getInternalId(), true);
            assertTrue(env.isLargeDocument());
            // A large document's content comes back as an InputStream, not as a String.
            InputStream in = (InputStream)ValuesEmulator.get(env.getDocType().createPipeline(env), "edidata");
            assertEquals(data, new String(readAll(in), "UTF-8"));
            // Index 1 of the 810s by NATIVEID is 0004. Its content must still be readable from the
            // large-document store.
            BizDocEnvelope txn = BizDocStore.getDocument((String)docs("X12 4010 810").get(1), true);
            String content = new String(readAll((InputStream)ValuesEmulator.get(txn.getDocType().createPipeline(txn), "edidata")), "UTF-8");
            assertTrue(content, content.contains("ST*810*0004~BIG*20240101*INV2~SE*3*0004~"));
        } finally {
            System.clearProperty("tn.largeDocThreshold");
        }
    }

    /** Its first 200 bytes are not taken as the whole interchange, nor any data as one that isn't EDI. */
    @Test
    public void streamThatFailsPartWayIsNotReceivedAsTheDocument() throws Exception {
        byte[] data = x12("000000101").getBytes("UTF-8");
        // Only the first 200 bytes are served. Once they are used up, available() is 0 and the
        // bulk read throws, as a dropped connection would part way through.
        InputStream in = new java.io.FilterInputStream(new java.io.ByteArrayInputStream(data, 0, 200)) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                if (available() == 0) {
                    throw new java.io.IOException("connection reset");
                }
                return super.read(b, off, len);
            }
        };
        IData p = IDataFactory.create(new Object[][] {{"edidata", in}});
        Service.doInvoke("wm.tn", "receive", p);
        // The partly read data is stored under the Unknown type instead of being parsed as the
        // interchange.
        assertEquals("Unknown", envelope(p).getDocType().getName());
        // nor is data that is no text, bytes or stream
        p = IDataFactory.create(new Object[][] {{"edidata", IDataFactory.create()}});
        assertEquals("Unknown", envelope(Service.doInvoke("wm.tn", "receive", p)).getDocType().getName());
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Reads one byte at a time until -1.
        for (int c; (c = in.read()) >= 0;) {
            out.write(c);
        }
        return out.toByteArray();
    }

    @Test
    public void headerErrorsStopTheSplitWhenTheRuleValidates() throws Exception {
        // Makes GS02 21 characters long, which fails envelope validation.
        String bad = x12("000000101").replace("GS*PO*SENDER1*", "GS*PO*SENDER1SENDER1SENDER1*");
        // A rule with no type, sender or receiver, carrying the pre-routing flags that make header
        // errors count for this test.
        RoutingRuleStore.add(new RoutingRule("validate", null, null, null, new PreRoutingFlags("no", "yes", "yes", null), null));
        try {
            BizDocEnvelope env = envelope(receive(bad));
            assertEquals("Envelope Validation Error", env.getUserStatus());
            assertTrue(env.getErrorSet().getErrorCount() > 0);
            // With the rule in place, the header error marks the envelope and no groups are
            // stored.
            assertEquals(0, docs("X12 Group").size());
        } finally {
            RoutingRuleStore.clear();
        }
        // After the rule is cleared, the same data is split into both groups with no user status.
        BizDocEnvelope env = envelope(receive(bad));
        assertEquals(null, env.getUserStatus());
        assertEquals(2, docs("X12 Group").size());
        // GE and IEA lose all their elements. Each one gets an activity log entry for its missing
        // control element, giving two rows.
        receive(x12("000000102").replace("GE*2*2~IEA*2*000000102~", "GE~IEA~"));
        assertEquals(2, query("SELECT FULLMESSAGE FROM ACTIVITYLOG WHERE FULLMESSAGE LIKE '%<> GE02(null)%' OR FULLMESSAGE LIKE '%<> IEA02(null)%'").size());
    }

    @Test
    public void edifactHeadersFollowTheirSyntaxVersionsSchema() throws Exception {
        // Syntax version 4 with an eight-digit date passes validation against the version 4 header
        // schema.
        String v4 = EDIFACT.replace("UNOA:1", "UNOC:4").replace("240101:1200", "20240101:1200");
        RoutingRuleStore.add(new RoutingRule("validate", null, null, null, new PreRoutingFlags("no", "yes", "yes", null), null));
        try {
            assertEquals(null, envelope(receive(v4)).getUserStatus());
            // Version 3 keeps the eight-digit date, which is too long for its date element. The
            // reference 17 is changed to 18 in both UNB and UNZ.
            BizDocEnvelope env = envelope(receive(v4.replace("UNOC:4", "UNOC:3").replace("+17'", "+18'")));
            assertEquals("Envelope Validation Error", env.getUserStatus());
            assertEquals("[Field S00401 is longer than 6]",
                query("SELECT FULLMESSAGE FROM ACTIVITYLOG WHERE BRIEFMESSAGE = 'Envelope Validation Error'").toString());
        } finally {
            RoutingRuleStore.clear();
        }
    }

    @Test
    public void contentKeepsItsEncoding() throws Exception {
        // The Ö is one byte in ISO-8859-1, so reading it as UTF-8 would change the text.
        String data = x12("000000101").replace("PO1", "P\u00d61");
        IData p = IDataFactory.create(new Object[][] {{"edidata", data.getBytes("ISO-8859-1")}, {"encoding", "ISO-8859-1"}});
        Service.doInvoke("wm.tn", "receive", p);
        BizDocEnvelope env = BizDocStore.getDocument(envelope(p).getInternalId(), true);
        IData out = env.getDocType().createPipeline(env);
        assertEquals("ISO-8859-1", ValuesEmulator.get(out, "encoding"));
        assertEquals(data, ValuesEmulator.get(out, "edidata"));

        // UTF-8 read in chunks of 20480 bytes: the 2-byte character takes bytes 20479 and 20480
        String n9 = "~N9*ZZ*";
        data = x12("000000102");
        // The N9 segment is inserted inside transaction 0001, just before its SE.
        int at = data.indexOf("~SE*3*0001~");
        // The padding makes the text before Ö exactly 20479 characters: at + n9.length() + (20479
        // - at - n9.length()). All of them are one byte in UTF-8, so Ö's first byte is at offset
        // 20479.
        data = data.substring(0, at) + n9 + new String(new char[20479 - at - n9.length()]).replace('\0', 'X') + "\u00d6" + data.substring(at);
        p = IDataFactory.create(new Object[][] {{"edidata", data.getBytes("UTF-8")}});
        Service.doInvoke("wm.tn", "receive", p);
        env = BizDocStore.getDocument(envelope(p).getInternalId(), true);
        assertEquals(data, ValuesEmulator.get(env.getDocType().createPipeline(env), "edidata"));
    }

    @Test
    public void agreementSetsThePersistOrder() throws Exception {
        // With EnvelopeFirst, the IN group, index 1 by NATIVEID, still has the envelope as its
        // parent.
        tpa(IDataFactory.create(new Object[][] {{"documentPersistOrder", "EnvelopeFirst"}}));
        BizDocEnvelope env = envelope(receive(x12("000000101")));
        assertEquals(1, docs("X12 Envelope").size());
        assertEquals(env.getInternalId(), parent(BizDocStore.getDocument((String)docs("X12 Group").get(1), false)));

        // This agreement replaces the previous one. With persistOriginalEnvelope, the second
        // interchange adds one envelope and two groups.
        tpa(IDataFactory.create(new Object[][] {{"persistOriginalEnvelope", "true"}}));
        receive(x12("000000102"));
        assertEquals(2, docs("X12 Envelope").size());
        assertEquals(4, docs("X12 Group").size());
    }

    @Test
    public void validatingRuleChecksTransactions() throws Exception {
        schema850();
        // The rule applies only to the 850 type, and its flags turn on transaction validation.
        RoutingRuleStore.add(new RoutingRule("validate", "X12 4010 850", null, null, new PreRoutingFlags("no", "yes", "yes", null), null));
        try {
            // Removing BEG from the second 850 leaves 0002 without it, so only that transaction is
            // logged.
            receive(x12("000000101").replace("BEG*00*SA*PO2**20240101~", ""));
        } finally {
            RoutingRuleStore.clear();
        }
        assertEquals("[0002]", query("SELECT DISTINCT b.NATIVEID FROM ACTIVITYLOG a JOIN BIZDOC b ON a.RELATEDDOCID = b.DOCID "
            + "WHERE a.BRIEFMESSAGE = 'Transaction Validation Error' AND a.FULLMESSAGE LIKE '%BEG is missing%'").toString());
    }

    /** With the agreement's ControlNumberManagement/VDA/validateStructure, a trailer count that doesn't match is reported. */
    @Test
    public void vdaTrailerCountsAreChecked() throws Exception {
        // Builds the VDA 4905 schema without an envelope, for the agreement's structure check.
        Service.doInvoke("wm.b2b.edi", "SEFParse", IDataFactory.create(new Object[][] {
            {"SEFfileName", "src/test/resources/vda/vda-4905.sef"}, {"EDIDocName", "4905"},
            {"targetSchema", "EDIFFSchema.VDA.V4905_4:T4905"}, {"targetDictionary", "EDIFFSchema.VDA.V4905_4:dictionary"},
            {"includeEnvelope", "false"}}));
        tpa(IDataFactory.create(new Object[][] {{"ControlNumberManagement", IDataFactory.create(new Object[][] {
            {"VDA", IDataFactory.create(new Object[][] {{"validateStructure", "true"}})}})}}));
        String vda = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/vda/lieferabruf.vda")), "UTF-8");
        receive(vda);
        // The first, unchanged file logs no trailer error. The copy with the edited count produces
        // the one row expected below.
        receive(vda.replace("0000002 ", "0000003 "));
        assertEquals("[Control number specified in trailer record 519:Zaehler SA 513 doesnot equal count of records of type 513."
            + " Expected a control number of 2, but received 0000003 [EDIFTN.000010.000143]]",
            query("SELECT FULLMESSAGE FROM ACTIVITYLOG WHERE FULLMESSAGE LIKE '%trailer record%'").toString());
    }

    /**
     * Filled by keep when a rule runs; the routing tests clear it before they receive anything.
     */
    static final List<IData> routed = new ArrayList<IData>();

    /** A processing rule's service: keeps the pipeline it runs on. */
    public static void keep(IData pipeline) {
        routed.add(pipeline);
    }

    /**
     * The rule input that names keep as the processing service.
     */
    static final String KEEP = "serviceName=wm.b2b.editn.ReceiveTest:keep";

    @Test
    public void ruleAddedOnTheStartLineRunsItsServiceOnTheReceiveThatFollows() throws Exception {
        routed.clear();
        try {
            // The rule is added in the same flow, before the receive, so it applies to that
            // receive.
            Server.flow("wm.tn.route:addRule", "docTypeName=X12 Group", KEEP, "wm.tn:receive", "edidata=" + x12("000000101"));
        } finally {
            RoutingRuleStore.clear();
        }
        // The PO and IN groups each run the rule once. The PO group comes first, and its edidata
        // includes its GS segment.
        assertEquals(2, routed.size());
        assertEquals("X12 Group", get(routed.get(0), "bizdoc/DocType"));
        assertTrue(((String)get(routed.get(0), "edidata")).contains("~GS*PO*SENDER1*"));
    }

    @Test
    public void storedTransactionIsViewedFormattedAndDeliveredFromTheStartLine() throws Exception {
        // The %...% inputs refer to earlier outputs in the flow. viewAs loads the first 850, and
        // getDeliveryContent reads the bizdoc that viewAs left in the pipeline.
        IData p = Server.flow("wm.tn:receive", "edidata=" + x12("000000101"),
            "wm.tn.doc:viewAs", "internalId=%envelopeDocuments[0]/groupDocuments[0]/transactionDocuments[0]/docID%",
            "wm.tn.doc:getDeliveryContent", "bizdoc=%bizdoc%");
        assertEquals("X12 4010 850", get(p, "bizdoc/DocType"));
        String content = (String)get(p, "content");
        // The transaction's delivery content includes its group header before the ST segment.
        assertTrue(content, content.contains("~GS*PO*SENDER1*RECEIVER1*20240101*1200*1*X*004010~ST*850*0001~BEG*"));
        assertEquals(content.replace("~", "~\n").trim(), get(p, "contentParts/EDIdata"));
    }

    /** Rules match by type, sender and receiver; documents of a type whose routing switch is off are not routed. */
    @Test
    public void rulesMatchTypeSenderAndReceiverOfRoutedTypes() throws Exception {
        controlNumbers("ProcessNormally"); // partners SENDER1, RECEIVER1; a later step keeps an earlier one's keys
        BizDocType envelopes = BizDocTypeStore.getByName("X12 Envelope", true, true);
        // Routing is switched off for the envelope type, so the envelope rule never runs.
        envelopes.setRouting(false);
        BizDocTypeStore.save(envelopes);
        routed.clear();
        try {
            // The group rule's sender is the receiver, and the 810 rule's receiver is the sender,
            // so neither matches. Only the 850 rule matches both partners, and it runs once for
            // each of the two 850s.
            Server.flow("wm.tn.route:addRule", "docTypeName=X12 Envelope", KEEP,
                "wm.tn.route:addRule", "docTypeName=X12 Group", "senderID=RECEIVER1-INTERNAL-ID-01", KEEP,
                "wm.tn.route:addRule", "docTypeName=X12 4010 810", "senderID=SENDER1-INTERNAL-ID-0001",
                    "receiverID=SENDER1-INTERNAL-ID-0001", KEEP,
                "wm.tn.route:addRule", "docTypeName=X12 4010 850", "senderID=SENDER1-INTERNAL-ID-0001",
                    "receiverID=RECEIVER1-INTERNAL-ID-01", KEEP,
                "wm.tn:receive", "edidata=" + x12("000000101"));
        } finally {
            RoutingRuleStore.clear();
        }
        assertEquals(2, routed.size());
        assertEquals("X12 4010 850", get(routed.get(0), "bizdoc/DocType"));
        assertEquals("X12 4010 850", get(routed.get(1), "bizdoc/DocType"));
    }
}
