/*
 * Runs the WmEDI services for SEF parsing, parsing data to values and composing values back to
 * strings, using sample X12, EDIFACT and VDA files, and checks their results field by field. Once
 * per class, the server is started and four flat-file schemas are built from two SEF files; most
 * tests share them. doc and run build a pipeline from key/value pairs and invoke a service. parse
 * calls convertToValues with a schema, data and extra pairs, and get walks a slash path with
 * optional indexes through the result. Some tests also call the lower-level reader EDIin and the
 * SEF class directly.
 */
package wm.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.NodeUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import wm.b2b.edi.EDIin;
import wm.b2b.edi.util.formatServices;

/** The SEF, parse and compose jobs of WmEDI, run as services, and the parser's rules they rest on. */
public class EDIJobsTest {
    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    static final String DIR = "src/test/resources/edi/";
    /**
     * Schema names have the form EDIFFSchema.standard.Vversion:Tdocument. sefParse takes the part
     * before the colon as the folder of the dictionary.
     */
    static final String X12 = "EDIFFSchema.X12.V4010:T850";
    /**
     * Built from the same SEF file with isBigDocTemplate true. The iterate test uses it.
     */
    static final String X12_BIG = "EDIFFSchema.X12.V4010:T850big";
    static final String EDIFACT = "EDIFFSchema.UNEDIFACT.V96A:TORDERS";
    static final String INVOIC = "EDIFFSchema.UNEDIFACT.V96A:TINVOIC";

    /**
     * Runs once, before any test, so every test can rely on the four schemas being saved.
     */
    @BeforeClass
    public static void start() throws Exception {
        Server.start();
        sefParse("x12-850.sef", "850", X12, "false");
        sefParse("x12-850.sef", "850", X12_BIG, "true");
        sefParse("edifact-orders.sef", "ORDERS", EDIFACT, "false");
        sefParse("edifact-orders.sef", "INVOIC", INVOIC, "false");
    }

    /**
     * The dictionary is named after the schema's folder plus :dictionary, for example
     * EDIFFSchema.X12.V4010:dictionary. Both EDIFACT calls name the same dictionary, and
     * overwriteDictionary is true for every call. includeEnvelope true makes the schema start at
     * ISA or UNB.
     */
    static IData sefParse(String file, String doc, String schema, String big) throws Exception {
        return run("wm.b2b.edi", "SEFParse", "SEFfileName", DIR + file, "EDIDocName", doc, "targetSchema", schema,
                "targetDictionary", schema.substring(0, schema.indexOf(':')) + ":dictionary", "includeEnvelope", "true",
                "isBigDocTemplate", big, "overwriteDictionary", "true");
    }

    /** Runs a service on a pipeline of the given key, value pairs. */
    public static IData run(String folder, String service, Object... kv) throws Exception {
        return Service.doInvoke(folder, service, doc(kv));
    }

    /** A document of the given key, value pairs. */
    public static IData doc(Object... kv) {
        // Pairs are read two at a time, so keys must be Strings. An odd count makes the last key
        // read past the end of the array and throw.
        IData d = IDataFactory.create();
        for (int i = 0; i < kv.length; i += 2) {
            ValuesEmulator.put(d, (String)kv[i], kv[i + 1]);
        }
        return d;
    }

    static IData parse(String schema, String data, Object... more) throws Exception {
        // Puts EDIFFSchema and edidata first, then the extra pairs, so run gets one flat list. For
        // example, parse(X12, data, "validate", "true") gives six entries.
        Object[] kv = new Object[more.length + 4];
        kv[0] = "EDIFFSchema";
        kv[1] = schema;
        kv[2] = "edidata";
        kv[3] = data;
        System.arraycopy(more, 0, kv, 4, more.length);
        return run("wm.b2b.edi", "convertToValues", kv);
    }

    /** The value at a path like "ISA/GS[0]/ST[1]/BEG/BEG03". */
    public static Object get(Object o, String path) {
        // Each step names a key. A step with [n] also takes element n of the array under that key.
        // For GS[0], i is 2, and substring(3, 4) yields 0, because the closing bracket is cut off.
        for (String step : path.split("/")) {
            int i = step.indexOf('[');
            o = ValuesEmulator.get((IData)o, i < 0 ? step : step.substring(0, i));
            if (i >= 0) {
                o = ((IData[])o)[Integer.parseInt(step.substring(i + 1, step.length() - 1))];
            }
        }
        return o;
    }

