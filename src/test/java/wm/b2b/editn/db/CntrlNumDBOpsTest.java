/*
 * Exercises the control number store against a fresh H2 in-memory database for each test. Rows are
 * keyed by sender, receiver, their qualifiers, standard, production mode, version and group type.
 * Tests check adding, reading, setting and deleting rows, and the exceptions that report
 * duplicate, out-of-sequence and out-of-range numbers. Other tests cover wrapping at the cap with
 * a duplicate window, and filtering, sorting and paging queries. The stored CONTROLNUMBER is the
 * next expected number, one above the last accepted or set value.
 */
package wm.b2b.editn.db;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/** Control numbers on a fresh in-memory database per test. */
public class CntrlNumDBOpsTest {
    static final int PROD = DBConst.PROD_MODE_PRODUCTION, TEST = DBConst.PROD_MODE_TEST;
    CntrlNumDBOps db = CntrlNumDBOps.getInstance();

    @Before
    public void freshDb() {
        // A random name gives every test its own empty database.
        System.setProperty("tn.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    static BigDecimal n(long v) {
        return BigDecimal.valueOf(v);
    }

    String stored(String groupType) throws Exception {
        // With the last argument false, a missing row throws ItemNotFoundException instead of
        // returning defaults.
        return ValuesEmulator.getString(db.getControlNumberInfo("S", null, "R", null, "X12", PROD, "4010", groupType, false), "CONTROLNUMBER");
    }

    void validate(long v, boolean updIfOos) throws Exception {
        db.validateControlNumber("S", null, "R", null, "X12", PROD, "4010", "ENVELOPE", true, false, updIfOos, n(v));
    }

    @Test
    public void addGetUpdateDelete() throws Exception {
        // The row starts at 5, with cap 100, minimum 1 and window 10. The null sender qualifier is
        // stored as the text NULL.
        db.addControlNumber("S", null, "R", null, "X12", PROD, "4010", "PO", n(5), n(100), n(1), 1, 10);
        IData info = db.getControlNumberInfo("S", null, "R", null, "X12", PROD, "4010", "PO", false);
        assertEquals("NULL", ValuesEmulator.getString(info, "SENDERQUAL"));
        assertEquals("100", ValuesEmulator.getString(info, "CONTROLNUMBERCAP"));
        assertEquals("5", stored("PO"));
        try {
            // A second add with the same key is refused.
            db.addControlNumber("S", null, "R", null, "X12", PROD, "4010", "PO", n(5), n(100), n(1), 1, 10);
            fail();
        } catch (PrimaryKeyViolationException expected) {
        }
        // Setting 7 stores 8, the next expected number.
        db.setControlNumber("S", null, "R", null, "X12", PROD, "4010", "PO", n(7), false);
        assertEquals("8", stored("PO"));
        // Returns the number of rows deleted.
        assertEquals(1, db.deleteControlNumber("S", null, "R", null, "X12", PROD, "4010", "PO"));
        try {
            stored("PO");
            fail();
        } catch (ItemNotFoundException expected) {
        }
        // With true, a missing row yields the defaults: number 1 and cap 999999999.
        info = db.getControlNumberInfo("S", null, "R", null, "X12", PROD, "4010", "PO", true);
        assertEquals("1", ValuesEmulator.getString(info, "CONTROLNUMBER"));
        assertEquals("999999999", ValuesEmulator.getString(info, "CONTROLNUMBERCAP"));
    }

    @Test
    public void validateNewDuplicateOutOfSequenceInvalid() throws Exception {
        // With no row yet, 1 is accepted and 2 becomes the expected number.
        validate(1, false);
        assertEquals("2", stored("ENVELOPE"));
        validate(2, false);
        try {
            validate(2, false);
            fail();
        } catch (DuplicateControlNumberException expected) {
        }
        try {
            // Expected is 3, so 5 is out of sequence. With updIfOos false, the stored number stays
            // at 3.
            validate(5, false);
            fail();
        } catch (OutOfSequenceControlNumberException expected) {
        }
        assertEquals("3", stored("ENVELOPE"));
        try {
            // One above the default cap of 999999999.
            validate(1000000000, false);
            fail();
        } catch (InvalidControlNumberException expected) {
        }
        try {
            // It still throws, but with updIfOos true it records 5, so 6 is accepted next and 7 is
            // stored.
            validate(5, true);
            fail();
        } catch (OutOfSequenceControlNumberException expected) {
        }
        validate(6, false);
        assertEquals("7", stored("ENVELOPE"));
    }

    @Test
    public void nextControlNumberWrapsToMinimum() throws Exception {
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Starts at 2 with cap 3 and minimum 1, so after 3 it wraps back to 1.
            got.append(db.getNextControlNumber("S", null, "R", null, "X12", PROD, "4010", "ENVELOPE", true, n(2), n(3), n(1), 1, 1)).append(' ');
        }
        assertEquals("2 3 1 2 3 ", got.toString());
        try {
            // Without the create flag, a group type with no row throws ItemNotFoundException.
            db.getNextControlNumber("S", null, "R", null, "X12", PROD, "4010", "GS", false);
            fail();
        } catch (ItemNotFoundException expected) {
        }
    }

