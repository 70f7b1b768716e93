package wm.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wm.b2b.EDIJobsTest.get;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** The FA jobs of WmEDI as EDIEnvelopeDocType runs them: generateFA, addICEnvelope[EDIFACT], envelope schemas. */
public class FAJobsTest {
    static final String X12_ENV = "wm.b2b.edi.EDIFFSchema:ICS4X12_large";
    static final String EDIFACT_ENV = "wm.b2b.edi.EDIFFSchema:ICS4UNEDIFACTDEF_large";
    static final IData X12_DELIMS = IDataFactory.create(new Object[][] {{"record", "~"}, {"field", "*"},
        {"subfield", ":"}, {"release", null}});
    static String x12;

    @BeforeClass
    public static void start() throws Exception {
        Server.start();
        EDIJobsTest.sefParse("x12-850.sef", "850", EDIJobsTest.X12, "false");
        EDIJobsTest.sefParse("edifact-orders.sef", "ORDERS", EDIJobsTest.EDIFACT, "false");
        x12 = EDIJobsTest.read("x12-850-2groups.edi");
    }

    /** generateFA with the inputs EDIEnvelopeDocType gives for a group; more overrides them. */
    static IData fa(String data, String level, Object... more) throws Exception {
        Object[] base = {"edidata", data, "encoding", "UTF-8", "FArequest", "yes", "FALevel", level,
            "generateControlNumber", "FromInboundDocument", "addGroups", "true", "ctlNumberWleadingZero", "false",
            "addICEnvelopes", "false", "syntaxErrorStatus", "Rejected", "logicalErrorStatus", "Rejected",
            "childTransactionRejectedStatus", "Rejected"};
        Object[] kv = new Object[base.length + more.length];
        System.arraycopy(base, 0, kv, 0, base.length);
        System.arraycopy(more, 0, kv, base.length, more.length);
        return EDIJobsTest.run("wm.b2b.edi.util", "generateFA", kv);
    }

    static String text(IData p) {
        return ((String[])get(p, "outDocument"))[0];
    }

    @Test
    public void generateFAAnswersAnX12InterchangeWithA997() throws Exception {
        IData p = fa(x12, "TransactionSet", "childTransactionRejectedStatus", "Partially Accepted");
        String fa = text(p);
        assertTrue(fa.startsWith("GS*FA*RECEIVER*SENDER*"));
        assertTrue(fa.contains("*11*X*004010~ST*997*0011~AK1*PO*11~AK2*850*0001~AK5*A~AK2*850*0002~AK5*R*5~"
                + "AK9*P*2*2*1~SE*8*0011~ST*997*0012~AK1*PO*12~AK2*850*0003~AK5*A~AK9*A*1*1*1~SE*6*0012~GE*2*11~"));
        IData env = ((IData[])get(p, "Envelope"))[0];
        assertEquals("000000007", get(env, "ControlNumber"));
        assertEquals("P", get(env, "Status"));
        assertEquals("11", get(env, "Group[0]/ControlNumber"));
        assertEquals("P", get(env, "Group[0]/Status"));
        assertEquals("R", get(env, "Group[0]/Transaction[1]/Status"));
        assertEquals("A", get(env, "Group[1]/Transaction[0]/Status"));
    }

    @Test
    public void generateFAAnswersAnEDIFACTInterchangeWithACONTRL() throws Exception {
        String data = EDIJobsTest.read("edifact-orders.edi").replace("PO?+1001", "PO-1001-FAR-TOO-LONG-FOR-1004-OF-35-CHARS");
        IData p = fa(data, "Element", "addICEnvelopes", "true");
        String fa = text(p);
        assertTrue(fa.startsWith("UNB+UNOA:1+RECEIVER:ZZ+SENDER:ZZ+"));
        assertTrue(fa.contains("+REF1++CONTRL'UNG+CONTRL+RECEIVER:ZZ+SENDER:ZZ+"));
        assertTrue(fa.contains("+REF1+UN+D:3'UNH+REF1+CONTRL:D:3:UN'UCI+REF1+SENDER:ZZ+RECEIVER:ZZ+4'"
                + "UCF+GRP1+SENDER:ZZ+RECEIVER:ZZ+4'UCM+M1+ORDERS:D:96A:UN+4'UCS+2'UCD+39+2'UNT+7+REF1'UNE+1+REF1'"
                + "UNZ+1+REF1'"));
        assertEquals("R", get(p, "Envelope[0]/Status"));
        assertEquals("GRP1", get(p, "Envelope[0]/Group[0]/ControlNumber"));
        assertEquals("R", get(p, "Envelope[0]/Group[0]/Transaction[0]/Status"));
    }