    static String read(String file) throws Exception {
        // Read as UTF-8, the same charset the service results are compared against.
        return new String(Files.readAllBytes(new File(DIR + file).toPath()), "UTF-8");
    }

    @Test
    public void sefParseSavesTheSchemaAndNeedsADocumentName() throws Exception {
        // SEFParse saved the schema and its dictionary as .ser files under ns in the server home,
        // with one folder per dot-separated part of the name.
        assertTrue(new File(System.getProperty("watt.server.home"), "ns/EDIFFSchema/X12/V4010/T850.ser").exists());
        assertTrue(new File(System.getProperty("watt.server.home"), "ns/EDIFFSchema/X12/V4010/dictionary.ser").exists());
        try {
            // Without EDIDocName, the service refuses and gives the message checked below.
            run("wm.b2b.edi", "SEFParse", "SEFfileName", DIR + "x12-850.sef", "targetSchema", X12);
            fail();
        } catch (ServiceException e) {
            assertEquals("Please specify document name", e.getMessage());
        }
    }

    @Test
    public void sefParseGoesOnPastASegmentMissingFromSEGS() throws Exception {
        File sef = new File("target/missing-segment.sef");
        // Renaming CTT to CTX makes the transaction name a segment that SEGS does not define. The
        // schema is still saved, under a name of its own, so the shared X12 schema is not touched.
        Files.write(sef.toPath(), read("x12-850.sef").replace("[CTT]", "[CTX]").getBytes("UTF-8"));
        run("wm.b2b.edi", "SEFParse", "SEFfileName", sef.getPath(), "EDIDocName", "850", "targetSchema", X12 + "x");
        assertNotNull(NodeUtil.getDocument(X12 + "x"));
    }

    @Test
    public void createW3CXMLSchemaWritesTheSchema() throws Exception {
        File xsd = new File("target/850.xsd");
        // With schemaFileName set, the XML schema is both returned and written to the file.
        IData p = run("wm.b2b.edi", "createW3CXMLSchema", "SEFfileName", DIR + "x12-850.sef", "transactionSet", "850",
                "includeEnvelope", "true", "schemaFileName", xsd.getPath());
        String schema = (String)get(p, "XMLschema");
        assertTrue(schema.contains("name=\"BEG03\""));
        assertEquals(schema, new String(Files.readAllBytes(xsd.toPath())));
        // Without transactionSet, the service reports $error in its output pipeline instead of
        // throwing.
        p = run("wm.b2b.edi", "createW3CXMLSchema", "SEFfileName", DIR + "x12-850.sef");
        assertNotNull(get(p, "$error"));
        assertNull(get(p, "XMLschema"));
    }

    @Test
    public void convertToValuesParsesX12() throws Exception {
        IData v = (IData)get(parse(X12, read("x12-850.edi")), "EDIValues");
        // The fixed-width ISA06 keeps its trailing spaces.
        assertEquals("SENDER         ", get(v, "ISA/ISA06"));
        assertEquals(2, ((IData[])get(v, "ISA/GS[0]/ST")).length);
        assertEquals("PO-1002", get(v, "ISA/GS[0]/ST[1]/BEG/BEG03"));
        assertEquals("1 Dock Road", get(v, "ISA/GS[0]/ST[0]/N1[0]/N3[0]/N301"));
        assertEquals("Head Office", get(v, "ISA/GS[0]/ST[0]/N1[1]/N102"));
        assertEquals("12", get(v, "ISA/GS[0]/ST[0]/PO1[0]/PO106/C00102"));
        // Delimiters found in the data are returned under @delimiters. This sample ends each
        // record with a line feed.
        assertEquals("\n", get(v, "ISA/@delimiters/record"));
        assertEquals(":", get(v, "ISA/@delimiters/subfield"));
        assertEquals("000000001", get(v, "ISA/IEA/IEA02"));
    }

