/*
 * Builds two old-style templates from SEF files with EDItemplate, saves them as binary-coded files
 * in the EDITemplates package's pub folder, and runs the wm.b2b.edi.migration services against
 * them. start also creates the X12 850 schema through SEFParse, so that template counts as already
 * migrated. The helpers wrap the two-step migration (getMigrationInfo, then migrateTemplate) and
 * the check for an expected exception message. The tests cover listing template files, decoding
 * the UI selection, reading one template back, creating folders and dictionaries, parsing data
 * with migrated schemas, and the messages for bad inputs.
 */
package wm.b2b.edi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wm.b2b.EDIJobsTest.get;
import static wm.b2b.EDIJobsTest.run;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Migration of 4.x templates (made by EDItemplate from a SEF file) to flat-file schemas: wm.b2b.edi.migration. */
public class MigrationTest {
    /**
     * SEF sources and matching EDI samples used across the tests.
     */
    static final String DIR = "src/test/resources/edi/";
    static final String PKG = "EDITemplates";
    /**
     * The test package's pub folder; getMigrateTemplates finds the template files written here.
     */
    static File pub;
    /**
     * Built once in start and shared by the tests: x12 holds the 850 template, edifact the ORDERS
     * one.
     */
    static IData x12;
    static IData edifact;

    @BeforeClass
    public static void start() throws Exception {
        Server.start();
        pub = new File(Server.getResources().getPackageDir(PKG), "pub");
        // create builds a template for each document listed; only 850 is asked for here.
        x12 = new EDItemplate(new FileInputStream(DIR + "x12-850.sef")).create(new String[] {"850"}, true);
        edifact = new EDItemplate(new FileInputStream(DIR + "edifact-orders.sef")).create(new String[] {"ORDERS"}, true);
        // templates.bin sits at the pub root with no standard folder, so the listing reports no
        // Standard for it.
        save(new File(pub, "templates.bin"), "ORDERS", edifact);
        // The X12 folder and the 4010 file name are what the listing reads back as Standard X12
        // and Version 4010.
        save(new File(pub, "X12/4010.template"), "850", x12);
        // the X12 850 template has been migrated before: its schema exists
        run("wm.b2b.edi", "SEFParse", "SEFfileName", DIR + "x12-850.sef", "EDIDocName", "850",
                "targetSchema", "EDIFFSchema.X12.V4010:T850", "includeEnvelope", "true");
    }

