/*
 * Drives the EDI settings services under both wm.b2b.edi.util.GUI and wm.b2b.edi.portal.admin, and
 * checks that saved settings reach the running package. Before each test, the bytes of format.xml
 * and properties.cnf and a clone of the system properties are captured. After each test, they are
 * put back and the state derived from them is refreshed: the templateMgr properties, the flat-file
 * big-document threshold and the format configuration. Each test therefore starts from the same
 * files and privileges, whatever an earlier test changed. run sends an action and a settings text;
 * a null action returns the current settings.
 */
package wm.b2b.edi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import wm.b2b.edi.templateMgr;

/** The EDI settings services (wm.b2b.edi.util.GUI, wm.b2b.edi.portal.admin); every test restores the settings. */
public class GUITest {
    /**
     * The file handles are static because the config directory is resolved once the server starts;
     * the saved contents are kept per test.
     */
    static File format;
    static File props;
    byte[] formatText;
    byte[] propsText;
    Properties sysProps;

    @BeforeClass
    public static void start() throws Exception {
        Server.start();
        File dir = Server.getResources().getPackageConfigDir("WmEDI");
        format = new File(dir, "format.xml");
        props = new File(dir, "properties.cnf");
    }

    @Before
    public void keep() throws Exception {
        formatText = Files.readAllBytes(format.toPath());
        propsText = Files.readAllBytes(props.toPath());
        // Cloned, so System.setProperty calls made in a test, such as the privilege property, do
        // not alter the saved copy.
        sysProps = (Properties)System.getProperties().clone();
    }

    @After
    public void restore() throws Exception {
        // The files are written back before the reloads below, so formatServices.Config.load reads
        // the original format.xml.
        Files.write(format.toPath(), formatText);
        Files.write(props.toPath(), propsText);
        System.setProperties(sysProps);
        templateMgr.setProperties();
        // The flat-file parser's threshold is set separately from templateMgr, so it is copied
        // over after templateMgr has reloaded.
        com.wm.ff.parse.Config.setBigDocThreshold(templateMgr.getBigDocThreshold());
        formatServices.Config.load();
    }

    static IData run(String folder, String service, String action, String settings) throws Exception {
        return Service.doInvoke(folder, service, IDataFactory.create(new Object[][] {{"action", action},
                {"settings", settings}}));
    }

    static String formatDate8(String value) throws Exception {
        // No validate flag is passed; callers only read formattedValue.
        return ValuesEmulator.getString(Service.doInvoke("wm.b2b.edi.util.formatServices", "formatDate8",
                IDataFactory.create(new Object[][] {{"value", value}, {"direction", "convertToValues"}})),
                "formattedValue");
    }

    @Test
    public void getEnabledTellsWhichEDIPackagesAreInstalled() throws Exception {
        IData out = Service.doInvoke("wm.b2b.edi.util.GUI", "getEnabled", IDataFactory.create());
        // WmEDIforTN reports true while WmEDIsamples reports false.
        assertEquals("true", ValuesEmulator.getString(out, "WmEDIforTN"));
        assertEquals("false", ValuesEmulator.getString(out, "WmEDIsamples"));
    }

    @Test
    public void initAtStartUpAddsTheEDISolutionThatShutDownRemoves() throws Exception {
        IData[] menu = wm.server.uiImpl.getSolutions();
        // init has already run at start-up, so the single EDI entry is present before the test
        // calls anything.
        assertEquals(1, menu.length);
        assertEquals("EDI", ValuesEmulator.getString(menu[0], "name"));
        assertEquals("../WmEDI/", ValuesEmulator.getString(menu[0], "url"));
        Service.doInvoke("wm.b2b.edi.util.GUI", "shutDown", IDataFactory.create());
        assertEquals(0, wm.server.uiImpl.getSolutions().length);
        // Calling init again after shutDown brings the entry count back to one.
        Service.doInvoke("wm.b2b.edi.util.GUI", "init", IDataFactory.create());
        assertEquals(1, wm.server.uiImpl.getSolutions().length);
    }

