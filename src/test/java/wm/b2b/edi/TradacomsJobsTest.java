/*
 * Builds two TRADACOMS schemas from one SEF file in start, ORDERS and a batched ORDERSB sharing
 * one dictionary, and reads the sample transmission once. Tests parse with
 * wm.b2b.edi.tradacoms:convertToValues and compose with convertToString, or build a transmission
 * piece by piece with the compose services. Those are called as start, then optional batch and add
 * steps, then end, all on the pipeline that the start step returned. Some tests change the format
 * configuration or the big-document threshold and set them back afterwards, so they touch
 * server-wide state.
 */
package wm.b2b.edi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wm.b2b.EDIJobsTest.doc;
import static wm.b2b.EDIJobsTest.get;
import static wm.b2b.EDIJobsTest.run;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The TRADACOMS jobs (parse, compose, compose step by step) run as services, and the rules they rest on. */
public class TradacomsJobsTest {
    static final String DIR = "src/test/resources/tradacoms/";
    /**
     * Both schemas are created in start; BATCHED places messages inside a BAT batch.
     */
    static final String ORDERS = "TradSchemas:ORDERS";
    static final String BATCHED = "TradSchemas:ORDERSB";
    /**
     * Sample transmission with one segment per line; composed output has no newlines, so
     * comparisons strip them.
     */
    static String data;

    @BeforeClass
    public static void start() throws Exception {
        Server.start();
        for (String set : new String[] {"ORDERS", "ORDERSB"}) {
            // overwriteDictionary lets the second set write into the dictionary the first one just
            // created.
            run("wm.b2b.edi", "SEFParse", "SEFfileName", DIR + "orders.sef", "EDIDocName", set, "targetSchema",
                    "TradSchemas:" + set, "targetDictionary", "TradSchemas:dictionary", "includeEnvelope", "true",
                    "overwriteDictionary", "true");
        }
        data = new String(Files.readAllBytes(new File(DIR + "orders.edi").toPath()), "UTF-8");
    }