    @Test
    public void convertToValuesParsesEDIFACTWithAndWithoutUNA() throws Exception {
        IData v = (IData)get(parse(EDIFACT, read("edifact-orders.edi")), "EDIValues");
        assertEquals("PO+1001", get(v, "UNB/UNG[0]/UNH[0]/BGM/BGM02"));
        assertEquals("SENDER", get(v, "UNB/UNB02/S00201"));
        assertEquals("48", get(v, "UNB/UNG[0]/UNH[0]/LIN[0]/QTY[0]/QTY01/C18602"));
        assertEquals("?", get(v, "UNB/@delimiters/release"));
        // With a UNA header, the delimiters are the ones it declares: | for subfields and # for
        // release, in place of : and ?.
        v = (IData)get(parse(EDIFACT, read("edifact-una.edi")), "EDIValues");
        assertEquals("PO*~2", get(v, "UNB/UNG[0]/UNH[0]/BGM/BGM02"));
        assertEquals("|", get(v, "UNB/@delimiters/subfield"));
        assertEquals("#", get(v, "UNB/@delimiters/release"));
        // the group UNG may be left out
        v = (IData)get(parse(EDIFACT, "UNB+UNOA:1+S+R+230101:1200+R1'UNH+M1+ORDERS:D:96A:UN'BGM+220'UNT+2+M1'UNZ+1+R1'"),
                "EDIValues");
        // Without UNG, the messages sit directly under UNB.
        assertEquals("M1", get(v, "UNB/UNH[0]/UNT/UNT02"));
    }

    @Test
    public void unsSectionEndsWithTheMessage() throws Exception {
        IData v = (IData)get(parse(INVOIC, read("edifact-invoic.edi")), "EDIValues");
        // The group and interchange trailers are still found after the UNS section, so that
        // section stops at the end of its message.
        assertEquals("GRP3", get(v, "UNB/UNG[0]/UNE/UNE02"));
        assertEquals("REF3", get(v, "UNB/UNZ/UNZ02"));
        // Composing the parsed values gives the file back exactly.
        IData p = run("wm.b2b.edi", "convertToString", "Values", v, "ffSchema", INVOIC);
        assertEquals(read("edifact-invoic.edi"), get(p, "string"));
    }

    @Test
    public void edifactWithGroupsIsValid() throws Exception {
        assertEquals("true", get(parse(EDIFACT, read("edifact-orders.edi"), "validate", "true"), "isValid"));
    }

    @Test
    public void segmentInTwoLoopsTakesTheRequirementOfEach() throws Exception {
        String data = read("edifact-invoic.edi");
        assertEquals("true", get(parse(INVOIC, data, "validate", "true"), "isValid"));
        // Removing the DTM segment breaks a requirement of one of its loops. The error points at
        // the message level, /UNB/UNG/UNH.
        IData[] errors = (IData[])get(parse(INVOIC, data.replace("DTM+137:20230101:102'", ""), "validate", "true"),
                "errors");
        assertEquals("Mandatory record DTM is missing", get(errors[0], "errorMessage"));
        assertEquals("/UNB/UNG/UNH", get(errors[0], "reference"));
    }

    @Test
    public void edifactNumericFieldsAreChecked() throws Exception {
        // 12x5 puts a letter into the numeric component C51602, which yields exactly one error.
        IData[] errors = (IData[])get(parse(INVOIC, read("edifact-invoic.edi").replace("77:456", "77:12x5"),
                "validate", "true"), "errors");
        assertEquals(1, errors.length);
        assertEquals("Field C51602 is not numeric", get(errors[0], "errorMessage"));
    }

    @Test
    public void iterateReturnsOneTopLevelRecordPerCall() throws Exception {
        // With iterate on the big-document schema, each call returns one top-level record in
        // EDIValues, plus an ffIterator to pass to the next call.
        IData p = parse(X12_BIG, read("x12-850.edi"), "iterate", "true");
        StringBuffer seen = new StringBuffer();
        // The cap of 10 calls ends the loop if an iterator never runs out. The sample needs six
        // calls.
        for (int i = 0; i < 10 && p.getCursor().first("EDIValues"); i++) {
            IData v = (IData)get(p, "EDIValues");
            String key = ValuesEmulator.getKeys(v)[0];
            seen.append(key).append(' ');
            Object iterator = get(p, "ffIterator");
            // The last record comes without an iterator and without an ediObject.
            if (iterator == null) {
                assertNull(get(p, "ediObject"));
                break;
            }
            p = run("wm.b2b.edi", "convertToValues", "ffIterator", iterator);
        }
        assertEquals("ISA GS ST ST GE IEA ", seen.toString());
    }

