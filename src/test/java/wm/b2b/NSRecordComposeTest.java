/*
 * Puts a hand-built document type into the namespace store before the tests, then composes EDI
 * text with convertToString from values shaped like it, passing the type's name as nsRecord. The
 * first test checks the stored .ser file and every composed segment. The second checks how values
 * that do not fit the type, and a type name that is not stored, are reported. Both depend on start
 * having stored DOC.
 */
package wm.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wm.b2b.EDIJobsTest.doc;
import static wm.b2b.EDIJobsTest.get;
import static wm.b2b.EDIJobsTest.run;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** convertToString with nsRecord: composing from an IS document type held in the namespace store. */
public class NSRecordComposeTest {
    /**
     * Namespace name under which start stores the document type and compose looks it up.
     */
    static final String DOC = "EDItest.docs:PO850";

    /** A document type: ST with BEG and N1 (ID fields as {code}, a composite), segmentCount and SE. */
    @BeforeClass
    public static void start() throws Exception {
        Server.start();
        // Nested records become segments and composites; values for BEG01 and N101 are then given
        // as documents with a code key, and C040's parts are joined with a colon.
        NSRecord st = record("ST", "ST01", "ST02", record("BEG", record("BEG01", "code"), "BEG02", "BEG03"),
                record("N1", record("N101", "code"), "N102", record("C040", "@composite", "C04001", "C04002")),
                "segmentCount", record("SE", "SE01", "SE02"));
        // Stored under DOC, which the first test shows is written as ns/EDItest/docs/PO850.ser.
        Namespace.current().putNode(DOC, record("PO850", st));
    }

    /**
     * A String becomes an NSField with type 1, and an NSField is added unchanged; records nest by
     * passing one record as a field of another, which works because the records built here are
     * NSFields too.
     */
    static NSRecord record(String name, Object... fields) {
        NSRecord r = new NSRecord(name);
        for (Object f : fields) {
            r.addField(f instanceof NSField ? (NSField)f : new NSField((String)f, 1));
        }
        return r;
    }

    static IData compose(IData values) throws Exception {
        // releaseCharacter ? is put before separators found inside values, so BEG03 PO*1 is
        // written as PO?*1.
        return run("wm.b2b.edi", "convertToString", "Values", values, "nsRecord", DOC, "releaseCharacter", "?");
    }

    @Test
    public void convertToStringComposesFromADocumentTypeInTheStore() throws Exception {
        assertTrue(new File(System.getProperty("watt.server.home"), "ns/EDItest/docs/PO850.ser").exists());
        IData st = doc("ST01", "850", "ST02", "0001",
                "BEG", doc("BEG01", doc("code", "00"), "BEG02", "SA", "BEG03", "PO*1"),
                "N1", new IData[] {doc("N101", doc("code", "ST"), "N102", "Acme", "C040", doc("C04001", "A", "C04002", "B")),
                    doc("N101", doc("code", "BT"), "N102", "Beta")},
                "segmentCount", "9", "SE", doc());
        IData p = compose(doc("ST", st));
        // SE is given empty, yet it comes out as SE*5*0001: 5 counts the segments ST, BEG, N1, N1
        // and SE, and SE02 repeats ST02.
        assertEquals("ST*850*0001\nBEG*00*SA*PO?*1\nN1*ST*Acme*A:B\nN1*BT*Beta\nSE*5*0001\n", get(p, "string"));
        assertNull(get(p, "errorArray"));
    }

    /** A top-level segment that is not a document is reported; a document type not in the store is an error. */
    @Test
    public void valuesNotFittingTheDocumentTypeAndUnknownTypes() throws Exception {
        // ST given as a String where a document is expected yields an empty string and one error,
        // not an exception.
        IData p = compose(doc("ST", "850"));
        assertEquals("", get(p, "string"));
        assertEquals("'850' found instead of IData object [EDICOR.000020.000052]", ((String[])get(p, "errorArray"))[0]);
        try {
            // An nsRecord name that is not in the store throws a ServiceException instead of
            // returning errors.
            run("wm.b2b.edi", "convertToString", "Values", doc(), "nsRecord", "EDItest.docs:none");
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage().contains("User specified ns record doesn't exist"));
        }
    }
}
