package com.wm.edi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wm.b2b.editn.ReceiveTest.docs;
import static wm.b2b.editn.ReceiveTest.query;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.edi.base.util.ConfigManager;
import com.wm.edi.query.QueryAttributeListener;
import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.DocumentInfoSet;
import com.wm.edi.standard.framework.EDIDataSource;
import com.wm.edi.standard.framework.EDIDocument;
import com.wm.edi.standard.tradacoms.TradacomsConfig;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/** Receiving TRADACOMS transmissions through wm.tn:receive (standard framework, TRADACOMS plug-in). */
public class TradacomsReceiveTest {
    /**
     * These are internal partner ids. UNKNOWN is used only as the sender and receiver of the
     * default agreement.
     */
    static final String UNKNOWN = "000000000000000000000000";
    static final String SENDER = "SENDER00000000000000000A";
    static final String RECEIVER = "RECEIVER0000000000000000";

    /** An ORDERS file: header, n details, trailer; messages numbered from first. */
    static String file(int first, int details) {
        // For file(1, 2) the messages are MHD 1 to 4, and FIL=18 becomes the file document id.
        // Each MTR counts its message's segments, for example MHD, TYP, FIL and MTR gives 4. OFT
        // carries the detail count.
        StringBuilder sb = new StringBuilder("MHD=" + first + "+ORDHDR:9'TYP=0430+NEW-ORDERS'FIL=" + (17 + first) + "+1+240101'MTR=4'");
        for (int i = 1; i <= details; i++) {
            sb.append("MHD=" + (first + i) + "+ORDERS:9'CLO=5000000000003'ORD=PO" + i + "::240101'MTR=4'");
        }
        return sb.append("MHD=" + (first + details + 1) + "+ORDTLR:9'OFT=" + details + "'MTR=3'").toString();
    }

    static String stx(String ref) {
        // The sender and receiver codes match the external ids added in freshDatabase. The
        // reference becomes the transmission's document id and STX05.
        return "STX=ANAA:1+5000000000001:SENDER CO+5000000000002:RECEIVER CO+240101:120000+" + ref + "++ORDHDR+'";
    }

    static String rsg(int n, String ref) {
        // The RSG reference must equal the STX reference, or validation reports a mismatch.
        return "MHD=" + n + "+RSGRSG:2'RSG=" + ref + "+5000000000002'MTR=3'";
    }

    /** A transmission of one file of two orders, reconciled. */
    static String transmission(String ref) {
        // The file uses messages 1 to 4 and RSG is message 5, so END=5 is the message count.
        return stx(ref) + file(1, 2) + rsg(5, ref) + "END=5'";
    }

    /** A transmission of one batch of one file of one order. */
    static String batch(String ref) {
        // file(1, 1) uses messages 1 to 3, so EOB=3. RSG is message 4, so END=4.
        return stx(ref) + "BAT=" + ref + "'" + file(1, 1) + "EOB=3'" + rsg(4, ref) + "END=4'";
    }

    @Before
    public void freshDatabase() throws Exception {
        // A random database name gives each test an empty store. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive between connections.
        System.setProperty("tn.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=Derby");
        Server.start();
        // init must run first so that the TRADACOMS Transmission and Batch types exist before
        // anything is received.
        Service.doInvoke("wm.b2b.editn", "init", IDataFactory.create());
        ConfigManager.fireConfigListeners();
        TradacomsConfig.getTradacomsConfig();
        // Files with header ORDHDR in version 9 are stored under this type.
        type("9", "ORDHDR", "TRADACOMS 9 ORDERS");
        ProfileStore.addPartner(SENDER, "Sender");
        ProfileStore.addPartner(RECEIVER, "Receiver");
        // These ids let the STX codes resolve to the two partners.
        ProfileStore.addExternalId(SENDER, ProfileStore.getIDType("Tradacoms Code").intValue(), "5000000000001");
        ProfileStore.addExternalId(RECEIVER, ProfileStore.getIDType("Tradacoms Code").intValue(), "5000000000002");
    }

