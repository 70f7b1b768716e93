package wm.b2b.editn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/** Receiving X12 and EDIFACT interchanges through wm.tn:receive, and delivering the stored documents. */
public class ReceiveTest {
    static final String UNKNOWN = "000000000000000000000000";

    static String x12(String icn) {
        return "ISA*00*          *00*          *ZZ*SENDER1        *ZZ*RECEIVER1      *240101*1200*U*00401*" + icn + "*0*T*>~"
            + "GS*PO*SENDER1*RECEIVER1*20240101*1200*1*X*004010~ST*850*0001~BEG*00*SA*PO1**20240101~SE*3*0001~"
            + "ST*850*0002~BEG*00*SA*PO2**20240101~SE*3*0002~GE*2*1~"
            + "GS*IN*SENDER1*RECEIVER1*20240101*1200*2*X*004010~ST*810*0003~BIG*20240101*INV1~SE*3*0003~"
            + "ST*810*0004~BIG*20240101*INV2~SE*3*0004~GE*2*2~IEA*2*" + icn + "~";
    }

    static final String EDIFACT = "UNB+UNOA:1+SENDER:ZZ+RECEIVER:ZZ+240101:1200+17'"
        + "UNH+M1+ORDERS:D:96A:UN'BGM+220+PO1+9'UNT+3+M1'UNH+M2+ORDERS:D:96A:UN'BGM+220+PO2+9'UNT+3+M2'UNZ+2+17'";

    @Before
    public void freshDatabase() throws Exception {
        System.setProperty("tn.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=Derby");
        Server.start();
        Service.doInvoke("wm.b2b.editn", "init", IDataFactory.create());
        String[][] types = {{"X12", "4010", "850"}, {"X12", "4010", "810"}, {"UNEDIFACT", "D96A", "ORDERS"}};
        for (int i = 0; i < types.length; i++) {
            EDITransactionDocType t = new EDITransactionDocType(types[i][0], types[i][1], types[i][2]);
            t.setName(types[i][0] + " " + types[i][1] + " " + types[i][2]);
            BizDocTypeStore.save(t);
        }
    }

    static IData receive(String data) throws Exception {
        return Service.doInvoke("wm.tn", "receive", IDataFactory.create(new Object[][] {{"edidata", data}}));
    }

    static List query(String sql) throws Exception {
        Connection conn = Datastore.getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            List rows = new ArrayList();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            return rows;
        } finally {
            Datastore.releaseConnection(conn);
        }
    }

    static List docs(String typeName) throws Exception {
        return query("SELECT b.DOCID FROM BIZDOC b JOIN BIZDOCTYPEDEF t ON b.TYPEID = t.TYPEID WHERE t.TYPENAME = '"
            + typeName + "' ORDER BY b.NATIVEID");
    }

    /** The document this one is related to as child. */
    static String parent(BizDocEnvelope doc) {
        for (int i = 0; i < doc.getRelationships().length; i++) {
            if (doc.getRelationships()[i].getTo().equals(doc.getInternalId())) {
                return doc.getRelationships()[i].getFrom();
            }
        }
        return null;
    }

    static void tpa(IData data) throws Exception {
        TPAStore.current().saveTPA(new TPA(UNKNOWN, UNKNOWN, "EDITPA", "agreed", data));
    }

    @Test
    public void x12InterchangeIsSplitRelatedAndPersisted() throws Exception {
        BizDocEnvelope env = (BizDocEnvelope)ValuesEmulator.get(receive(x12("000000101")), "bizdoc");
        assertEquals("X12 Envelope", env.getDocType().getName());
        assertEquals("000000101", env.getDocumentId());
        assertEquals("Processed", env.getStringValue("EDI Status"));
        assertEquals("00401", env.getStringValue("EDI Version"));
        assertEquals(1, docs("X12 Envelope").size());
        assertEquals(2, docs("X12 Group").size());
        assertEquals(2, docs("X12 4010 850").size());
        assertEquals(2, docs("X12 4010 810").size());
        BizDocEnvelope group = BizDocStore.getDocument((String)docs("X12 Group").get(0), false);
        assertEquals("PO", group.getStringValue("EDI Group Type"));
        assertEquals(3, group.getRelationships().length);
        assertEquals(env.getInternalId(), parent(group));
        BizDocEnvelope txn = BizDocStore.getDocument((String)docs("X12 4010 850").get(0), true);
        assertEquals("0001", txn.getDocumentId());
        assertEquals(group.getInternalId(), parent(txn));
    }
}
