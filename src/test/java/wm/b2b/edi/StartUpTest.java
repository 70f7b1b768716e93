/*
 * Starts the server and checks what WmEDI sets up there: the properties loaded at start-up, the
 * getProperties service that filters them by type, log message formatting, and the content
 * handlers for application/EDI and application/EDIstream. Requests go through Server.receive with
 * a body stream and a response stream, and the tests read the pipeline that results. The last test
 * also calls each handler's putOutputValues directly to see what it writes back.
 */
package wm.b2b.edi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** WmEDI start-up: properties.cnf, getProperties, and the content handlers init registers. */
public class StartUpTest {
    @BeforeClass
    public static void start() throws Exception {
        Server.start();
    }

    private static IData getProperties(String type) throws Exception {
        // Invokes getProperties directly with only the type input and returns its output pipeline.
        return Service.doInvoke("wm.b2b.edi.templateMgr", "getProperties",
                IDataFactory.create(new Object[][] {{"type", type}}));
    }

    @Test
    public void initLoadsPropertiesThatGetPropertiesLists() throws Exception {
        IData out = getProperties("EDI");
        // Values come back as strings, while templateMgr holds the same threshold as a number.
        assertEquals("1000000", ValuesEmulator.getString(out, "EDIBigDocThreshold"));
        assertEquals("UTF-8", ValuesEmulator.getString(out, "EDIencoding"));
        // The type input is not echoed in the output.
        assertNull(ValuesEmulator.get(out, "type"));
        assertEquals(1000000, templateMgr.getBigDocThreshold());
        assertEquals(100, templateMgr.getMaxFATransactionErrors());
    }

    @Test
    public void getPropertiesSelectsByType() throws Exception {
        // A system property with the tn. prefix shows up for type tn and for all, but not for EDI.
        System.setProperty("tn.test.flag", "on");
        IData tn = getProperties("tn");
        assertEquals("on", ValuesEmulator.getString(tn, "tn.test.flag"));
        assertNull(ValuesEmulator.get(tn, "EDIencoding"));
        assertNull(ValuesEmulator.get(getProperties("EDI"), "tn.test.flag"));
        IData all = getProperties("all");
        assertEquals("on", ValuesEmulator.getString(all, "tn.test.flag"));
        assertEquals("UTF-8", ValuesEmulator.getString(all, "EDIencoding"));
    }

    @Test
    public void ediContentTypesGiveStringAndBytes() throws Exception {
        // The non-ASCII character shows whether the body is decoded with the charset given.
        String edi = "UNB+UNOC:3+S\u00e9ND+RCV'";
        byte[] body = edi.getBytes("ISO-8859-1");
        // Sent as ISO-8859-1; edidata comes back equal to the text, and ediByteArray keeps the raw
        // bytes at the same length.
        IData in = Server.receive("application/EDI", "ISO-8859-1", new ByteArrayInputStream(body), null, null,
                new ByteArrayOutputStream());
        assertEquals(edi, ValuesEmulator.getString(in, "edidata"));
        assertEquals("ISO-8859-1", ValuesEmulator.getString(in, "encoding"));
        assertEquals("application/EDI", ValuesEmulator.getString(in, "content_type"));
        assertEquals(body.length, ((byte[])ValuesEmulator.get(in, "ediByteArray")).length);
        // without a content encoding, the EDI encoding applies
        in = Server.receive("application/EDI", null,
                new ByteArrayInputStream(edi.getBytes("UTF-8")), null, null, new ByteArrayOutputStream());
        // With no charset on the request, the UTF-8 body still decodes, and encoding reports
        // UTF-8, the EDIencoding value from the properties.
        assertEquals(edi, ValuesEmulator.getString(in, "edidata"));
        assertEquals("UTF-8", ValuesEmulator.getString(in, "encoding"));
    }

    @Test
    public void logMessagesTakeParametersHoldingAmpersands() throws Exception {
        assertEquals("Unable to format value `20230101&`.  Contained additional characters after character 9."
                + " [EDICOR.000010.001001]", templateMgr.getLogMsg("EDICOR.000010.001001", new String[] {"20230101&", "9"}));
        // getLogMsg also accepts a single String parameter.
        assertEquals("Unable to format value R&2. [EDICOR.000010.001000]", templateMgr.getLogMsg("EDICOR.000010.001000", "R&2"));
    }

    @Test
    public void ediStreamHandsOnTheStreamAndWritesByteOut() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream handler passes the body on as an InputStream without reading it, sets no
        // encoding, and writes nothing to the response before byteOut is set.
        IData in = Server.receive("application/EDIstream", null,
                new ByteArrayInputStream("ISA*00~".getBytes("UTF-8")), null, "wm.b2b.edi.util.documentList:createStringBuffer", out);
        assertTrue(ValuesEmulator.get(in, "edidata") instanceof InputStream);
        assertNull(ValuesEmulator.get(in, "encoding"));
        assertEquals(0, out.size());

        // byteOut in the pipeline is what both handlers write as the response body.
        ValuesEmulator.put(in, "byteOut", "997 back".getBytes("UTF-8"));
        out = new ByteArrayOutputStream();
        new ContentHandler_EDIstream().putOutputValues(out, com.wm.util.Values.use(in), null);
        assertEquals("997 back", out.toString("UTF-8"));
        out = new ByteArrayOutputStream();
        // ContentHandler_EDI writes byteOut in the same way.
        new ContentHandler_EDI().putOutputValues(out, com.wm.util.Values.use(in), null);
        assertEquals("997 back", out.toString("UTF-8"));
    }
}
