/*
 * Tests FA tracking together with rejected-document status. Documents are first recorded with FA
 * status NONE and then looked up by their envelope fields. They are reconciled either by document
 * id or by those fields, searched through genericQuery, and finally purged by date. The second
 * test runs StatusDBops through its cycle of reject, lock, unlock and remove. Each test gets a new
 * H2 database named by a random UUID.
 */
package wm.b2b.editn.db;

import static org.junit.Assert.*;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/** FA tracking rows and rejected documents on a fresh in-memory database per test. */
public class FADBopsTest {
    FADBops fa = FADBops.getInstance();

    @Before
    public void freshDb() {
        System.setProperty("tn.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    @Test
    public void trackQueryAndReconcile() throws Exception {
        // A fixed send time lets the genericQuery lower bound, one second earlier, match both rows
        // exactly.
        Date sent = new Date(1700000000000L);
        // Both documents share interchange control 000000001 and differ in group number (1 and 2)
        // and document type.
        fa.insertDoc("doc1", "type", "S", "R", "000000001", "1", null, "PO", "004010", FADBConst.FA_STATUS_NONE, sent);
        fa.insertDoc("doc2", "type", "S", "R", "000000001", "2", null, "IN", "004010", FADBConst.FA_STATUS_NONE, sent);
        Connection conn = Datastore.getConnection();
        // Only doc2 gets a BIZDOC row. The doc1 query returns doc1 when the final flag is false
        // and null when it is true.
        conn.createStatement().execute("INSERT INTO BIZDOC (DOCID) VALUES ('doc2')");
        Datastore.releaseConnection(conn);
        assertTrue(fa.docIDexists("doc1"));
        assertFalse(fa.docIDexists("doc3"));
        try {
            // Inserting a document id twice raises SQLException.
            fa.insertDoc("doc1", "type", "S", "R", "000000001", "1", null, "PO", "004010", FADBConst.FA_STATUS_NONE, sent);
            fail();
        } catch (SQLException expected) {
        }

        DocQueryResults[] docs = fa.queryDocIds("S", "R", "000000001", "1", null, "PO", "004010", false);
        assertEquals(1, docs.length);
        assertEquals("doc1", docs[0].getDocId());
        assertNull(fa.queryDocIds("S", "R", "000000001", "1", null, "PO", "004010", true));
        // Leaving group, type and version null matches both documents.
        assertEquals(2, fa.queryDocIds("S", "R", "000000001", null, null, null, null, false).length);

        // Reconciling by id returns the number of rows updated and stores fa1 as the related
        // document.
        assertEquals(1, fa.reconcile("doc1", new Date(), FADBConst.FA_STATUS_ACCEPT, "fa1"));
        // Reconciling by envelope fields hits only doc2, group 2, and marks it rejected with fa2.
        assertEquals(1, fa.reconcile("S", "R", "000000001", "2", null, "IN", "004010", new Date(), FADBConst.FA_STATUS_REJECT, "fa2"));
        assertEquals(FADBConst.FA_STATUS_ACCEPT, fa.queryDocIds("S", "R", "000000001", "1", null, null, null, false)[0].getFaStatus());
        assertEquals("Accepted", FADBConst.getStatusName(FADBConst.FA_STATUS_ACCEPT));
        assertEquals("Disabled", FADBConst.getStatusName(FADBConst.FA_STATUS_DISABLE));

        // The filter on sender S and status REJECT leaves only doc2, whose RelatedDocID is fa2.
        IData[] rows = (IData[])ValuesEmulator.get(FADBops.genericQuery("S", null, null, null, null, null, null,
                FADBConst.FA_STATUS_REJECT, null, null, null, null, null, false, 0), "results");
        assertEquals(1, rows.length);
        assertEquals("fa2", ValuesEmulator.getString(rows[0], "RelatedDocID"));
        // With status ANY from just before the send time, both rows match, ordered by group id.
        // The last argument of 1 returns only the first row, doc1 with group "1".
        rows = (IData[])ValuesEmulator.get(FADBops.genericQuery(null, null, null, null, null, null, null,
                FADBConst.FA_STATUS_ANY, new Date(sent.getTime() - 1000), null, null, null, new int[] {FADBops.ORDER_BY_GROUPID}, true, 1), "results");
        assertEquals(1, rows.length);
        assertEquals("doc1", ValuesEmulator.getString(rows[0], "DOCID"));
        // Both rows were sent before now, so 2 are deleted, and getAllData then gives null for the
        // empty table.
        assertEquals(2, fa.deleteAllPriorToDate(new Date()));
        assertNull(fa.getAllData());
    }

    @Test
    public void rejectedDocuments() throws Exception {
        StatusDBops status = StatusDBops.getInstance();
        BizDocEnvelope dup = new BizDocEnvelope();
        // rejectDoc is called twice on this envelope, and lock later reports REJECTED, the status
        // given last.
        BizDocEnvelope rejected = new BizDocEnvelope();
        status.rejectDoc(dup, DBConst.STATUS_DUPLICATE);
        status.rejectDoc(rejected, DBConst.STATUS_OUTOFSEQUENCE);
        status.rejectDoc(rejected, DBConst.STATUS_REJECTED);
        // lock returns the stored status, and a second lock fails until unlock is called.
        assertEquals(DBConst.STATUS_DUPLICATE, status.lock(dup.getInternalId()));
        try {
            status.lock(dup.getInternalId());
            fail();
        } catch (SQLException expected) {
            assertTrue(expected.getMessage().startsWith("Fail to lock - it is already locked"));
        }
        status.unlock(dup.getInternalId());
        assertEquals(DBConst.STATUS_DUPLICATE, status.lock(dup.getInternalId()));
        assertEquals(DBConst.STATUS_REJECTED, status.lock(rejected.getInternalId()));
        // Once removed, the document has no row, so lock raises ItemNotFoundException.
        status.removeRejectedDoc(rejected.getInternalId());
        try {
            status.lock(rejected.getInternalId());
            fail();
        } catch (ItemNotFoundException expected) {
            assertTrue(expected.getMessage().startsWith("Fail to lock - no row exists"));
        }
    }
}