    @Test
    public void addICEnvelopeWrapsTheFAWithSwappedPartiesAndTheInboundDelimiters() throws Exception {
        IData p = EDIJobsTest.run("wm.b2b.edi.util", "addICEnvelope", "documents",
                new String[] {"GS*FA*R*S*20230101*1200*5*X*004010~ST*997*0001~SE*2*0001~GE*1*5~"},
                "ctlVersion", "00401", "receiver", "SENDER", "receiverQual", "ZZ", "sender", "RECEIVER",
                "senderQual", "01", "ctlFromTable", "false", "authQual", "00", "authInfo", "", "securityQual", "00",
                "securityInfo", "", "repSeparator", "U", "ctlNumber", "7", "testIndicator", "T",
                "ctlNumberWleadingZero", "false", "delimiters", X12_DELIMS);
        String out = (String)get(p, "outDocument");
        assertTrue(out.startsWith("ISA*00*          *00*          *01*RECEIVER       *ZZ*SENDER         *"));
        assertTrue(out.contains("*U*00401*000000007*0*T*:~GS*FA*"));
        assertTrue(out.endsWith("GE*1*5~IEA*1*000000007~"));
        IData v = (IData)get(EDIJobsTest.run("wm.b2b.edi", "convertToValues", "edidata", out, "EDIFFSchema", X12_ENV),
                "EDIValues");
        assertEquals("01", get(v, "ISA/ISA05/code"));
        // without ctlNumber a new one of 9 digits
        p = EDIJobsTest.run("wm.b2b.edi.util", "addICEnvelope", "documents", new String[0], "delimiters", X12_DELIMS);
        assertTrue(((String)get(p, "outDocument")).matches("ISA\\*00\\*.*\\*U\\*00401\\*\\d{9}\\*0\\*P\\*:~IEA\\*0\\*\\d{9}~"));
    }

    @Test
    public void addICEnvelopeEDIFACTWritesUNBAndUNZ() throws Exception {
        IData delims = IDataFactory.create(new Object[][] {{"record", "~"}, {"field", "*"}, {"subfield", "|"},
            {"release", "#"}});
        IData p = EDIJobsTest.run("wm.b2b.edi.util", "addICEnvelopeEDIFACT", "documents",
                new String[] {"UNH*1*CONTRL|D|3|UN~UCI*R1*S*R*7~UNT*3*1~"}, "ctlVersion", "D96A",
                "receiverId", "SENDER", "receiverQual", "ZZ", "senderId", "RECEIVER", "senderQual", "14",
                "ctlFromTable", "false", "syntaxId", "UNOC", "syntaxVersion", "3", "receiverInternalId", "IN",
                "receiverInternalSubId", "SUB", "senderInternalId", "OUT", "senderInternalSubId", null,
                "ICreference", "42", "password", null, "passwordQual", null, "applReference", "CONTRL",
                "ackRequested", "", "agreementId", "AG", "testIndicator", "1", "ctlNumberWleadingZero", "true",
                "delimiters", delims);
        String out = (String)get(p, "outDocument");
        assertTrue(out.startsWith("UNA|*.# ~UNB*UNOC|3*RECEIVER|14|OUT*SENDER|ZZ|IN|SUB*"));
        assertTrue(out.contains("*000000042**CONTRL***AG*1~UNH*1*CONTRL"));
        assertTrue(out.endsWith("UNT*3*1~UNZ*1*000000042~"));
        IData v = (IData)get(EDIJobsTest.run("wm.b2b.edi", "convertToValues", "edidata", out, "EDIFFSchema",
                EDIFACT_ENV, "iterator", "true"), "EDIValues");
        assertEquals("SUB", get(v, "UNB/UNB03/S00304"));
        assertEquals("1", get(v, "UNB/UNB11"));
        // without delimiters: ' + : ? and no UNA
        p = EDIJobsTest.run("wm.b2b.edi.util", "addICEnvelopeEDIFACT", "documents", new String[0], "ICreference", "1");
        assertTrue(((String)get(p, "outDocument")).startsWith("UNB+"));
    }

    @Test
    public void envelopeSchemasGiveWhatTheEnvelopeTypeReads() throws Exception {
        IData isa = (IData)get(EDIJobsTest.run("wm.b2b.edi", "convertToValues", "edidata", x12, "iterator", "true",
                "keepResults", "true", "validate", "false", "returnErrors", "inResults", "EDIFFSchema", X12_ENV),
                "EDIValues/ISA");
        assertEquals("00", get(isa, "ISA01/code"));
        assertEquals("          ", get(isa, "ISA02"));
        assertEquals("00", get(isa, "ISA03/code"));
        assertEquals("U", get(isa, "ISA11/code"));
        assertEquals("00401", get(isa, "ISA12/code"));
        assertEquals("000000007", get(isa, "ISA13"));
        assertEquals("T", get(isa, "ISA15/code"));
        assertEquals("~", get(isa, "@delimiters/record"));
        assertNull(get(isa, "GS"));
        IData unb = (IData)get(EDIJobsTest.run("wm.b2b.edi", "convertToValues", "edidata",
                "UNB+UNOC:4:D96A:X:1+S:ZZ:RS+R:ZZ:IR:SUB+230101:1200+REF1+PW:AA+APP+A+1+AG+1'UNH+M1+ORDERS:D:96A:UN'"
                + "BGM+220'UNT+2+M1'UNZ+1+REF1'", "iterator", "true", "keepResults", "true", "validate", "false",
                "returnErrors", "inResults", "EDIFFSchema", EDIFACT_ENV), "EDIValues/UNB");
        assertEquals("D96A", get(unb, "UNB01/S00103"));
        assertEquals("1", get(unb, "UNB01/S00105"));
        assertEquals("RS", get(unb, "UNB02/S00203"));
        assertEquals("SUB", get(unb, "UNB03/S00304"));
        assertEquals("AA", get(unb, "UNB06/S00502"));
        assertEquals("REF1", get(unb, "UNB05"));
        assertEquals("AG", get(unb, "UNB10"));
        assertEquals("'", get(unb, "@delimiters/record"));
    }