    @Test
    public void formatShowsAndSavesFormatXmlThatTheFormatServicesThenUse() throws Exception {
        IData out = run("wm.b2b.edi.portal.admin", "format", null, null);
        // The read returns format.xml's text exactly, and with that file formatDate8 leaves
        // 20240131 unchanged.
        assertEquals(new String(formatText, "UTF-8"), ValuesEmulator.getString(out, "settings"));
        assertEquals("false", ValuesEmulator.getString(out, "error"));
        assertEquals("20240131", formatDate8("20240131"));

        // isEnabled is given as yes rather than true; the check accepts true|false|yes|no, as the
        // rejection test below shows.
        String xml = "<FormatConfig><FormatService name=\"formatDate8\" isEnabled=\"yes\" applyFormat=\"true\""
                + " internalFormatString=\"dd.MM.yyyy\"/><FormatService name=\"formatDate6\"/></FormatConfig>";
        out = run("wm.b2b.edi.portal.admin", "format", "change", xml);
        assertEquals("Format Settings changed successfully", ValuesEmulator.getString(out, "message"));
        // The settings text is stored verbatim, not re-serialized.
        assertEquals(xml, new String(Files.readAllBytes(format.toPath()), "UTF-8"));
        // The change takes effect at once: the same input now comes out as 31.01.2024 through the
        // internalFormatString dd.MM.yyyy.
        assertEquals("31.01.2024", formatDate8("20240131"));
    }

    @Test
    public void formatRejectsWhatFormatTypeDoesNotAllowAndKeepsTheFile() throws Exception {
        String xml = "<FormatConfig><FormatService name=\"formatDate8\" applyFormat=\"on\"/><FormatService name=\"formatN\"/>"
            + "</FormatConfig>";
        // The same change action, sent through the GUI folder instead of portal.admin.
        IData out = run("wm.b2b.edi.util.GUI", "format", "change", xml);
        // The path in the message counts FormatService elements from 0, so the first element is
        // the one reported.
        assertEquals("Unable to save Format Settings. Value on is not one of true|false|yes|no - "
            + "/FormatConfig/FormatService[0]/@applyFormat", ValuesEmulator.getString(out, "message"));
        assertEquals("true", ValuesEmulator.getString(out, "error"));
        // A rejected save leaves the file byte for byte as it was.
        assertEquals(new String(formatText, "UTF-8"), new String(Files.readAllBytes(format.toPath()), "UTF-8"));
    }

    @Test
    public void propertySavesTheKnownSettingsAndAppliesThemToTheRunningPackage() throws Exception {
        IData out = run("wm.b2b.edi.portal.admin", "property", null, null);
        // The default threshold of 1000000 appears as a key=value line ending in a newline.
        assertTrue(ValuesEmulator.getString(out, "settings").contains("EDIBigDocThreshold=1000000\n"));

        out = run("wm.b2b.edi.util.GUI", "property", "change",
                "EDIBigDocThreshold = 5000\nEDIencoding=ISO-8859-1\nOther=1\nno equals sign\n");
        assertEquals("Properties Settings changed successfully", ValuesEmulator.getString(out, "message"));
        // Only the two known keys are kept, with spaces trimmed, and EDIencoding is listed before
        // EDIBigDocThreshold even though the input gave them the other way round.
        assertEquals("EDIencoding=ISO-8859-1\nEDIBigDocThreshold=5000\n", ValuesEmulator.getString(out, "settings"));
        assertEquals(5000, templateMgr.getBigDocThreshold());
        assertEquals("ISO-8859-1", templateMgr.getEncoding());
        // A setting missing from the input, the FA transaction error limit, reads 100 afterwards.
        assertEquals(100, templateMgr.getMaxFATransactionErrors());
        Properties saved = new Properties();
        saved.load(new java.io.FileInputStream(props));
        assertEquals("5000", saved.getProperty("EDIBigDocThreshold"));
        // The file on disk also holds just the two kept keys, so Other and the malformed line are
        // dropped there too.
        assertEquals(2, saved.size());
    }

    @Test
    public void propertyErrors() throws Exception {
        // With only fp_view_tn_props granted, the edit is refused and the threshold stays at
        // 1000000.
        System.setProperty("tn.portal.privileges", "fp_view_tn_props");
        IData out = run("wm.b2b.edi.portal.admin", "property", "change", "EDIBigDocThreshold=1");
        assertTrue(ValuesEmulator.getString(out, "message").startsWith("Error Access denied, as the User \""
                + System.getProperty("user.name") + "\" doesnot have the privilege to edit " + props.getPath()));
        assertEquals(1000000, templateMgr.getBigDocThreshold());
        // An empty privilege list refuses even the read, and no settings are returned.
        System.setProperty("tn.portal.privileges", "");
        out = run("wm.b2b.edi.portal.admin", "property", null, null);
        assertTrue(ValuesEmulator.getString(out, "message").contains("doesnot have the privilege to view"));
        assertNull(ValuesEmulator.get(out, "settings"));

        // With the file deleted, the change fails with a message naming the missing path; restore
        // writes the file back afterwards.
        assertTrue(props.delete());
        out = run("wm.b2b.edi.util.GUI", "property", "change", "EDIBigDocThreshold=1");
        assertEquals("Error The WmEDI propertiy file " + props.getPath() + " does not exist. [EDICOR.000012.000001]",
                ValuesEmulator.getString(out, "message"));
    }
}