    static IData parse(String schema, Object tradacoms, Object... more) throws Exception {
        // Puts the schema and the data first, then copies the extra key/value pairs after them;
        // the data may be a String, bytes or an InputStream.
        Object[] kv = new Object[more.length + 4];
        kv[0] = "TradacomsFFSchema";
        kv[1] = schema;
        kv[2] = "tradacomsData";
        kv[3] = tradacoms;
        System.arraycopy(more, 0, kv, 4, more.length);
        return run("wm.b2b.edi.tradacoms", "convertToValues", kv);
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte until -1, closes the stream, then decodes the bytes as UTF-8.
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Header for the step-by-step tests; each composite is a child document whose parts are joined
     * by colons, so STX01 is written as ANAA:1.
     */
    static final IData STX = doc("STX01", doc("STDS01", "ANAA", "STDS02", "1"),
            "STX02", doc("FROM01", "5000000000001", "FROM02", "SENDER"),
            "STX03", doc("UNTO01", "5000000000002", "UNTO02", "RECEIVER"),
            "STX04", doc("TRDT01", "200101", "TRDT02", "120000"), "STX05", "REF1");

    static IData message(String number, String clo) {
        // One MHD message with a CLO holding the given code and an empty MTR; compose counts MHD,
        // CLO and MTR and writes MTR=3.
        return doc("MHD", new IData[] {doc("MHD01", number, "MHD02", doc("TYPE01", "ORDERS", "TYPE02", "9"),
                "CLO", doc("CLO01", clo), "MTR", doc())});
    }

    @Test
    public void convertToValuesParsesATransmission() throws Exception {
        IData p = parse(ORDERS, data, "validate", "true");
        IData v = (IData)get(p, "TradacomsValues");
        assertEquals("5000000000002", get(v, "STX/STX03/UNTO01"));
        assertEquals("ORDERS", get(v, "STX/STX07"));
        // The sample holds two MHD messages.
        assertEquals(2, ((IData[])get(v, "STX/MHD")).length);
        assertEquals("SKU2", get(v, "STX/MHD[0]/OLD[1]/OLD02"));
        assertEquals("3", get(v, "STX/MHD[1]/MTR/MTR01"));
        assertEquals("2", get(v, "STX/END/END01"));
        assertEquals("true", get(p, "isValid"));
        assertNull(get(p, "errors"));
        // bytes and streams give the same
        byte[] bytes = data.getBytes("UTF-8");
        // Byte and stream inputs are compared through toString, since each parse makes new
        // documents.
        assertEquals(v.toString(), get(parse(ORDERS, bytes), "TradacomsValues").toString());
        assertEquals(v.toString(), get(parse(ORDERS, new ByteArrayInputStream(bytes)), "TradacomsValues").toString());
    }

    @Test
    public void releaseCharacterKeepsSeparatorsInValues() throws Exception {
        IData v = (IData)get(parse(ORDERS, data), "TradacomsValues");
        // The sample escapes + and : with the release character ?, which parsing removes.
        assertEquals("ACME+SONS", get(v, "STX/MHD[0]/CLO/CLO02"));
        assertEquals("PO1:A", get(v, "STX/MHD[0]/ORD/ORD01/ORNO01"));
        ValuesEmulator.put((IData)get(v, "STX/MHD[1]/CLO"), "CLO02", "A'B=C?D");
        // Compose escapes every separator and the release character itself, so A'B=C?D is written
        // as A?'B?=C??D.
        String s = (String)get(run("wm.b2b.edi.tradacoms", "convertToString", "Values", v, "TradacomsFFSchema",
                ORDERS), "string");
        assertTrue(s, s.contains("CLO=124+A?'B?=C??D'"));
        // Parsing the composed text gives back the original value.
        v = (IData)get(parse(ORDERS, s), "TradacomsValues");
        assertEquals("A'B=C?D", get(v, "STX/MHD[1]/CLO/CLO02"));
    }

    @Test
    public void convertToStringComposesItBackWithTotals() throws Exception {
        IData v = (IData)get(parse(ORDERS, data), "TradacomsValues");
        // MTR01 and END01, whether removed or emptied, are filled in by compose; since the result
        // equals the sample, the computed totals match the ones it held.
        ValuesEmulator.remove((IData)get(v, "STX/MHD[0]/MTR"), "MTR01");
        ValuesEmulator.put((IData)get(v, "STX/MHD[1]/MTR"), "MTR01", "");
        ValuesEmulator.remove((IData)get(v, "STX/END"), "END01");
        IData p = run("wm.b2b.edi.tradacoms", "convertToString", "Values", v, "TradacomsFFSchema", ORDERS,
                "countSegments", "true");
        assertEquals(data.replace("\n", ""), get(p, "string"));
        // countSegments=true also returns the number of segments, 11 for the sample.
        assertEquals("11", get(p, "segmentCount"));
        // totals given are kept
        ValuesEmulator.put((IData)get(v, "STX/END"), "END01", "7");
        String s = (String)get(run("wm.b2b.edi.tradacoms", "convertToString", "Values", v, "TradacomsFFSchema",
                ORDERS), "string");
        assertTrue(s, s.endsWith("MTR=3'END=7'"));
    }

    @Test
    public void formatServicesApplyOnParseAndWithFormatInfoOnCompose() throws Exception {
        File format = new File(Server.getResources().getPackageConfigDir("WmEDI"), "format.xml");
        byte[] text = Files.readAllBytes(format.toPath());
        // Replaces the package's format.xml with a config that enables the date and decimal format
        // services, then reloads it; the finally block writes back the original bytes and reloads
        // again.
        Files.write(format.toPath(), ("<FormatConfig><FormatService name=\"formatDate6\" isEnabled=\"true\""
                + " applyFormat=\"true\"/><FormatService name=\"formatDecimal\" isEnabled=\"true\""
                + " applyFormat=\"true\" externalFormatString=\"0.00\"/></FormatConfig>").getBytes("UTF-8"));
        wm.b2b.edi.util.formatServices.Config.load();
        try {
            IData v = (IData)get(parse(ORDERS, data), "TradacomsValues");
            // With the date format enabled, ORD02 parses as 01/01/20.
            assertEquals("01/01/20", get(v, "STX/MHD[0]/ORD/ORD02"));
            assertEquals("12.5", get(v, "STX/MHD[0]/OLD[0]/OLD04"));
            ValuesEmulator.put((IData)get(v, "STX/MHD[0]/OLD[0]"), "OLD04", "12,5");
            // DecimalCharacter , tells compose that 12,5 uses a comma; with the external format
            // 0.00 it is written as 12,50.
            String s = (String)get(run("wm.b2b.edi.tradacoms", "convertToString", "Values", v, "TradacomsFFSchema",
                    ORDERS, "FormatInfo", doc("DecimalCharacter", ",")), "string");
            assertTrue(s, s.contains("+200101'OLD=1+SKU1+10+12,50'"));
        } finally {
            Files.write(format.toPath(), text);
            wm.b2b.edi.util.formatServices.Config.load();
        }
    }

    @Test
    public void composeBuildsATransmissionStepByStep() throws Exception {
        // past the large-document threshold the transmission is kept in a temporary file
        templateMgr.setBigDocThreshold("100");
        // The start step returns the pipeline that carries TradacomsTransmission; the add and end
        // steps below run on this same p.
        IData p = run("wm.b2b.edi.tradacoms.compose", "startTradacomsTransmission", "STX", STX);
        // The batch step gets its own input document, and its output is discarded, yet the later
        // steps on p still see the batch, as the EOB in the result shows.
        Service.doInvoke("wm.b2b.edi.tradacoms.compose", "startTradacomsBatch",
                doc("TradacomsTransmission", get(p, "TradacomsTransmission"), "BAT", doc("BAT01", "B1")));
        for (String n : new String[] {"1", "2"}) {
            // Each add puts one message into p with startAt BAT, so the values are composed from
            // the BAT level of the batched schema.
            ValuesEmulator.put(p, "Values", message(n, "12" + n));
            ValuesEmulator.put(p, "TradacomsFFSchema", BATCHED);
            ValuesEmulator.put(p, "startAt", "BAT");
            Service.doInvoke("wm.b2b.edi.tradacoms.compose", "addToTradacomsTransmission", p);
        }
        // End writes the batch trailer EOB=2, then an RSGRSG reconciliation message numbered 3 and
        // END=3, and leaves the text in inputStream.
        Service.doInvoke("wm.b2b.edi.tradacoms.compose", "endTradacomsTransmission", p);
        // Puts back the threshold taken from the EDIBigDocThreshold system property.
        templateMgr.setBigDocThreshold(System.getProperty("EDIBigDocThreshold"));
        // With the threshold at 100, the transmission was kept in a temporary file, so the stream
        // reads from a file.
        assertTrue(get(p, "inputStream") instanceof FileInputStream);
        String s = read((InputStream)get(p, "inputStream"));
        assertEquals("STX=ANAA:1+5000000000001:SENDER+5000000000002:RECEIVER+200101:120000+REF1'BAT=B1'"
                + "MHD=1+ORDERS:9'CLO=121'MTR=3'MHD=2+ORDERS:9'CLO=122'MTR=3'EOB=2'"
                + "MHD=3+RSGRSG:2'RSG=REF1+5000000000002'MTR=3'END=3'", s);
        // The composed text parses and validates against the batched schema.
        IData v = (IData)get(parse(BATCHED, s, "validate", "true"), "TradacomsValues");
        assertEquals("122", get(v, "STX/BAT/MHD[1]/CLO/CLO01"));
        assertEquals("2", get(v, "STX/BAT/EOB/EOB01"));
        // the reconciliation message names the receiver's code, as the TN parse side checks
        assertEquals("5000000000002", get(v, "STX/BAT/MHD[2]/RSG/RSG02"));
        assertEquals("3", get(v, "STX/END/END01"));
    }

    @Test
    public void composeWritesToAFileAndMayLeaveOutRSGRSG() throws Exception {
        File f = new File("target/tradacoms-out.txt");
        IData p = run("wm.b2b.edi.tradacoms.compose", "startTradacomsTransmission", "STX", STX, "outputFileName",
                f.getPath(), "includeRSGRSG", "false");
        ValuesEmulator.put(p, "Values", message("1", "121"));
        ValuesEmulator.put(p, "TradacomsFFSchema", ORDERS);
        ValuesEmulator.put(p, "startAt", "STX");
        Service.doInvoke("wm.b2b.edi.tradacoms.compose", "addToTradacomsTransmission", p);
        Service.doInvoke("wm.b2b.edi.tradacoms.compose", "endTradacomsTransmission", p);
        String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(s, s.endsWith("+REF1'MHD=1+ORDERS:9'CLO=121'MTR=3'END=1'"));
        // inputStream yields the same text that was written to the file.
        assertEquals(s, read((InputStream)get(p, "inputStream")));
    }

    @Test
    public void validationErrorsAsAskedAndIterate() throws Exception {
        // Emptying the first field of the second message's CLO makes the transmission invalid.
        String bad = data.replace("CLO=124'", "CLO=+X'");
        IData p = parse(ORDERS, bad, "validate", "true", "returnErrors", "asArray");
        assertEquals("false", get(p, "isValid"));
        assertEquals("12", get(p, "errors[0]/errorCode"));
        // With returnErrors asArray, errors appear only in the top-level list, and none are
        // attached to the message.
        assertNull(get(p, "TradacomsValues/STX/MHD[1]/errors"));
        // A second fault in the first message, with returnErrors both and maxErrors 1: a single
        // error is kept, and it is also attached to the OLD segment where it was found.
        p = parse(ORDERS, bad.replace("OLD=2+SKU2+5", "OLD=2++5"), "validate", "true", "returnErrors", "both",
                "maxErrors", "1");
        assertEquals(1, ((IData[])get(p, "errors")).length);
        assertEquals(1, ((IData[])get(p, "TradacomsValues/STX/MHD[0]/OLD[1]/errors")).length);
        // iterate: one transmission per call
        p = parse(ORDERS, data + data.replace("REF1", "REF2"), "iterate", "true");
        assertEquals("REF1", get(p, "TradacomsValues/STX/STX05"));
        assertTrue(get(p, "ffIterator") != null);
        // Calling again on the same pipeline continues from the ffIterator, which is removed after
        // the last transmission.
        p = Service.doInvoke("wm.b2b.edi.tradacoms", "convertToValues", p);
        assertEquals("REF2", get(p, "TradacomsValues/STX/STX05"));
        assertNull(get(p, "ffIterator"));
    }

    @Test
    public void composeFailsWhenTheOutputCannotBeWritten() throws Exception {
        // a full device: opened at the start, where the STX is still buffered; a message past the buffer and
        // the END's close write to it
        IData p = run("wm.b2b.edi.tradacoms.compose", "startTradacomsTransmission", "STX", STX, "outputFileName",
                "/dev/full");
        // A CLO code of 9000 '1' characters, built from an array of NUL chars.
        ValuesEmulator.put(p, "Values", message("1", new String(new char[9000]).replace('\0', '1')));
        ValuesEmulator.put(p, "TradacomsFFSchema", ORDERS);
        ValuesEmulator.put(p, "startAt", "STX");
        // Writes to /dev/full fail with no space left, so both steps throw that message and no
        // inputStream is left in p.
        for (String step : new String[] {"addToTradacomsTransmission", "endTradacomsTransmission"}) {
            try {
                Service.doInvoke("wm.b2b.edi.tradacoms.compose", step, p);
                fail(step);
            } catch (ServiceException e) {
                assertEquals("No space left on device", e.getMessage());
            }
        }
        assertNull(get(p, "inputStream"));
    }

    @Test
    public void convertToValuesErrorPaths() throws Exception {
        // Each case gives the schema, which input to spoil, and the expected message.
        String[][] cases = {
            {"TradSchemas:none", "", "Flat file schema TradSchemas:none does not exist"},
            {ORDERS, "maxErrors", "maxErrors x is not a number"},
            {ORDERS, "keepResults", "Neither validate nor keepResults is set: nothing to return"},
        };
        for (String[] c : cases) {
            try {
                // maxErrors=x and keepResults=false are each set only in their own case; the other
                // cases get valid values.
                parse(c[0], data, "maxErrors", c[1].equals("maxErrors") ? "x" : "1", "keepResults",
                        c[1].equals("keepResults") ? "false" : "true");
                fail(c[2]);
            } catch (ServiceException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
        try {
            // Without tradacomsData, the service refuses to run.
            run("wm.b2b.edi.tradacoms", "convertToValues", "TradacomsFFSchema", ORDERS);
            fail();
        } catch (ServiceException e) {
            assertEquals("No data to parse was given", e.getMessage());
        }
    }
}
