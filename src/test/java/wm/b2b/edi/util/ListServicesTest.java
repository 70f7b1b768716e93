/*
 * Checks the list and buffer helpers of wm.b2b.edi.util.documentList and the padRev service of
 * wm.b2b.edi.util.FA. The list services share state through the pipeline: a create service puts a
 * list or buffer into it, later calls add to that same entry, and a conversion service writes an
 * array or string back. That is why each test passes one pipeline object through its whole
 * sequence of calls instead of building a fresh one.
 */
package wm.b2b.edi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import org.junit.Test;

/** wm.b2b.edi.util.documentList and wm.b2b.edi.util.FA:padRev. */
public class ListServicesTest {
    static IData run(String folder, String svc, IData pipeline) throws Exception {
        return Service.doInvoke(folder, svc, pipeline);
    }

    @Test
    public void documentListCollectsDocuments() throws Exception {
        String f = "wm.b2b.edi.util.documentList";
        // The created list is left in p, and p is then passed to each add call, with doc replaced
        // before each one.
        IData p = run(f, "createDocumentList", IDataFactory.create());
        IData a = IDataFactory.create(new Object[][] {{"id", "1"}});
        IData b = IDataFactory.create(new Object[][] {{"id", "2"}});
        ValuesEmulator.put(p, "doc", a);
        run(f, "addDocToDocumentList", p);
        ValuesEmulator.put(p, "doc", b);
        run(f, "addDocToDocumentList", p);
        run(f, "documentListToDocArray", p);
        // The array keeps insertion order and holds the same IData objects that were added.
        assertArrayEquals(new IData[] {a, b}, (IData[])ValuesEmulator.get(p, "docArray"));
        try {
            // A pipeline with no list makes the conversion throw, while an empty list yields no
            // docArray at all rather than an empty array.
            run(f, "documentListToDocArray", IDataFactory.create());
            fail();
        } catch (ServiceException e) {
            assertEquals("documentList can not be null", e.getMessage());
        }
        IData empty = run(f, "createDocumentList", IDataFactory.create());
        assertNull(ValuesEmulator.get(run(f, "documentListToDocArray", empty), "docArray"));
    }

    @Test
    public void stringListsAndBuffers() throws Exception {
        String f = "wm.b2b.edi.util.documentList";
        IData p = run(f, "createStringList", IDataFactory.create());
        // addToStringList reads its target under toStringList, so the list created as stringList
        // is copied to that key.
        ValuesEmulator.put(p, "toStringList", ValuesEmulator.get(p, "stringList"));
        ValuesEmulator.put(p, "fromString", "ST");
        run(f, "addToStringList", p);
        // fromString is removed so the second call adds only fromStringList; the result shows a
        // single value and a list appended in order.
        ValuesEmulator.remove(p, "fromString");
        ValuesEmulator.put(p, "fromStringList", java.util.Arrays.asList(new String[] {"GS", "ISA"}));
        run(f, "addToStringList", p);
        run(f, "stringListToStringArray", p);
        assertArrayEquals(new String[] {"ST", "GS", "ISA"}, (String[])ValuesEmulator.get(p, "stringArray"));

        IData s = run(f, "createStringBuffer", IDataFactory.create());
        ValuesEmulator.put(s, "string", "ISA*");
        run(f, "appendStringBuffer", s);
        ValuesEmulator.put(s, "string", "00~");
        run(f, "appendStringBuffer", s);
        // string is removed so the value read afterwards comes from stringBufferToString and not
        // from the last append's input.
        ValuesEmulator.remove(s, "string");
        assertEquals("ISA*00~", ValuesEmulator.getString(run(f, "stringBufferToString", s), "string"));
    }

    @Test
    public void padRevCutsFromTheOtherSide() throws Exception {
        // padRev removes characters rather than adding them: from right drops the last two of
        // 000123 to give 0001, and from left drops the first two to give 0123.
        IData p = IDataFactory.create(new Object[][] {{"input", "000123"}, {"length", "2"}, {"from", "right"}});
        assertEquals("0001", ValuesEmulator.getString(run("wm.b2b.edi.util.FA", "padRev", p), "result"));
        p = IDataFactory.create(new Object[][] {{"input", "000123"}, {"length", "2"}, {"from", "left"}});
        assertEquals("0123", ValuesEmulator.getString(run("wm.b2b.edi.util.FA", "padRev", p), "result"));
        // When length exceeds the input's length, the input comes back unchanged.
        p = IDataFactory.create(new Object[][] {{"input", "12"}, {"length", "5"}, {"from", "left"}});
        assertEquals("12", ValuesEmulator.getString(run("wm.b2b.edi.util.FA", "padRev", p), "result"));
    }
}
