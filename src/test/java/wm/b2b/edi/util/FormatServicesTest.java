package wm.b2b.edi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** wm.b2b.edi.util.formatServices with the formats that start-up loads from format.xml, here all enabled. */
public class FormatServicesTest {
    static byte[] formatText;

    @BeforeClass
    public static void start() throws Exception {
        Server.start();
        formatText = enableFormats();
    }

    @AfterClass
    public static void restore() throws Exception {
        Files.write(new File(Server.getResources().getPackageConfigDir("WmEDI"), "format.xml").toPath(), formatText);
        formatServices.Config.load();
    }

    /** Enables every format service of format.xml (shipped disabled) and loads it; returns the file as it was. */
    public static byte[] enableFormats() throws Exception {
        File format = new File(Server.getResources().getPackageConfigDir("WmEDI"), "format.xml");
        byte[] text = Files.readAllBytes(format.toPath());
        Files.write(format.toPath(), new String(text, "UTF-8").replace("isEnabled=\"false\"", "isEnabled=\"true\"")
                .getBytes("UTF-8"));
        formatServices.Config.load();
        return text;
    }

    static IData format(String svc, String value, String direction) throws Exception {
        return Service.doInvoke("wm.b2b.edi.util.formatServices", svc, IDataFactory.create(new Object[][] {
            {"value", value}, {"direction", direction}, {"validate", "true"}}));
    }

    static void assertFormat(String svc, String value, String direction, String expected) throws Exception {
        IData out = format(svc, value, direction);
        assertEquals(svc + " " + value, "true", ValuesEmulator.getString(out, "meetsFormat"));
        assertEquals(svc + " " + value, expected, ValuesEmulator.getString(out, "formattedValue"));
    }

    @Test
    public void datesAndTimesBothWays() throws Exception {
        assertFormat("formatDate6", "261211", "convertToValues", "12/11/26");
        assertFormat("formatDate6", "12/11/26", "convertToString", "261211");
        assertFormat("formatDate8", "20261211", "convertToValues", "12/11/26");
        assertFormat("formatDate8", "12/11/26", "convertToString", "20261211");
        assertFormat("formatTime4_4", "0930", "convertToValues", "09:30");
        assertFormat("formatTime4_4", "09:30", "convertToString", "0930");
        assertFormat("formatTime4_8", "093015", "convertToValues", "09:30:15.00");
        assertFormat("formatTime6_6", "081530", "convertToValues", "08:15:30");
        assertFormat("formatTime6_6", "08:15:30", "convertToString", "081530");
    }

    @Test
    public void valueOutsideItsFormatGivesTheMessage() throws Exception {
        IData out = format("formatDate8", "20261311", "convertToValues");
        assertEquals("false", ValuesEmulator.getString(out, "meetsFormat"));
        assertEquals("20261311", ValuesEmulator.getString(out, "formattedValue"));
        assertEquals("Unable to format value 20261311. [EDICOR.000010.001000]",
                ValuesEmulator.getString(out, "errorMessage"));
        out = format("formatTime4_4", "09:30x", "convertToString");
        assertEquals("false", ValuesEmulator.getString(out, "meetsFormat"));
        assertEquals("Unable to format value `09:30x`.  Contained additional characters after character 6."
                + " [EDICOR.000010.001001]",
                ValuesEmulator.getString(out, "errorMessage"));
    }

    @Test
    public void decimalsAndImpliedDecimals() throws Exception {
        assertFormat("formatN2", "12345", "convertToValues", "123.45");
        assertFormat("formatN2", "123.45", "convertToString", "12345");
        assertFormat("formatN0", "7", "convertToValues", "7");
        IData out = format("formatN3", "12345", "convertToValues");
        assertEquals("12345", ValuesEmulator.getString(out, "valueToValidate"));
        assertFormat("formatDecimal", "1.5E2", "convertToValues", "150");
        out = Service.doInvoke("wm.b2b.edi.util.formatServices", "formatN2", IDataFactory.create(new Object[][] {
            {"value", "12,5"}, {"direction", "convertToString"},
            {"FormatInfo", IDataFactory.create(new Object[][] {{"DecimalCharacter", ","}})}}));
        assertEquals("1250", ValuesEmulator.getString(out, "formattedValue"));
    }

    @Test
    public void alphaNumericAndNumericChecks() throws Exception {
        Service.doInvoke("wm.b2b.edi.util.formatServices", "formatAN",
                IDataFactory.create(new Object[][] {{"value", " AB12 "}}));
        Service.doInvoke("wm.b2b.edi.util.formatServices", "formatN",
                IDataFactory.create(new Object[][] {{"value", "-42"}}));
        try {
            Service.doInvoke("wm.b2b.edi.util.formatServices", "formatAN",
                    IDataFactory.create(new Object[][] {{"value", "A-1"}}));
            fail();
        } catch (ServiceException e) {
            assertEquals("A-1 is not a valid alpha numeric value", e.getMessage());
        }
        try {
            Service.doInvoke("wm.b2b.edi.util.formatServices", "formatN",
                    IDataFactory.create(new Object[][] {{"value", "4-2"}}));
            fail();
        } catch (ServiceException e) {
            assertEquals("4-2 is not a valid number", e.getMessage());
        }
    }

    @Test
    public void disabledServiceLeavesTheValue() throws Exception {
        IData saved = formatServices.Config.load();
        try {
            formatServices.Config._table.remove(formatServices.FORMAT_DATE_6);
            IData out = format("formatDate6", "not a date", "convertToValues");
            assertEquals("not a date", ValuesEmulator.getString(out, "formattedValue"));
            assertEquals("true", ValuesEmulator.getString(out, "meetsFormat"));
            assertNull(ValuesEmulator.get(out, "errorMessage"));
        } finally {
            formatServices.Config.load();
        }
    }
}