    static void type(String version, String file, String name) throws Exception {
        EDIBizDocEnvelope t = new EDIBizDocEnvelope("TRADACOMS", version, file);
        t.setName(name);
        BizDocTypeStore.save(t);
    }

    static void tpa(String split, String storage, String action) throws Exception {
        // Control numbers are checked at all three levels. Duplicates and out-of-sequence numbers
        // get the same action.
        IData cn = IDataFactory.create(new Object[][] {{"validateInboundTransmissionControlNumbers", "true"},
            {"validateInboundBatchControlNumbers", "true"}, {"validateInboundFileControlNumbers", "true"},
            {"duplicateControlNumberAction", action}, {"outOfSequenceControlNumberAction", action}});
        IData trad = IDataFactory.create(new Object[][] {{"splitOption", split}, {"storageOption", storage},
            {"ControlNumberManagement", cn}});
        wm.b2b.editn.ReceiveTest.tpa(IDataFactory.create(new Object[][] {{"TRADACOMS", trad}}));
    }

    static BizDocEnvelope receive(String data) throws Exception {
        IData out = Service.doInvoke("wm.tn", "receive", IDataFactory.create(new Object[][] {{"edidata", data}}));
        return (BizDocEnvelope)ValuesEmulator.get(out, "bizdoc");
    }

    static BizDocEnvelope doc(String typeName, int i) throws Exception {
        return BizDocStore.getDocument((String)docs(typeName).get(i), true);
    }

    static String parts(BizDocEnvelope doc) {
        StringBuilder sb = new StringBuilder();
        // Parts are joined as name=content and separated by "|".
        for (int i = 0; i < doc.getContentParts().length; i++) {
            sb.append(i == 0 ? "" : "|").append(doc.getContentParts()[i].getPartName()).append('=')
                .append(new String(doc.getContentParts()[i].getBytes()));
        }
        return sb.toString();
    }

    /** The default agreement from the EDITPA type alone: control numbers not checked, split by file. */
    @Test
    public void transmissionIsSplitIntoFilesRelatedAndPersisted() throws Exception {
        IData p = Server.flow("wm.tn.tpa:createTPA", "senderID=" + UNKNOWN, "receiverID=" + UNKNOWN, "agreementID=EDITPA",
            "IDataTypeName=wm.b2b.editn.TPA:EDITPA", "wm.tn:receive", "edidata=" + transmission("100"));
        BizDocEnvelope env = (BizDocEnvelope)ValuesEmulator.get(p, "bizdoc");
        assertEquals("TRADACOMS Transmission", env.getDocType().getName());
        assertEquals("100", env.getDocumentId());
        assertEquals(SENDER, env.getSenderId());
        assertEquals(RECEIVER, env.getReceiverId());
        assertEquals("Not Validated", env.getStringValue("Envelope CtrlNum Status"));
        // Without a split agreement, the whole transmission is stored as the single part EDIdata.
        assertEquals(transmission("100"), parts(env).substring("EDIdata=".length()));
        assertEquals(1, docs("TRADACOMS Transmission").size());
        assertEquals(1, docs("TRADACOMS 9 ORDERS").size());
        BizDocEnvelope file = doc("TRADACOMS 9 ORDERS", 0);
        // The "18" is FIL=17+1 from file(1, 2).
        assertEquals("18", file.getDocumentId());
        assertEquals("2", file.getStringValue("Detail Message Count"));
    }

    /** The pipeline a stored transmission gives (to its processing rule's service) names the charset it was stored in. */
    @Test
    public void pipelineOfAReceivedTransmissionGivesItsCharset() throws Exception {
        IData out = Service.doInvoke("wm.tn", "receive", IDataFactory.create(new Object[][] {
            {"edidata", transmission("100").getBytes("ISO-8859-1")}, {"encoding", "ISO-8859-1"}}));
        BizDocEnvelope env = (BizDocEnvelope)ValuesEmulator.get(out, "bizdoc");
        assertEquals("ISO-8859-1", ValuesEmulator.get(env.getDocType().createPipeline(env), "encodingUsed"));
    }

