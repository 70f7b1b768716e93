package wm.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** The FA jobs of WmEDI as EDIEnvelopeDocType runs them (generateFA, addICEnvelope[EDIFACT], envelope schemas). */
public class FAJobsTest {
    static final String X12_ENV = "wm.b2b.edi.EDIFFSchema:ICS4X12_large";
    static final String EDIFACT_ENV = "wm.b2b.edi.EDIFFSchema:ICS4UNEDIFACTDEF_large";

    @BeforeClass
    public static void start() throws Exception {
        Server.start();
        EDIJobsTest.sefParse("x12-850.sef", "850", EDIJobsTest.X12, "false");
        EDIJobsTest.sefParse("edifact-orders.sef", "ORDERS", EDIJobsTest.EDIFACT, "false");
    }

    static IData fa(String data, String level, Object... more) throws Exception {
        Object[] kv = new Object[more.length + 18];
        Object[] base = {"edidata", data, "encoding", "UTF-8", "FArequest", "yes", "FALevel", level,
            "generateControlNumber", "FromInboundDocument", "addGroups", "true", "ctlNumberWleadingZero", "false",
            "addICEnvelopes", "false", "syntaxErrorStatus", "Rejected"};
        System.arraycopy(base, 0, kv, 0, 18);
        System.arraycopy(more, 0, kv, 18, more.length);
        return EDIJobsTest.run("wm.b2b.edi.util", "generateFA", kv);
    }

    static String text(IData p) {
        return ((String[])EDIJobsTest.get(p, "outDocument"))[0];
    }

    static Object get(IData p, String path) {
        return EDIJobsTest.get(p, path);
    }

    @Test
    public void generateFAAnswersAnX12InterchangeWithA997() throws Exception {
        IData p = fa(EDIJobsTest.read("x12-850-2groups.edi"), "Default");
        System.out.println(text(p));
        System.out.println(p);
    }

    @Test
    public void generateFAAnswersAnEDIFACTInterchangeWithACONTRL() throws Exception {
        IData p = fa(EDIJobsTest.read("edifact-orders.edi").replace("PO?+1001", "PO?+1001-THIS-IS-FAR-TOO-LONG-FOR-1004-WHICH-IS-35"), "Element", "addICEnvelopes", "true");
        System.out.println(text(p));
        System.out.println(p);
    }

    @Test
    public void envelopeSchemaGivesWhatTheEnvelopeTypeReads() throws Exception {
        IData p = EDIJobsTest.run("wm.b2b.edi", "convertToValues", "edidata", EDIJobsTest.read("x12-850-2groups.edi"), "iterator", "true", "keepResults", "true", "validate", "false", "returnErrors", "inResults", "EDIFFSchema", X12_ENV);
        System.out.println(p);
        p = EDIJobsTest.run("wm.b2b.edi", "convertToValues", "edidata", EDIJobsTest.read("edifact-orders.edi"), "iterator", "true", "keepResults", "true", "validate", "false", "returnErrors", "inResults", "EDIFFSchema", EDIFACT_ENV);
        System.out.println(p);
    }
}