    /** wm.b2b.edi.util:convertToValues again on one pipeline: new data after the last record of the old is parsed. */
    @Test
    public void utilConvertToValuesTakesNewDataAfterTheLastRecord() throws Exception {
        String one = read("x12-850.edi");
        // one + one gives two interchanges in one string. After these two calls on the same
        // pipeline, edidata is replaced by a third interchange with control number 000000003. The
        // next call parses that new data, as ISA13 shows.
        IData p = run("wm.b2b.edi.util", "convertToValues", "EDIFFSchema", X12, "edidata", one + one, "iterate", "true");
        Service.doInvoke("wm.b2b.edi.util", "convertToValues", p);
        ValuesEmulator.put(p, "edidata", one.replace("000000001", "000000003"));
        Service.doInvoke("wm.b2b.edi.util", "convertToValues", p);
        assertEquals("000000003", get(p, "EDIValues/ISA/ISA13"));
    }

    /** wm.b2b.edi:convertToValues iterating on one pipeline: errors are those of the last call. */
    @Test
    public void iterateGivesTheErrorsOfTheLastCall() throws Exception {
        String one = read("x12-850.edi");
        // The first copy loses BEG03 and BEG05, so it is invalid. The second call reads the intact
        // copy, and isValid true with no errors shows that errors from the first call are not
        // kept.
        IData p = parse(X12, one.replace("*PO-1001**20230101", "") + one, "iterate", "true", "validate", "true");
        assertEquals("false", get(p, "isValid"));
        Service.doInvoke("wm.b2b.edi", "convertToValues", p);
        assertEquals("true", get(p, "isValid"));
        assertNull(get(p, "errors"));
    }

    /** EDIin, the reader of 4.x templates: each record once, then the end, for delimited, fixed and variable records. */
    @Test(timeout = 10000)
    public void ediInGivesEachRecordOnceThenEnds() throws Exception {
        // Fixed records are three characters long. Variable records start with a two-byte length,
        // so 0,2 then AB gives AB, and 0,1 then 0xE4 gives ä in ISO-8859-1.
        IData fixed = doc("SEGMENT-DELIMITER", doc("@RECORDTYPE", "Fix Length", "FIXED", "3"));
        IData variable = doc("SEGMENT-DELIMITER", doc("@RECORDTYPE", "Variable Length"));
        // ' is the default record delimiter. A leading delimiter, a missing final delimiter and
        // the plain string form all give A, then B, with no empty record.
        assertEquals("A|B|", records(new EDIin(new ByteArrayInputStream("A'B".getBytes()), doc(), true)));
        assertEquals("A|B|", records(new EDIin("'A'B'", doc(), true)));
        assertEquals("AAA|BBB|", records(new EDIin("AAABBB", fixed, true)));
        // The short last fixed record is padded with spaces to three characters, so C becomes C
        // followed by two spaces.
        assertEquals("AAA|BBB|C  |", records(new EDIin("AAABBBC".getBytes(), fixed, true)));
        assertEquals("AB|\u00e4|", records(new EDIin(new byte[] {0, 2, 'A', 'B', 0, 1, (byte)0xE4}, variable, true,
                "ISO-8859-1")));
        // Fills 6000 bytes as 2000 records of 0,1,x. Each record gives x plus a bar, so 4000
        // characters show that all 2000 records were read.
        byte[] big = new byte[6000];
        for (int i = 0; i < big.length; i += 3) {
            big[i + 1] = 1;
            big[i + 2] = 'x';
        }
        assertEquals(4000, records(new EDIin(new ByteArrayInputStream(big), variable, true)).length());
    }