    @Test
    public void splitOptionsGiveTheLevelsStored() throws Exception {
        tpa("Transmission", null, "Process Normally");
        receive(batch("101"));
        assertEquals("[1, 0, 0]", "[" + docs("TRADACOMS Transmission").size() + ", " + docs("TRADACOMS Batch").size()
            + ", " + docs("TRADACOMS 9 ORDERS").size() + "]");
        tpa("Batch", null, "Process Normally");
        BizDocEnvelope env = receive(batch("102"));
        assertEquals(1, docs("TRADACOMS Batch").size());
        BizDocEnvelope bat = doc("TRADACOMS Batch", 0);
        assertEquals("102", bat.getDocumentId());
        assertEquals(env.getInternalId(), parent(bat));
        // The batch document has no RSG message, and its END reads 1 instead of 4.
        assertEquals(stx("102") + "BAT=102'" + file(1, 1) + "EOB=3'END=1'", parts(bat).substring("EDIdata=".length()));
        tpa("File", null, "Process Normally");
        receive(batch("103"));
        // Three transmissions and two batches, from 102 and 103, but only 103 was split into
        // files.
        assertEquals("[3, 2, 1]", "[" + docs("TRADACOMS Transmission").size() + ", " + docs("TRADACOMS Batch").size()
            + ", " + docs("TRADACOMS 9 ORDERS").size() + "]");
        BizDocEnvelope file = doc("TRADACOMS 9 ORDERS", 0);
        // The batch at index 1 belongs to transmission 103.
        assertEquals(doc("TRADACOMS Batch", 1).getInternalId(), parent(file));
        assertTrue(parts(file).startsWith("Header=" + stx("103") + "BAT=103'|Header Message=MHD=1+ORDHDR:9'"));
        assertTrue(parts(file).endsWith("|Trailer=EOB=3'END=1'"));
        assertEquals("Valid", file.getStringValue("Group CtrlNum Status"));
    }

    @Test
    public void nMessagesStorageMakesOneDocumentPerDetail() throws Exception {
        tpa("File", "N Messages", "Process Normally");
        receive(transmission("100"));
        assertEquals(2, docs("TRADACOMS 9 ORDERS").size());
        BizDocEnvelope second = doc("TRADACOMS 9 ORDERS", 1);
        // The second detail is renamed Detail 0 in its own document. The RSG message is left out,
        // so END reads 4. The substring drops the leading "Header=" so the comparison starts at
        // the STX text.
        assertEquals(stx("100") + "|Header Message=MHD=1+ORDHDR:9'TYP=0430+NEW-ORDERS'FIL=18+1+240101'MTR=4'"
            + "|Detail 0=MHD=3+ORDERS:9'CLO=5000000000003'ORD=PO2::240101'MTR=4'"
            + "|Trailer Message=MHD=4+ORDTLR:9'OFT=2'MTR=3'|Trailer=END=4'", parts(second).substring("Header=".length()));
    }