    @Test
    public void faLevelsReportGroupsTransactionsSegmentsElements() throws Exception {
        String fa = text(fa(x12, "Default"));
        assertTrue(fa.contains("AK1*PO*11~AK9*R*2*2*1~SE*4*0011~"));
        assertFalse(fa.contains("AK2"));
        assertNull(get(fa(x12, "Default"), "Envelope[0]/Group[0]/Transaction"));
        fa = text(fa(x12, "Segment"));
        assertTrue(fa.contains("AK2*850*0002~AK3*BEG*2**8~AK3*PO1*4**8~AK5*R*5~"));
        fa = text(fa(x12, "Element"));
        assertTrue(fa.contains("AK2*850*0002~AK3*BEG*2**8~AK4*3**5~AK3*PO1*4**8~AK4*6:2**5~AK5*R*5~"));
        String edifact = EDIJobsTest.read("edifact-orders.edi");
        fa = text(fa(edifact, "Default", "addGroups", "false"));
        assertTrue(fa.startsWith("UNH+REF1+CONTRL:D:3:UN'UCI+REF1+SENDER:ZZ+RECEIVER:ZZ+7'UNT+3+REF1'"));
        fa = text(fa(edifact, "TransactionSet", "addGroups", "false", "MessageIdentifier",
                IDataFactory.create(new Object[][] {{"S00902", "4"}, {"S00903", "1"}})));
        assertTrue(fa.startsWith("UNH+REF1+CONTRL:4:1:UN'UCI+REF1+SENDER:ZZ+RECEIVER:ZZ+7'UCF+GRP1+"));
        assertTrue(fa.contains("UCM+M1+ORDERS:D:96A:UN+7'UNT+5+REF1'"));
    }

    @Test
    public void rejectionRulesGiveTheStatuses() throws Exception {
        IData p = fa(x12, "TransactionSet", "syntaxErrorStatus", "Accepted, But Errors Were Noted");
        assertEquals("E", get(p, "Envelope[0]/Group[0]/Transaction[1]/Status"));
        assertEquals("E", get(p, "Envelope[0]/Group[0]/Status"));
        assertTrue(text(p).contains("AK5*E*5~AK9*E*2*2*2~"));
        // a trailer count that does not match is a logical error
        String bad = x12.replace("SE*5*0003", "SE*9*0003");
        p = fa(bad, "TransactionSet", "logicalErrorStatus", "Accepted");
        assertTrue(text(p).contains("AK2*850*0003~AK5*A*4~AK9*A*1*1*1~"));
        p = fa(bad, "TransactionSet");
        assertTrue(text(p).contains("AK5*R*4~AK9*R*1*1*0~"));
        // all rejected gives R whatever the child rule
        p = fa(x12.replace("BEG*00*SA*PO-1*", "BEG*00*SA*PO-1-MUCH-TOO-LONG-FOR-BEG03*"), "TransactionSet",
                "childTransactionRejectedStatus", "Partially Accepted");
        assertEquals("R", get(p, "Envelope[0]/Group[0]/Status"));
        assertEquals("P", get(p, "Envelope[0]/Status"));
    }

    @Test
    public void envelopeErrorsAndUnknownTransactions() throws Exception {
        // no schema for the transaction: not supported
        String fa = text(fa(x12.replace("ST*850*0003", "ST*999*0003"), "TransactionSet"));
        assertTrue(fa.contains("AK2*999*0003~AK5*R*1~AK9*R*1*1*0~"));
        // missing trailer SE, group trailer that does not match
        fa = text(fa(x12.replace("SE*5*0001~", "").replace("GE*1*12", "GE*2*13"), "TransactionSet"));
        assertTrue(fa.contains("AK2*850*0001~AK5*R*2~"));
        assertTrue(fa.contains("AK9*R*2*1*1*4~"));
        // new control numbers
        fa = text(fa(x12, "Default", "generateControlNumber", "Random", "ctlNumberWleadingZero", "true"));
        assertTrue(fa.matches("GS\\*FA\\*RECEIVER\\*SENDER\\*\\d{8}\\*\\d{4}\\*\\d{9}\\*X\\*004010~ST\\*997\\*0001~.*"));
        try {
            fa("no EDI", "Default");
            fail();
        } catch (ServiceException e) {
            assertEquals("edidata is not an X12 or EDIFACT interchange", e.getMessage());
        }
    }
}
