/*
 * Tests the envelope, group cross-reference and qualifier database operations by driving their
 * singletons through add, update, query and delete. Each test then checks both the stored values
 * and the exception that each refused action raises. A group pair hangs under an envelope pair,
 * and settings or control numbers tied to a pair block its unforced deletion. Qualifier maps can
 * only point at IDTYPE names that already exist, so that test seeds the table by hand.
 */
package wm.b2b.editn.db;

import static org.junit.Assert.*;

import com.wm.app.tn.db.Datastore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/** Envelope settings, group cross-references and qualifiers on a fresh in-memory database per test. */
public class EnvDBOpsTest {
    /**
     * These production modes serve both as the mode argument and, wrapped in an array, as a query
     * filter.
     */
    static final int PROD = DBConst.PROD_MODE_PRODUCTION, TEST = DBConst.PROD_MODE_TEST;
    EnvDBOps env = EnvDBOps.getInstance();
    XRefDBOps xref = XRefDBOps.getInstance();
    QualInfoDBOps qual = QualInfoDBOps.getInstance();
    IdPair isa = new IdPair("SND", "ZZ", "RCV", "01");
    IdPair gs = new IdPair("GSS", "ZZ", "GSR", "ZZ");

    @Before
    public void freshDb() {
        // A random UUID names a new H2 database for each test. DB_CLOSE_DELAY=-1 keeps that
        // in-memory database alive after its last connection closes.
        System.setProperty("tn.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    /**
     * Builds a one-entry IData of settings, such as verifyCtrl=true.
     */
    static IData settings(String key, String value) {
        return IDataFactory.create(new Object[][] {{key, value}});
    }

    /**
     * Query calls wrap their rows in "results", which is null when nothing matches.
     */
    static IData[] results(IData out) {
        return (IData[])ValuesEmulator.get(out, "results");
    }

    @Test
    public void envelopeSettings() throws Exception {
        // Both envelopes share receiver RCV, so the receiver query below finds two rows.
        env.setEnvelopeInfo(isa, PROD, settings("verifyCtrl", "true"), settings("addGroup", "false"), true, false);
        // Qualifiers are left null here, and the query results later show senderQual as the string
        // "NULL".
        env.setEnvelopeInfo(new IdPair("OTHER", null, "RCV", null), TEST, settings("verifyCtrl", "false"), settings("addGroup", "true"), true, false);
        String id = env.getEnvelopeId(isa);
        // getEnvelopeInfo accepts either the id from getEnvelopeId or the pair itself.
        IData info = env.getEnvelopeInfo(id, PROD);
        assertEquals("true", ValuesEmulator.getString((IData)ValuesEmulator.get(info, "INBOUND"), "verifyCtrl"));
        assertEquals("false", ValuesEmulator.getString((IData)ValuesEmulator.get(info, "OUTBOUND"), "addGroup"));

        // With the last flag false, saving an existing pair again overwrites its settings:
        // verifyCtrl goes from "true" to "false".
        env.setEnvelopeInfo(isa, PROD, settings("verifyCtrl", "false"), settings("addGroup", "false"), false, false);
        info = env.getEnvelopeInfo(isa, PROD);
        assertEquals("false", ValuesEmulator.getString((IData)ValuesEmulator.get(info, "INBOUND"), "verifyCtrl"));
        try {
            // With the last flag true, an existing pair is refused with ItemExistsException.
            env.setEnvelopeInfo(isa, PROD, settings("a", "b"), settings("a", "b"), false, true);
            fail();
        } catch (ItemExistsException expected) {
        }
        try {
            env.addNewEnvelopePair(isa);
            fail();
        } catch (PrimaryKeyViolationException expected) {
        }
        try {
            // Settings for isa were stored only under PROD, so a TEST lookup finds nothing.
            env.getEnvelopeInfo(isa, TEST);
            fail();
        } catch (ItemNotFoundException expected) {
        }

        // The two pairs are filtered on receiver RCV and ordered by sender id; "OTHER" sorts
        // before "SND", so it comes first.
        IData[] rows = results(env.queryEnvelopeInfo(null, null, "RCV", null, null, new int[] {DBConst.ORDER_BY_SENDER_ID}, true, false, 0));
        assertEquals(2, rows.length);
        assertEquals("OTHER", ValuesEmulator.getString(rows[0], "senderID"));
        // The mode filter TEST matches only the OTHER pair.
        rows = results(env.queryEnvelopeInfo(null, null, null, null, new int[] {TEST}, null, true, true, 5));
        assertEquals(1, rows.length);
        assertEquals("NULL", ValuesEmulator.getString(rows[0], "senderQual"));

        try {
            // Stored settings count as related records, so only the forced delete succeeds.
            env.deleteEnvelope(isa, false);
            fail();
        } catch (RelatedRecordsFoundException expected) {
        }
        env.deleteEnvelope(isa, true);
        try {
            env.getEnvelopeId(isa);
            fail();
        } catch (ItemNotFoundException expected) {
        }
    }

    @Test
    public void groupCrossReferences() throws Exception {
        // The envelope pair must exist before a group pair can be attached to it.
        env.addNewEnvelopePair(isa);
        xref.addGSPair(isa, gs);
        IdPair parent = xref.findParent(gs);
        assertEquals("SND", parent.getSenderId());
        assertEquals("01", parent.getReceiverQual());
        IData[] pairs = xref.getGSPairs(isa);
        assertEquals(1, pairs.length);
        assertEquals("GSR", ValuesEmulator.getString(pairs[0], "receiverID"));
        IData[] rows = results(xref.queryParent("GSS", null, null, false, 0));
        assertEquals("SND", ValuesEmulator.getString(rows[0], "senderID"));
        // Both a sender id with an apostrophe and a query that matches nothing are covered; the
        // latter gives null results.
        assertNull(results(xref.queryParent("O'Brien", "ZZ", null, false, 0)));
        try {
            xref.addGSPair(isa, gs);
            fail();
        } catch (PrimaryKeyViolationException expected) {
        }
        try {
            // an envelope pair already used as a group pair
            env.addNewEnvelopePair(gs);
            fail();
        } catch (SQLException expected) {
            // The check relies only on this message prefix.
            assertTrue(expected.getMessage().startsWith("Could not add envelope."));
        }
        // A forced delete removes the cross-reference, so findParent then fails.
        xref.deleteGSPair(gs, true);
        try {
            xref.findParent(gs);
            fail();
        } catch (ItemNotFoundException expected) {
        }
    }

    @Test
    public void pairsWithControlNumbersAreKeptUnlessForced() throws Exception {
        CntrlNumDBOps cntrl = CntrlNumDBOps.getInstance();
        BigDecimal one = BigDecimal.ONE, cap = BigDecimal.valueOf(100);
        env.addNewEnvelopePair(isa);
        // The control number carries the envelope's four ids and becomes a related record of the
        // pair.
        cntrl.addControlNumber("SND", "ZZ", "RCV", "01", "X12", PROD, "4010", "ENVELOPE", one, cap, one, 1, 10);
        try {
            env.deleteEnvelope(isa, false);
            fail();
        } catch (RelatedRecordsFoundException expected) {
        }
        xref.addGSPair(isa, gs);
        // The group's own control number blocks an unforced deleteGSPair, and the final assert
        // shows that the cross-reference survives.
        cntrl.addControlNumber("GSS", "ZZ", "GSR", "ZZ", "X12", PROD, "4010", "PO", one, cap, one, 1, 10);
        try {
            xref.deleteGSPair(gs, false);
            fail();
        } catch (RelatedRecordsFoundException expected) {
        }
        assertEquals("SND", xref.findParent(gs).getSenderId());
    }

    @Test
    public void qualifiers() throws Exception {
        Connection conn = Datastore.getConnection();
        // Qualifier maps refer to IDTYPE names, and this test's qualifier calls only accept types
        // already in that table.
        conn.createStatement().execute("INSERT INTO IDTYPE VALUES (1, 'DUNS'), (2, 'Mutually Defined')");
        Datastore.releaseConnection(conn);
        assertNotNull(qual.addNewEDIIDTypeMap("01", "DUNS"));
        assertNotNull(qual.addOrUpdateEDIIDTypeMap("ZZ", "DUNS", true));
        // ZZ already exists here: this call yields null yet still moves ZZ to "Mutually Defined".
        assertNull(qual.addOrUpdateEDIIDTypeMap("ZZ", "Mutually Defined", false));
        assertEquals("Mutually Defined", qual.getEDIIDType("ZZ"));
        assertArrayEquals(new String[] {"01"}, qual.getEDIQualifiers("DUNS"));
        // Two maps remain, 01 and ZZ.
        assertEquals(2, qual.getEDIIDTypeMap().length);
        try {
            qual.addNewEDIIDTypeMap("01", "Mutually Defined");
            fail();
        } catch (PrimaryKeyViolationException expected) {
        }
        try {
            qual.addNewEDIIDTypeMap("08", "no such type");
            fail();
        } catch (ItemNotFoundException expected) {
        }
        try {
            // An unknown type on update raises SQLException and leaves ZZ unchanged.
            qual.addOrUpdateEDIIDTypeMap("ZZ", "no such type", false);
            fail();
        } catch (SQLException expected) {
        }
        assertEquals("Mutually Defined", qual.getEDIIDType("ZZ"));
        // The delete returns the number of maps removed, here 1.
        assertEquals(1, qual.deleteEDIIDMap("ZZ", true));
        try {
            qual.getEDIIDType("ZZ");
            fail();
        } catch (ItemNotFoundException expected) {
        }
    }
}