    /** A bound attribute is read from each detail's document, the last one too. */
    @Test
    public void nMessagesStorageExtractsTheBoundAttributeOfEachDetail() throws Exception {
        // The schema built here is what the attribute query below reads Detail 0 with.
        Service.doInvoke("wm.b2b.edi", "SEFParse", IDataFactory.create(new Object[][] {
            {"SEFfileName", "src/test/resources/tradacoms/orders.sef"}, {"EDIDocName", "ORDERS"}, {"includeEnvelope", "false"},
            {"targetSchema", "TradSchemas:ORDERS"}, {"targetDictionary", "TradSchemas:dictionary"}}));
        BizDocAttribute attr = new BizDocAttribute("Order Number", null, null, "STRING", false);
        BizDocAttribute.define(attr);
        EDIBizDocEnvelope t = (EDIBizDocEnvelope)BizDocTypeStore.getByName("TRADACOMS 9 ORDERS", true, true);
        t.setAttributeQuery(attr, "/MHD/ORD/ORD01/ORNO01", "Detail 0", "TradSchemas:ORDERS");
        BizDocTypeStore.save(t);
        tpa("File", "N Messages", "Process Normally");
        receive(transmission("100"));
        assertEquals("PO1 PO2", doc("TRADACOMS 9 ORDERS", 0).getStringValue("Order Number") + " "
            + doc("TRADACOMS 9 ORDERS", 1).getStringValue("Order Number"));
    }

    @Test
    public void repeatedTransmissionIsDuplicate() throws Exception {
        tpa("File", null, "Process Normally");
        receive(transmission("100"));
        BizDocEnvelope again = receive(transmission("100"));
        // The duplicate is still processed, and its file, at index 1, is marked too.
        assertEquals("Duplicate", again.getStringValue("Envelope CtrlNum Status"));
        assertEquals("Duplicate", doc("TRADACOMS 9 ORDERS", 1).getStringValue("Transaction CtrlNum Status"));
        // 102 follows 100 with 101 skipped, so it is out of sequence.
        receive(transmission("102"));
        assertEquals("Out Of Sequence", doc("TRADACOMS Transmission", 2).getStringValue("Envelope CtrlNum Status"));

        tpa("File", null, "Reject");
        BizDocEnvelope rejected = receive(transmission("102"));
        assertEquals("Duplicate Control Number", rejected.getStringValue("EDI Status"));
        // This is the status row written for the rejected document.
        assertEquals("[120]", query("SELECT Status FROM EDIRejectedDoc WHERE DocID = '" + rejected.getInternalId() + "'").toString());
        // The rejected 102 adds no file: one from each 100 and one from the first 102.
        assertEquals(3, docs("TRADACOMS 9 ORDERS").size());
    }

    static String parent(BizDocEnvelope doc) {
        for (int i = 0; i < doc.getRelationships().length; i++) {
            // The parent is the source of the relationship that points at this document; there is
            // no parent when none does.
            if (doc.getRelationships()[i].getTo().equals(doc.getInternalId())) {
                return doc.getRelationships()[i].getFrom();
            }
        }
        return null;
    }