    static void save(File file, String name, IData template) throws Exception {
        // The standard subfolder may not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Each file holds one document that maps the template name to the template, encoded
            // with IDataBinCoder; getTemplate reads it back equal to the original.
            new IDataBinCoder().encode(out, IDataFactory.create(new Object[][] {{name, template}}));
        }
    }

    static IData migrate(IData template, String folder, String doc) throws Exception {
        // Runs first so that the target folder and dictionary exist, since getMigrationInfo
        // creates them; overwrite=true then lets tests migrate into the same folder again.
        run("wm.b2b.edi.migration", "getMigrationInfo", "templateName", folder + ":" + doc, "packageName", PKG,
                "targetDictionary", folder + ":dictionary");
        return run("wm.b2b.edi.migration", "migrateTemplate", "oldTemplate", template, "templateName", doc,
                "documentName", doc, "targetFolder", folder, "targetPackage", PKG, "targetDictionary",
                folder + ":dictionary", "overwrite", "true");
    }

    static void fails(String message, String service, Object... kv) throws Exception {
        try {
            // If the call succeeds, fail throws an AssertionError, which catch (Exception) does
            // not take, so the test still fails.
            run("wm.b2b.edi.migration", service, kv);
            fail(message);
        } catch (Exception e) {
            // Only the exact message is compared, not the exception type.
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void getMigrateTemplatesListsThePackagesTemplateFiles() throws Exception {
        IData[] pkgs = (IData[])ValuesEmulator.get(run("wm.b2b.edi.migration", "getMigrateTemplates"), "Packages");
        IData pkg = null;
        for (IData p : pkgs) {
            // Keeps the last entry whose PackageName is EDITemplates; pkg stays null if none
            // matches.
            pkg = PKG.equals(ValuesEmulator.get(p, "PackageName")) ? p : pkg;
        }
        IData[] files = (IData[])ValuesEmulator.get(pkg, "Files");
        // Exactly the two files saved in start, with templates.bin listed before
        // X12/4010.template.
        assertEquals(2, files.length);
        assertEquals(new File(pub, "templates.bin").getAbsolutePath(), get(files[0], "FileName"));
        assertNull(get(files[0], "Standard"));
        assertEquals("ORDERS", get(files[0], "TemplateInfo[0]/TemplateName"));
        // ORDERS has no schema yet, while 850 reports true because SEFParse made its schema in
        // start.
        assertEquals("false", get(files[0], "TemplateInfo[0]/Exists"));
        assertEquals("X12", get(files[1], "Standard"));
        assertEquals("4010", get(files[1], "Version"));
        assertEquals("850", get(files[1], "TemplateInfo[0]/TemplateName"));
        assertEquals("true", get(files[1], "TemplateInfo[0]/Exists"));
    }

    @Test
    public void translateUIInfoGathersTheSelectedTemplates() throws Exception {
        // PackagesToMigrate lists package:standard:version keys; only P has a matching _toMigrate
        // input, and a single package comes back.
        IData out = run("wm.b2b.edi.migration", "translateUIInfo", "PackagesToMigrate", "P:X12:4010,Q:UN/EDIFACT:D96A",
                "P:X12:4010_toMigrate", "850,810", "P:X12:4010_fileName", "f.template");
        IData[] pkgs = (IData[])ValuesEmulator.get(out, "Packages");
        assertEquals(1, pkgs.length);
        assertEquals("P", get(pkgs[0], "PackageName"));
        assertEquals("4010", get(pkgs[0], "Version"));
        assertEquals("f.template", get(pkgs[0], "FileName"));
        // The comma list 850,810 is split into Templates in order, so 810 is the second entry.
        assertEquals("810", ((String[])get(pkgs[0], "Templates"))[1]);
        assertEquals("850,810", get(out, "toMigrate/P:X12:4010_toMigrate"));
        // A blank selection, and a key without its colon-separated parts, fail with different
        // messages.
        fails("No Templates were selected", "translateUIInfo", "PackagesToMigrate", " ");
        fails("Internal format error", "translateUIInfo", "PackagesToMigrate", "P");
    }

    @Test
    public void getTemplateReadsOneTemplateOfAFileInAPackage() throws Exception {
        IData out = run("wm.b2b.edi.migration", "getTemplate", "fileName", new File(pub, "X12/4010.template").getPath(),
                "templateName", "850");
        // Compared through toString because the decoded template is a different object.
        assertEquals(x12.toString(), ValuesEmulator.get(out, "template").toString());
        // A file path outside every package directory is refused.
        fails("Template file is not located in a package: " + DIR + "x12-850.sef", "getTemplate",
                "fileName", DIR + "x12-850.sef", "templateName", "850");
    }

    @Test
    public void getMigrationInfoMakesTheFoldersAndTheDictionary() throws Exception {
        // templateName is folder:document; the folder part becomes nested directories under the
        // package's ns folder.
        IData out = run("wm.b2b.edi.migration", "getMigrationInfo", "templateName", "mig.info.a:PO", "packageName", PKG,
                "targetDictionary", "mig.info:dict");
        assertEquals("PO", ValuesEmulator.get(out, "documentName"));
        assertEquals("mig.info.a", ValuesEmulator.get(out, "folderName"));
        assertTrue(new File(Server.getResources().getPackageDir(PKG), "ns/mig/info/a").isDirectory());
        // The dictionary named by targetDictionary exists after the call.
        assertNotNull(com.wm.ff.parse.NodeUtil.getDocumentPartHolder("mig.info:dict"));
        // A folder name part that starts with a digit is rejected, and the message names that
        // part.
        fails("Invalid name mig.1st: 1st", "getMigrationInfo", "templateName", "mig.1st:PO", "packageName", PKG,
                "targetDictionary", "mig.info:dict");
    }

    @Test
    public void migratedX12SchemaParsesLoopsAndComposites() throws Exception {
        // Migrated to mig.x12:PO850, then used below as an ordinary flat-file schema.
        migrate(x12, "mig.x12", "PO850");
        IData out = run("wm.b2b.edi", "convertToValues", "EDIFFSchema", "mig.x12:PO850", "validate", "true",
                "edidata", new String(Files.readAllBytes(new File(DIR + "x12-850.edi").toPath()), "UTF-8"));
        assertEquals("true", get(out, "isValid"));
        assertEquals("PO-1002", get(out, "EDIValues/ISA/GS[0]/ST[1]/BEG/BEG03"));
        IData st = (IData)get(out, "EDIValues/ISA/GS[0]/ST[0]");
        assertEquals("PO-1001", get(st, "BEG/BEG03"));
        assertEquals("1 Dock Road", get(st, "N1[0]/N3[0]/N301"));
        assertEquals("Springfield", get(st, "N1[0]/N4/N401"));
        assertEquals("Head Office", get(st, "N1[1]/N102"));
        assertEquals("1.5", get(st, "PO1[0]/PO106/C00103"));
        // The delimiters found in the parsed ISA header are returned under @delimiters.
        assertEquals("*", get(out, "EDIValues/ISA/@delimiters/field"));
    }

    @Test
    public void migratedEDIFACTSchemaUsesTheTemplatesFixedDelimiters() throws Exception {
        migrate(edifact, "mig.edifact", "ORDERS");
        IData out = run("wm.b2b.edi", "convertToValues", "EDIFFSchema", "mig.edifact:ORDERS",
                "edidata", new String(Files.readAllBytes(new File(DIR + "edifact-orders.edi").toPath()), "UTF-8"));
        IData unh = (IData)get(out, "EDIValues/UNB/UNG[0]/UNH[0]");
        assertEquals("PO+1001", get(unh, "BGM/BGM02"));
        assertEquals("48", get(unh, "LIN[0]/QTY[0]/QTY01/C18602"));
        // The record delimiter reported is the apostrophe set by the migrated template.
        assertEquals("'", get(out, "EDIValues/UNB/@delimiters/record"));
    }

    @Test
    public void templateMergesALoopThatComesAgainAndRecordTakesRepeatingGroups() throws Exception {
        // Adds a second N1 loop before CTT in the SEF text, so the message names that loop twice.
        byte[] sef = new String(Files.readAllBytes(new File(DIR + "x12-850.sef").toPath()), "UTF-8")
                .replace("^[CTT]", "^{N1:2[N1,M][REF]}[CTT]").getBytes("UTF-8");
        IData t = new EDItemplate(new ByteArrayInputStream(sef)).create(new String[] {"850"}, true);
        // The repeated loop is merged into the first: LOOP[0] keeps N1__ST as its start, and its
        // SEG-ID list now ends with the added REF.
        assertEquals("N1__ST", get(t, "LOOP[0]/@START"));
        assertEquals("[N1__ST,, N3,, N4, REF]", Arrays.toString((String[])get(t, "LOOP[0]/SEG-ID")));
        // the envelope's GS repeats
        IData r = new EDItemplate(new FileInputStream(DIR + "x12-850.sef")).createRecord("850");
        // createRecord gives an empty sample record for the document, in which GS and ST are
        // arrays, so paths with [0] reach BEG03.
        assertEquals("", get(r, "ISA/GS[0]/ST[0]/BEG/BEG03"));
    }

    @Test
    public void migrateTemplateErrors() throws Exception {
        // A blank targetFolder is reported even though targetPackage and targetDictionary are
        // missing as well.
        fails("Please specify a value for parameter targetFolder", "migrateTemplate", "oldTemplate", x12,
                "documentName", "D", "targetFolder", " ");
        fails("Template required", "migrateTemplate", "documentName", "D", "targetFolder", "f", "targetPackage", PKG,
                "targetDictionary", "f:d");
        // Each row gives the template key to overwrite, the value put there and the exact message
        // expected.
        Object[][] bad = {
            {"SEGMENT-DELIMITER", null, "Segment Delimiter cannot be null."},
            {"SEGMENT-DELIMITER", IDataFactory.create(new Object[][] {{"@RECORDTYPE", "Odd"}}), "Unknown record-type: Odd."},
            {"FIELD-DELIMITER", IDataFactory.create(new Object[][] {{"OFFSET", "x"}}),
                "Error determining Field Delimiter: OFFSET value is not a valid number: `x`."},
            {"SUB-FIELD-DELIMITER", IDataFactory.create(new Object[][] {{"KEYWORD", "ISA"}}),
                "Error determining Sub-Field Delimiter: Cannot have keyword delimiter without specifying offset."},
        };
        for (Object[] b : bad) {
            // A fresh copy for each case, so one broken key does not carry over to the next case
            // or into the shared x12.
            IData t = IDataFactory.create();
            com.wm.data.IDataUtil.merge(x12, t);
            ValuesEmulator.put(t, (String)b[0], b[1]);
            try {
                migrate(t, "mig.bad", "D");
                // A migration that succeeds fails the test, because fail's AssertionError passes
                // through catch (Exception).
                fail((String)b[2]);
            } catch (Exception e) {
                assertEquals(b[2], e.getMessage());
            }
        }
    }
}