    /**
     * Stops after 3000 records, so a reader that never ends gives a wrong count instead of
     * hanging. 2000 is the most any test expects.
     */
    static String records(EDIin in) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 3000 && in.nextWorkStr(); i++) {
            s.append(in.getWorkStr()).append('|');
        }
        return s.toString();
    }

    @Test
    public void validateReportsMissingMandatoryAndTooLongAsAsked() throws Exception {
        // The first BEG is removed, which is a missing mandatory record, and the second BEG03
        // becomes longer than 22 characters.
        String data = read("x12-850.edi").replace("BEG*00*SA*PO-1001**20230101\n", "")
                .replace("PO-1002", "PO-1002-MUCH-TOO-LONG-FOR-BEG03");
        IData p = parse(X12, data, "validate", "true");
        assertEquals("false", get(p, "isValid"));
        IData[] errors = (IData[])get(p, "errors");
        assertEquals(2, errors.length);
        assertEquals("Mandatory record BEG is missing", get(errors[0], "errorMessage"));
        assertEquals("/ISA/GS/ST", get(errors[0], "reference"));
        assertEquals("Field BEG03 is longer than 22", get(errors[1], "errorMessage"));
        // With inResults, each error goes on its record: the missing BEG on ST[0] and the long
        // field on ST[1]/BEG. No top-level list is returned.
        p = parse(X12, data, "validate", "true", "returnErrors", "inResults");
        assertNull(get(p, "errors"));
        assertEquals(1, ((IData[])get(p, "EDIValues/ISA/GS[0]/ST[0]/errors")).length);
        assertEquals(1, ((IData[])get(p, "EDIValues/ISA/GS[0]/ST[1]/BEG/errors")).length);
        // With both and maxErrors 1, the top-level list is cut to one error, while the errors
        // attached to records are still there.
        p = parse(X12, data, "validate", "true", "returnErrors", "both", "maxErrors", "1");
        assertEquals(1, ((IData[])get(p, "errors")).length);
        assertNotNull(get(p, "EDIValues/ISA/GS[0]/ST[0]/errors"));
        assertEquals("true", get(parse(X12, read("x12-850.edi"), "validate", "true"), "isValid"));
    }

    @Test
    public void flagsReportUnexpectedRecordsInDetailAndCountRecords() throws Exception {
        String data = "XYZ*1\n" + read("x12-850.edi");
        IData flags = IDataFactory.create(new Object[][] {{"reportUnexpectedSegments", "true"}});
        // With reportUnexpectedSegments alone, the XYZ record before ISA gives no error. Once
        // skipToFirstRecord is false, it is reported, detailedErrors adds its raw text, and
        // addRecordCount puts recordCount on ISA.
        assertNull(get(parse(X12, data, "flags", flags), "errors"));
        ValuesEmulator.put(flags, "skipToFirstRecord", "false");
        ValuesEmulator.put(flags, "detailedErrors", "true");
        ValuesEmulator.put(flags, "addRecordCount", "true");
        IData p = parse(X12, data, "flags", flags);
        IData[] errors = (IData[])get(p, "errors");
        assertEquals("Unexpected record XYZ", get(errors[0], "errorMessage"));
        assertEquals("XYZ*1", get(errors[0], "recordData"));
        assertEquals("2", get(p, "EDIValues/ISA/recordCount"));
    }

    /** VDA: records of fixed length known by their first field, fields by position and length, line breaks optional. */
    @Test
    public void vdaRecordsAreFixedLengthAndKnownByTheirFirstField() throws Exception {
        String vda = "EDIFFSchema.VDA.V4905_4:T4905";
        // The VDA schema is built without an envelope, so records sit at the top under their IDs.
        run("wm.b2b.edi", "SEFParse", "SEFfileName", "src/test/resources/vda/vda-4905.sef", "EDIDocName", "4905",
                "targetSchema", vda, "targetDictionary", "EDIFFSchema.VDA.V4905_4:dictionary", "includeEnvelope", "false");
        String lines = new String(Files.readAllBytes(new File("src/test/resources/vda/lieferabruf.vda").toPath()), "UTF-8");
        // The line feeds are removed, yet the data is valid, and the values equal those parsed
        // with line feeds (compared by toString).
        IData p = parse(vda, lines.replace("\n", ""), "validate", "true");
        assertEquals("true", get(p, "isValid"));
        IData v = (IData)get(p, "EDIValues");
        assertEquals("KUNDE0001", get(v, "511/Kunde"));
        assertEquals("000000250", get(v, "511/512[0]/513[1]/Menge"));
        assertEquals("0000002", get(v, "511/519/Zaehler SA 513"));
        assertEquals(v.toString(), get(parse(vda, lines), "EDIValues").toString());
        // a line break ends a record; a record of an unknown ID is unexpected
        String[] r = lines.split("\n");
        // r[3] is cut to 14 characters, so a line break ends that record early and SA51304 comes
        // out shorter than 9. 999 is no known record ID.
        r[3] = r[3].substring(0, 14);
        IData[] errors = (IData[])get(parse(vda, String.join("\n", r) + "\n999\n", "validate", "true", "flags",
                IDataFactory.create(new Object[][] {{"reportUnexpectedSegments", "true"}})), "errors");
        assertEquals(2, errors.length);
        assertEquals("Field SA51304 is shorter than 9", get(errors[0], "errorMessage"));
        assertEquals("Unexpected record 999", get(errors[1], "errorMessage"));
    }

    @Test
    public void convertToStringComposesX12Back() throws Exception {
        IData v = (IData)get(parse(X12, read("x12-850.edi")), "EDIValues");
        // SE01, GE01 and IEA01 are removed, so convertToString must count them again. The result
        // still equals the source file, and countSegments reports 7.
        ValuesEmulator.remove((IData)get(v, "ISA/GS[0]/ST[0]/SE"), "SE01");
        ValuesEmulator.remove((IData)get(v, "ISA/GS[0]/GE"), "GE01");
        ValuesEmulator.remove((IData)get(v, "ISA/IEA"), "IEA01");
        File out = new File("target/850.out");
        IData p = run("wm.b2b.edi", "convertToString", "Values", v, "ffSchema", X12, "outputFileName", out.getPath(),
                "countSegments", "true");
        assertEquals(read("x12-850.edi"), get(p, "string"));
        assertEquals(read("x12-850.edi"), new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        assertEquals("7", get(p, "segmentCount"));
        // ISA06 set to SHORT comes out 15 characters wide, with ten spaces in front. With
        // noEmptyTrailingFields false, PO1's empty trailing field is kept, shown as ++ before the
        // ~ terminator.
        ValuesEmulator.put((IData)get(v, "ISA"), "ISA06", "SHORT");
        p = run("wm.b2b.edi", "convertToString", "Values", v, "ffSchema", X12, "spacePad", "right",
                "noEmptyTrailingFields", "false", "Segment_terminator", "~", "Field_separator", "+");
        String s = (String)get(p, "string");
        assertTrue(s.contains("+ZZ+          SHORT+ZZ+"));
        assertTrue(s.contains("~PO1+2+5+EA+3++~"));
    }

    @Test
    public void convertToStringComposesEDIFACTBack() throws Exception {
        IData v = (IData)get(parse(EDIFACT, read("edifact-orders.edi")), "EDIValues");
        // UNT01 is removed, and the composed text still equals the source, so the segment count is
        // filled in again.
        ValuesEmulator.remove((IData)get(v, "UNB/UNG[0]/UNH[0]/UNT"), "UNT01");
        IData p = run("wm.b2b.edi", "convertToString", "Values", v, "ffSchema", EDIFACT);
        assertEquals(read("edifact-orders.edi"), get(p, "string"));
    }

    @Test
    public void formatServicesConvertFieldsOnParseAndComposeAndReportValuesOutsideTheFormat() throws Exception {
        // WmEDI's format.xml is overwritten to enable three format services and is restored in
        // finally, with the config reloaded each time, so later tests see the old formats.
        File format = new File(Server.getResources().getPackageConfigDir("WmEDI"), "format.xml");
        byte[] text = Files.readAllBytes(format.toPath());
        Files.write(format.toPath(), ("<FormatConfig><FormatService name=\"formatDate8\" isEnabled=\"true\""
                + " applyFormat=\"true\"/><FormatService name=\"formatDecimal\" isEnabled=\"true\" applyFormat=\"true\""
                + " externalFormatString=\"0.00\"/><FormatService name=\"formatImpliedDecimal\" isEnabled=\"true\""
                + " applyFormat=\"true\"/></FormatConfig>").getBytes("UTF-8"));
        formatServices.Config.load();
        try {
            IData v = (IData)get(parse(X12, read("x12-850.edi")), "EDIValues");
            // On parse, formatDate8 turns 20230101 into 01/01/23.
            assertEquals("01/01/23", get(v, "ISA/GS[0]/ST[0]/BEG/BEG05"));
            assertEquals("9.5", get(v, "ISA/GS[0]/ST[0]/PO1[0]/PO104"));
            ValuesEmulator.put((IData)get(v, "ISA/GS[0]/ST[0]/BEG"), "BEG05", "12/31/23");
            ValuesEmulator.put((IData)get(v, "ISA/GS[0]/ST[0]/PO1[0]"), "PO104", "9,5");
            // On compose, DecimalCharacter , lets 9,5 be read as a decimal and written as 9,50 by
            // the 0.00 pattern, and 12/31/23 goes back to 20231231.
            String s = (String)get(run("wm.b2b.edi", "convertToString", "Values", v, "ffSchema", X12, "FormatInfo",
                    IDataFactory.create(new Object[][] {{"DecimalCharacter", ","}})), "string");
            assertTrue(s.contains("\nBEG*00*SA*PO-1001**20231231\n"));
            assertTrue(s.contains("\nPO1*1*10,00*EA*9,50*"));
            // N0 numbers get their leading zeros back (ISA13 is 9 digits)
            assertEquals("1", get(v, "ISA/ISA13"));
            assertTrue(s.contains("*00401*000000001*0*P*"));
            // An impossible date, 20231399, is left as it is in the values and reported as a
            // format error when validating.
            IData p = parse(X12, read("x12-850.edi").replace("**20230102", "**20231399"), "validate", "true");
            assertEquals("20231399", get(p, "EDIValues/ISA/GS[0]/ST[1]/BEG/BEG05"));
            assertEquals("Field BEG05: Unable to format value 20231399. [EDICOR.000010.001000]",
                    get(((IData[])get(p, "errors"))[0], "errorMessage"));
        } finally {
            Files.write(format.toPath(), text);
            formatServices.Config.load();
        }
    }

    @Test
    public void getTemplateNamesTheSchemaOfATransaction() throws Exception {
        IData p = run("wm.b2b.edi.templateMgr", "getTemplate", "name", "850", "standard", "X12", "version", "4010",
                "packageName", "WmEDIforTN");
        // getTemplate returns the schema name inside templateObject, not as ffSchemaName.
        assertEquals(X12, get(p, "templateObject/templateName"));
        assertNull(get(p, "ffSchemaName"));
    }

    @Test
    public void delimitersAndReleaseComeFromTheData() throws Exception {
        // This ISA ends records with ~ and names > as the subfield separator in its last element,
        // so PO106's CA>2 splits at >. No release character is returned for it.
        String isa = "ISA*00*          *00*          *ZZ*S              *ZZ*R              *230101*1200*U*00401"
                + "*000000002*0*P*>~";
        IData v = (IData)get(parse(X12, isa + "GS*PO*S*R*20230101*1200*2*X*004010~ST*850*0001~"
                + "PO1*1*1*EA*7*PE*CA>2~SE*3*0001~GE*1*2~IEA*1*000000002~"), "EDIValues");
        assertEquals("~", get(v, "ISA/@delimiters/record"));
        assertEquals("2", get(v, "ISA/GS[0]/ST[0]/PO1[0]/PO106/C00102"));
        assertNull(get(v, "ISA/@delimiters/release"));
        // In EDIFACT, ? releases the character after it, so A?:B??C?'D reads as A:B?C'D.
        v = (IData)get(parse(EDIFACT, "UNB+UNOA:1+S+R+230101:1200+R1'UNH+M1+ORDERS:D:96A:UN'"
                + "BGM+220+A?:B??C?'D'UNT+3+M1'UNZ+1+R1'"), "EDIValues");
        assertEquals("A:B?C'D", get(v, "UNB/UNH[0]/BGM/BGM02"));
    }

    @Test
    public void loopsAndMaximumOccurrence() throws Exception {
        // Four N1 loops, each with two N3 records, replace the BT line. With the remaining N1,
        // that makes five, and each N1 past the maximum of three gives one error, two in all.
        StringBuffer n1 = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            n1.append("N1*ST*Name").append(i).append("\nN3*Street\nN3*Street2\n");
        }
        IData p = parse(X12, read("x12-850.edi").replace("N1*BT*Head Office\n", n1.toString()), "validate", "true");
        assertEquals(5, ((IData[])get(p, "EDIValues/ISA/GS[0]/ST[0]/N1")).length);
        assertEquals(2, ((IData[])get(p, "EDIValues/ISA/GS[0]/ST[0]/N1[4]/N3")).length);
        IData[] errors = (IData[])get(p, "errors");
        assertEquals(2, errors.length);
        assertEquals("Record N1 occurs more than 3 times", get(errors[0], "errorMessage"));
        assertEquals("Record N1 occurs more than 3 times", get(errors[1], "errorMessage"));
    }

    @Test
    public void sefMadeFromAFileNameBuildsSchemaFieldsOrSaysTheFileIsMissing() throws Exception {
        // parseSEF with a document name builds XML schema fragments. The composite PO106 refers to
        // the complex type cTypeC001. A missing file throws FileNotFoundException naming it.
        wm.b2b.edi.SEF sef = new wm.b2b.edi.SEF(DIR + "x12-850.sef");
        sef.parseSEF("850");
        assertTrue(sef.getSchemaField("PO1").contains("name=\"PO106\" type=\"cTypeC001\""));
        assertTrue(sef.getElementType().contains("<xsd:complexType name=\"cTypeC001\""));
        try {
            new wm.b2b.edi.SEF(DIR + "none.sef").parseSEF();
            fail();
        } catch (java.io.FileNotFoundException e) {
            assertTrue(e.getMessage().contains("none.sef"));
        }
    }

    @Test
    public void convertToStringCountsUNZWithoutGroupsAndFailsOnASegmentItCannotCompose() throws Exception {
        IData v = (IData)get(parse(EDIFACT, "UNB+UNOA:1+S+R+230101:1200+R1'UNH+M1+ORDERS:D:96A:UN'BGM+220+A'UNT+3+M1'"
                + "UNH+M2+ORDERS:D:96A:UN'BGM+220+B'UNT+3+M2'UNZ+2+R1'"), "EDIValues");
        // With no UNG, the removed UNZ01 is counted again from the messages, which gives 2.
        ValuesEmulator.remove((IData)get(v, "UNB/UNZ"), "UNZ01");
        String s = (String)get(run("wm.b2b.edi", "convertToString", "Values", v, "ffSchema", EDIFACT), "string");
        assertTrue(s, s.endsWith("'UNZ+2+R1'"));
        // the second PO1's composite holds a document where a string belongs
        v = (IData)get(parse(X12, read("x12-850.edi")), "EDIValues");
        ValuesEmulator.put((IData)get(v, "ISA/GS[0]/ST[0]/PO1[1]"), "PO106", doc("C00101", doc()));
        try {
            run("wm.b2b.edi", "convertToString", "Values", v, "ffSchema", X12);
            fail();
        } catch (ServiceException e) {
            // The failure reaches the caller as a ServiceException whose message names the
            // ClassCastException.
            assertTrue(e.getMessage(), e.getMessage().contains("ClassCastException"));
        }
    }

    @Test
    public void errorPaths() throws Exception {
        try {
            // An unknown schema, missing edidata and a non-numeric maxErrors each fail with a
            // message starting with the cause.
            parse("EDIFFSchema.none:T1", "ST*1~");
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage().startsWith("No flat file schema"));
        }
        try {
            run("wm.b2b.edi", "convertToValues", "EDIFFSchema", X12);
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage().startsWith("edidata"));
        }
        try {
            parse(X12, "ST*1~", "maxErrors", "x");
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage().startsWith("maxErrors"));
        }
        // Without flags, data after the last interchange is no error. It is kept in unDefData,
        // with its line feed.
        IData v = (IData)get(parse(X12, read("x12-850.edi") + "XYZ*1\n"), "EDIValues");
        assertEquals("XYZ*1\n", get(v, "unDefData"));
    }
}