    @Test
    public void capAndWindow() throws Exception {
        // cap 10, window 3: after the wrap the numbers just below the cap are duplicates
        for (long v : new long[] {9, 10, 1}) {
            // Accepting 10 reaches the cap, so the next valid number is the minimum, 1.
            db.validateControlNumber("S", null, "R", null, "X12", PROD, "4010", "ENVELOPE", true, false, false, n(v), n(10), n(1), 1, 3);
        }
        try {
            // 9 is among the numbers just before the wrap (9, 10), so it counts as a duplicate.
            db.validateControlNumber("S", null, "R", null, "X12", PROD, "4010", "ENVELOPE", true, false, false, n(9), n(10), n(1), 1, 3);
            fail();
        } catch (DuplicateControlNumberException expected) {
        }
        try {
            // 7 is outside that window and is not the expected 2, so it is out of sequence.
            db.validateControlNumber("S", null, "R", null, "X12", PROD, "4010", "ENVELOPE", true, false, false, n(7), n(10), n(1), 1, 3);
            fail();
        } catch (OutOfSequenceControlNumberException expected) {
        }
        try {
            // window above half the range
            db.addControlNumber("S", null, "R", null, "X12", PROD, "4010", "PO", n(1), n(10), n(1), 1, 5);
            fail();
        } catch (InvalidControlNumberException expected) {
        }
    }

    @Test
    public void queriesFilterSortAndPage() throws Exception {
        // Three rows: R2 ENVELOPE and R1 PO in production, and R3 IN in test mode.
        db.addControlNumber("S", null, "R2", null, "X12", PROD, "4010", "ENVELOPE", n(1), n(100), n(1), 1, 10);
        db.addControlNumber("S", null, "R1", null, "X12", PROD, "4010", "PO", n(1), n(100), n(1), 1, 10);
        db.addControlNumber("S", null, "R3", null, "X12", TEST, "4010", "IN", n(1), n(100), n(1), 1, 10);
        // Filtering on production mode and sorting by receiver ID gives R1 before R2.
        IData[] rows = (IData[])ValuesEmulator.get(db.queryControlNumberInfo("S", null, null, null, new int[] {PROD}, null, null,
                true, true, null, new int[] {DBConst.ORDER_BY_RECEIVER_ID}, true, false, 0), "results");
        assertEquals(2, rows.length);
        assertEquals("R1", ValuesEmulator.getString(rows[0], "receiverID"));
        rows = (IData[])ValuesEmulator.get(db.queryControlNumberInfo("S", null, null, null, null, null, null,
                true, false, null, null, true, false, 0), "results");
        assertEquals(2, rows.length);
        // Sorting by group type gives ENVELOPE, IN, PO. A page of 2 returns the first two, and
        // totalRows counts all 3 matches.
        IData page = db.queryControlNumberInfo("S", null, null, null, null, new String[] {"X12"}, null,
                true, true, null, new int[] {DBConst.ORDER_BY_GROUP_TYPE}, true, true, 2);
        rows = (IData[])ValuesEmulator.get(page, "results");
        assertEquals(2, rows.length);
        assertEquals("ENVELOPE", ValuesEmulator.getString(rows[0], "groupType"));
        assertEquals(Integer.valueOf(3), ValuesEmulator.get(page, "totalRows"));

        HashMap<String, ArrayList<SearchCriteria>> criteria = new HashMap<String, ArrayList<SearchCriteria>>();
        ArrayList<SearchCriteria> modes = new ArrayList<SearchCriteria>();
        // Not equal to PRODUCTION or CUSTOM leaves only the test-mode row, R3.
        modes.add(new SearchCriteria("ProdMode", "<>", new String[] {"PRODUCTION", "CUSTOM"}));
        criteria.put("ProdMode", modes);
        rows = (IData[])ValuesEmulator.get(db.queryControlNumberInfoSpecial(null, true, criteria, null, true, false, 0, false), "results");
        assertEquals(1, rows.length);
        assertEquals("R3", ValuesEmulator.getString(rows[0], "receiverID"));

        // not equal to a wildcard pattern leaves out what matches it
        criteria.clear();
        ArrayList<SearchCriteria> types = new ArrayList<SearchCriteria>();
        // ENV% leaves out ENVELOPE, so IN sorts ahead of PO.
        types.add(new SearchCriteria("GroupType", "<>", new String[] {"ENV%"}));
        criteria.put("GroupType", types);
        rows = (IData[])ValuesEmulator.get(db.queryControlNumberInfoSpecial(null, true, criteria,
                new int[] {DBConst.ORDER_BY_GROUP_TYPE}, true, false, 0, false), "results");
        assertEquals(2, rows.length);
        assertEquals("IN", ValuesEmulator.getString(rows[0], "groupType"));
    }
}