    static String errors(BizDocEnvelope doc) {
        StringBuilder sb = new StringBuilder();
        ActivityLogEntry[] e = doc.getErrorSet().getEntries();
        for (int i = 0; i < e.length; i++) {
            // Only type 0 entries count, and envelope validation entries are left out.
            if (e[i].getType() == 0 && !e[i].getBriefMessage().startsWith("Envelope Validation")) {
                sb.append(e[i].getBriefMessage()).append(": ").append(e[i].getFullMessage()).append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    public void countsInMtrEobAndEndAreCheckedWhenValidating() throws Exception {
        tpa("File", null, "Process Normally");
        // This catch-all rule's pre-routing flags turn validation on for every received document.
        RoutingRuleStore.add(new RoutingRule("validate", null, null, null, new PreRoutingFlags("dontcare", "yes", "dontcare", null), null));
        try {
            BizDocEnvelope ok = receive(transmission("100"));
            assertEquals("", errors(ok));
            assertEquals(1, docs("TRADACOMS 9 ORDERS").size());
            // The trailer's MTR goes from 3 to 9 and END from 5 to 7, so both counts disagree.
            BizDocEnvelope bad = receive(transmission("101").replace("OFT=2'MTR=3'", "OFT=2'MTR=9'").replace("END=5'", "END=7'"));
            assertTrue(errors(bad), errors(bad).contains("Segment count reported 9, counted 3"));
            assertTrue(errors(bad), errors(bad).contains("Message count reported 7, counted 5"));
            // A transmission that fails validation is not split into files.
            assertEquals("not split", 1, docs("TRADACOMS 9 ORDERS").size());
            BizDocEnvelope eob = receive(batch("102").replace("EOB=3'", "EOB=2'").replace("END=4'", "END=2'"));
            assertTrue(errors(eob), errors(eob).contains("Message count reported 2, counted 3"));
            BizDocEnvelope rsg = receive(transmission("103").replace("RSG=103", "RSG=99"));
            assertTrue(errors(rsg), errors(rsg).contains("RSGA 99 does not match the transmission reference 103"));
        } finally {
            // The rule is removed even when an assertion fails.
            RoutingRuleStore.clear();
        }
    }

    @Test
    public void reprocessRunsAStoredFileAgain() throws Exception {
        tpa("File", null, "Reject");
        receive(transmission("100"));
        BizDocEnvelope file = doc("TRADACOMS 9 ORDERS", 0);
        EDIBizDocEnvelope type = (EDIBizDocEnvelope)file.getDocType();
        try {
            type.reprocess(file, true, false);
        } catch (Exception e) {
            assertEquals("Functional acknowledgements cannot be generated when reprocessing", e.getMessage());
        }
        // Reprocessing without acknowledgements makes one new file document. It keeps id 18, and
        // its parent is the original file.
        IData[] made = type.reprocess(file, false, false);
        assertEquals(1, made.length);
        assertEquals(2, docs("TRADACOMS 9 ORDERS").size());
        BizDocEnvelope again = doc("TRADACOMS 9 ORDERS", 1);
        assertEquals("18", again.getDocumentId());
        assertEquals(file.getInternalId(), parent(BizDocStore.getDocument(again.getInternalId(), false)));
    }

    /** wm.b2b.editn:reprocess of a rejected duplicate; a refused try (no FA on reprocess) leaves it unlocked. */
    @Test
    public void rejectedDuplicateIsReprocessedAfterARefusedTry() throws Exception {
        tpa("File", null, "Reject");
        receive(transmission("100"));
        // With Reject, the second receipt of 100 is a rejected duplicate.
        String id = "internalID=" + receive(transmission("100")).getInternalId();
        try {
            Server.flow("wm.b2b.editn:reprocess", id, "generateFA=true");
            fail();
        } catch (ServiceException e) {
            assertEquals("Functional acknowledgements cannot be generated when reprocessing", e.getMessage());
        }
        Server.flow("wm.b2b.editn:reprocess", id);
        // The original file plus the one from reprocessing.
        assertEquals(2, docs("TRADACOMS 9 ORDERS").size());
    }

    @Test
    public void queryAttributeListenerCollectsTheQueriedFields() throws Exception {
        EDIDocument doc = new EDIDocument(EDIDataSource.getEDIDataSource(transmission("100").getBytes("UTF-8"), "UTF-8"));
        QueryAttributeListener listener = new QueryAttributeListener();
        listener.addQueryField("STX/STX05");
        listener.addQueryField("STX/STX03/UNTO01");
        // A message can be chosen by its number, as in MHD[2], or by its type, as in MHD[ORDTLR].
        listener.addQueryField("STX/MHD[2]/MHD01");
        listener.addQueryField("STX/MHD[ORDTLR]/MHD02/TYPE01");
        // records nested in a message picked out by its type or number
        listener.addQueryField("STX/MHD[ORDTLR]/MTR/MTR01");
        listener.addQueryField("STX/MHD[3]/MTR/MTR01");
        doc.addEDIDocumentListener(listener);
        doc.buildDocument(true);
        assertEquals("[100]", listener.getValue("STX/STX05").toString());
        assertEquals("[5000000000002]", listener.getValue("STX/STX03/UNTO01").toString());
        assertEquals("[2]", listener.getValue("STX/MHD[2]/MHD01").toString());
        assertEquals("[ORDTLR]", listener.getValue("STX/MHD[ORDTLR]/MHD02/TYPE01").toString());
        // 3 is the trailer's segment count. 4 below is that of message 3, a detail.
        assertEquals("[3]", String.valueOf(listener.getValue("STX/MHD[ORDTLR]/MTR/MTR01")));
        assertEquals("[4]", String.valueOf(listener.getValue("STX/MHD[3]/MTR/MTR01")));
        // Six fields were queried, and each one gets a value.
        assertEquals(6, listener.getValues().size());
    }

    @Test
    public void ediLogWritesJournalEntries() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // The unsupported encoding is reported on System.err, which is restored right after.
            EDIDataSource.getEDIDataSource("STX=".getBytes(), "NO-SUCH-ENCODING");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("[EDI.1.1] Encoding NO-SUCH-ENCODING is not supported"));
    }

    @Test
    public void unexpectedMessageInAFileIsAnError() throws Exception {
        tpa("File", null, "Process Normally");
        BizDocEnvelope env = receive(transmission("100").replace("MHD=3+ORDERS:9", "MHD=3+INVOIC:9"));
        assertTrue(errors(env), errors(env).contains("Unexpected record: MHD"));
    }

    /** Without TradacomsVersions.cnf no version has files and no header is valid. */
    @Test
    public void missingVersionsFileGivesNoFiles() throws Exception {
        System.setProperty(TradacomsConfig.SUPPORTED_VERSIONS_CONFIG_FILE, "no-such-versions.cnf");
        try {
            // reset rereads the configuration, so the property takes effect. The finally block
            // reloads the default file.
            TradacomsConfig.getTradacomsConfig().reset();
            assertNull(TradacomsConfig.getTradacomsConfig().getSupportedFiles("9"));
            assertFalse(TradacomsConfig.getTradacomsConfig().isValidHeader("ORDHDR"));
        } finally {
            System.clearProperty(TradacomsConfig.SUPPORTED_VERSIONS_CONFIG_FILE);
            TradacomsConfig.getTradacomsConfig().reset();
        }
    }

    @Test
    public void subDataOfAReservationLeavesNoFileOpen() throws Exception {
        // The data is written and the stream closed before it is read back.
        Reservation res = ReservationAgent.current().createReservation(0);
        OutputStream out = res.getOutputStream();
        out.write(transmission("100").getBytes("UTF-8"));
        out.close();
        EDIDataSource source = EDIDataSource.getEDIDataSource(res, "UTF-8");
        DocumentInfo info = new DocumentInfo();
        info.setEndPosition(4);
        // /proc/self/fd lists this process's open descriptors, so the count is the same before and
        // after 20 reads only if none is leaked.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals("STX=", new String(source.getSubData(info, "UTF-8").getByteArray(), "UTF-8"));
        }
        assertEquals(open, new File("/proc/self/fd").list().length);
    }

    /** Infos written after the set moves to temporary storage are read back too. */
    @Test
    public void infoSetKeepsAllInfosInLargeMode() throws Exception {
        // Overriding largeDocHandlingEnabled forces the temporary-storage mode.
        DocumentInfoSet set = new DocumentInfoSet("root") {
            protected boolean largeDocHandlingEnabled() {
                return true;
            }
        };
        for (int i = 0; i < 3; i++) {
            DocumentInfo info = new DocumentInfo();
            info.setKey("MHD" + i);
            info.setClosed(true);
            set.writeDocumentInfo(info);
        }
        // closeAll comes before reading, and the keys come back in the order they were written.
        set.closeAll();
        StringBuilder keys = new StringBuilder();
        for (Iterator it = set.getIterator(); it.hasNext();) {
            keys.append(((DocumentInfo)it.next()).getKey());
        }
        assertEquals("MHD0MHD1MHD2", keys.toString());
    }
}
