/*
 * Runs chains of services through Server.flow on one shared pipeline, with inputs written as
 * key=value strings. The tests check that one step's output can feed the next through %path%, that
 * slash paths build nested documents, that a repeated key becomes a String array, and that a
 * posted body with a content type keeps the other inputs. The X12 schema and the sample file come
 * from EDIJobsTest, whose start is run first.
 */
package wm.b2b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static wm.b2b.EDIJobsTest.DIR;
import static wm.b2b.EDIJobsTest.X12;
import static wm.b2b.EDIJobsTest.get;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start line as a flow: services in order on one pipeline, inputs by path, %path%, lists, posts. */
public class StartLineTest {
    @BeforeClass
    public static void start() throws Exception {
        EDIJobsTest.start();
    }

    @Test
    public void oneRunComposesBackWhatItParsed() throws Exception {
        // edidata=@ reads the file at that path, and Values=%EDIValues% hands the parse result to
        // the compose step, so the composed text should match the file once both are trimmed.
        IData p = Server.flow("wm.b2b.edi:convertToValues", "EDIFFSchema=" + X12, "edidata=@" + DIR + "x12-850.edi",
                "wm.b2b.edi:convertToString", "Values=%EDIValues%", "ffSchema=" + X12);
        assertEquals(EDIJobsTest.read("x12-850.edi").trim(), ((String)get(p, "string")).trim());
    }

    /** a/b=v fills nested documents; %a/b% is read when the step starts; a key given twice is a String list. */
    @Test
    public void inputsGoByPathAndRepeatedKeysBecomeLists() throws Exception {
        String svc = "wm.b2b.edi.util.documentList:createStringList";
        // The second step sets a/b/c to 3, but old still gets 1 because %a/b/c% is resolved before
        // that step runs; none points to a missing path and stays null.
        IData p = Server.flow(svc, "a/b/c=1", "a/b/d=2", "docs=x", "docs=y",
                svc, "a/b/c=3", "old=%a/b/c%", "b=%a/b%", "none=%a/x%");
        assertEquals("3", get(p, "a/b/c"));
        assertEquals("2", get(p, "a/b/d"));
        assertEquals("1", get(p, "old"));
        // b holds the same document object as a/b, not a copy of it.
        assertSame(get(p, "a/b"), get(p, "b"));
        assertNull(get(p, "none"));
        assertArrayEquals(new String[] {"x", "y"}, (String[])get(p, "docs"));
    }

    @Test
    public void aPostKeepsTheOtherInputs() throws Exception {
        // content-type together with body=@ posts the file as the request body, which the parser
        // then takes as its data alongside the schema and validate inputs.
        IData p = Server.flow("wm.b2b.edi:convertToValues", "content-type=application/X12",
                "body=@" + DIR + "x12-850.edi", "EDIFFSchema=" + X12, "validate=true");
        assertEquals("true", get(p, "isValid"));
        assertEquals("PO-1002", get(p, "EDIValues/ISA/GS[0]/ST[1]/BEG/BEG03"));
    }
}
