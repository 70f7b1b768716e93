/*
 * Builds an IDoc flat-file schema once, before any test, from the description file named by a
 * system property, then checks it by parsing the sample orders IDoc with convertToValues. start
 * fills the shared orders text and creates the schema and its dictionary under idoc.schemas, so
 * both parsing tests depend on it having run first. The last test calls createTemplate with
 * missing or unknown inputs and reads the error text from $error of the returned pipeline, then
 * checks that no idoc.bad folder was written.
 */
package wm.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wm.b2b.EDIJobsTest.get;
import static wm.b2b.EDIJobsTest.run;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** createIDOCtemplate: an SAP IDoc type to a fixed-position flat-file schema, which then parses IDoc flat files. */
public class IDOCtemplateTest {
    /**
     * Test resources holding the IDoc description (orders.idoc) and the sample IDoc flat file
     * (orders.txt).
     */
    static final String DIR = "src/test/resources/idoc/";
    /**
     * Sample IDoc text, read once in start; tests split it on newlines and reuse single lines.
     */
    static String orders;

    @BeforeClass
    public static void start() throws Exception {
        Server.start();
        // Set before the template is created, because the IDoc description is read from this file.
        System.setProperty("sap.idoc.description", DIR + "orders.idoc");
        // Creates ORDERS01 and its dictionary in the idoc.schemas folder; the first test checks
        // that both .ser files appear under ns/idoc/schemas.
        createTemplate("serverName", "SAP1", "IDOCname", "ORDERS01", "packageName", "WmEDI",
                "targetFolder", "idoc.schemas", "targetDictionary", "idoc.schemas:dictionary");
        // Read only after the schema exists; the parsing tests all reuse this text.
        orders = new String(Files.readAllBytes(new File(DIR + "orders.txt").toPath()), "UTF-8");
    }

    static IData createTemplate(Object... kv) throws Exception {
        // Passes the key/value pairs as inputs to wm.b2b.edi:createIDOCtemplate and returns the
        // run helper's result pipeline.
        return run("wm.b2b.edi", "createIDOCtemplate", kv);
    }

    @Test
    public void createIDOCtemplateSavesASchemaThatParsesAnIDoc() throws Exception {
        File ns = new File(System.getProperty("watt.server.home"), "ns/idoc/schemas");
        assertTrue(new File(ns, "ORDERS01.ser").exists() && new File(ns, "dictionary.ser").exists());
        // validate=true makes the parse report isValid; values are reached by slash path, and [n]
        // picks the n-th occurrence of a repeating segment.
        IData p = run("wm.b2b.edi", "convertToValues", "EDIFFSchema", "idoc.schemas:ORDERS01", "edidata", orders,
                "validate", "true");
        assertEquals("true", get(p, "isValid"));
        assertEquals("0000000000004711", get(p, "EDIValues/EDI_DC40/DOCNUM"));
        assertEquals("4500001234", get(p, "EDIValues/E2HEAD/ORDNO"));
        assertEquals("EUR", get(p, "EDIValues/E2HEAD/CURCY"));
        assertEquals("000003", get(p, "EDIValues/E2ITEM[0]/E2SCHED[0]/SEGNUM"));
        assertEquals("20261218", get(p, "EDIValues/E2ITEM[0]/E2SCHED[1]/EDATU"));
        assertEquals("handle with care", get(p, "EDIValues/E2ITEM[0]/E2TEXT/TDLINE"));
        // Fixed-position fields keep their padding, so MATNR comes back as MAT-2 plus five spaces,
        // filling ten characters.
        assertEquals("MAT-2     ", get(p, "EDIValues/E2ITEM[1]/MATNR"));
        assertEquals("2", get(p, "EDIValues/E2SUMM/SUMME"));
    }

    /** Children belong under their parent segment (PARSEG/PARFLG); the schema's occurrences are checked. */
    @Test
    public void segmentsNestUnderTheirParentAndOccurAsDescribed() throws Exception {
        // Lines are picked out by index to build inputs in which a segment is out of place or
        // repeated too often.
        String[] l = orders.split("\n");
        // The line at index 3 is given without the one at index 2, so it is not nested under a
        // parent and comes back as unDefData, while the rest still parses.
        IData p = run("wm.b2b.edi", "convertToValues", "EDIFFSchema", "idoc.schemas:ORDERS01",
                "edidata", l[0] + "\n" + l[1] + "\n" + l[3] + "\n" + l[7] + "\n");
        assertEquals(l[3] + "\n", get(p, "EDIValues/unDefData"));
        assertEquals("2", get(p, "EDIValues/E2SUMM/SUMME"));

        // Repeating the line at index 3 pushes E2SCHED past its limit of 2, and ending before
        // E2SUMM leaves that mandatory record out; the errors come back in that order.
        p = run("wm.b2b.edi", "convertToValues", "EDIFFSchema", "idoc.schemas:ORDERS01", "validate", "true",
                "edidata", l[0] + "\n" + l[1] + "\n" + l[2] + "\n" + l[3] + "\n" + l[3] + "\n" + l[4] + "\n");
        IData[] errors = (IData[])get(p, "errors");
        assertEquals("false", get(p, "isValid"));
        assertEquals("Record E2SCHED occurs more than 2 times", get(errors[0], "errorMessage"));
        assertEquals("Mandatory record E2SUMM is missing", get(errors[1], "errorMessage"));
        assertEquals(2, errors.length);
    }

    /**
     * serverName and IDOCname are required (000810); an IDoc type SAP doesn't know has no syntax table (000812);
     * a segment whose parent segment isn't open is an error.
     */
    @Test
    public void requiredInputsAndUnknownIDocType() throws Exception {
        // Without serverName the call fails with message code 000810; only the end of the message
        // is compared.
        assertTrue(((String)get(createTemplate("IDOCname", "ORDERS01", "targetFolder", "idoc.bad"), "$error"))
                .endsWith("[EDICOR.000010.000810]"));
        // Without IDOCname the same code comes back, even though IDOCversion is given.
        assertTrue(((String)get(createTemplate("serverName", "SAP1", "IDOCversion", "3", "targetFolder", "idoc.bad"),
                "$error")).endsWith("[EDICOR.000010.000810]"));
        assertEquals("No syntax table defined for 'INVOIC01' [EDICOR.000010.000812]", get(createTemplate(
                "serverName", "SAP1", "IDOCname", "INVOIC01", "targetFolder", "idoc.bad"), "$error"));
        // ORDERS99 is described with an E2ITEM whose parent is not open, so the template is
        // refused with a structure message naming both.
        assertEquals("IDOC structure problem: E2ITEM<>ORDERS99", get(createTemplate(
                "serverName", "SAP1", "IDOCname", "ORDERS99", "targetFolder", "idoc.bad"), "$error"));
        // None of the failed calls may leave an idoc.bad folder behind in the namespace.
        assertTrue(!new File(System.getProperty("watt.server.home"), "ns/idoc/bad").exists());
    }
}
