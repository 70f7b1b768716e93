/*
 * Drives the EDI console's document type editors with no display and checks, end to end, that a
 * type picked and saved in an editor is stored and then used when documents are received. Once per
 * class, sample SEF files are copied into a temporary folder, and the EDISEFDirectory property is
 * pointed at that folder. Each test then gets a new in-memory H2 database, a started server and
 * the envelope and group types that init registers. The tests work the combo boxes, create button,
 * tree and extractor panel as a user would. They save through TradingNetworks.save, receive sample
 * data through wm.tn:receive and read extracted attribute values back from the database with SQL.
 */
package com.wm.edi.ui.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.ui.TradingNetworks;
import com.wm.app.tn.ui.doctype.DocTypeEditorIf;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.edi.EDIBizDocEnvelope;
import com.wm.edi.base.util.ConfigManager;
import com.wm.ff.parse.NodeUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wm.b2b.editn.EDITransactionDocType;
import wm.b2b.editn.ReceiveTest;

/** The console editors, built headless, with the services they call and the saved types at receive. */
public class ConsoleTest {
    /**
     * JUnit creates this folder before headless runs and deletes it after the last test, so every
     * test reads the same copied SEF files.
     */
    @ClassRule
    public static TemporaryFolder sefDir = new TemporaryFolder();

    /** The console window's name field. */
    static class Frame implements DocTypeEditorIf {
        /**
         * The last name the editor proposed through setDocTypeName. It stays null until the editor
         * calls that method, and the picker test expects an empty string once the transaction pick
         * is cleared.
         */
        String name;
        /**
         * Starts as true, so a later assertFalse shows that the editor itself turned off name
         * editing for a new transaction type.
         */
        boolean nameEditable = true;

        public void setEditDocTypeNameEnabled(boolean enabled) {
            nameEditable = enabled;
        }

        public void setDocTypeName(String name) {
            this.name = name;
        }
    }

    /**
     * Runs once before any test. java.awt.headless lets the Swing editors be built without a
     * display.
     */
    @BeforeClass
    public static void headless() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Each SEF file is copied under a standard_version.sef name, such as X12_4010 or
        // VDA_4905_4, which matches the standards and versions the picker test expects to be
        // listed.
        Files.copy(Paths.get("src/test/resources/edi/x12-850.sef"), new File(sefDir.getRoot(), "X12_4010.sef").toPath());
        Files.copy(Paths.get("src/test/resources/edi/edifact-orders.sef"), new File(sefDir.getRoot(), "UNEDIFACT_96A.sef").toPath());
        Files.copy(Paths.get("src/test/resources/tradacoms/orders.sef"), new File(sefDir.getRoot(), "TRADACOMS_9.sef").toPath());
        Files.copy(Paths.get("src/test/resources/vda/vda-4905.sef"), new File(sefDir.getRoot(), "VDA_4905_4.sef").toPath());
        // readme.txt does not end in .sef, and pickerListsComeFromTheSefFolder expects exactly
        // four standards, so this file must not show up as a standard.
        new File(sefDir.getRoot(), "readme.txt").createNewFile();
        // The property is set only after the folder is filled, so the services that read it see
        // all the files.
        System.setProperty("EDISEFDirectory", sefDir.getRoot().getPath());
    }

    /**
     * Runs before each test, so no stored type or document carries over from one test to the next.
     */
    @Before
    public void freshDatabase() throws Exception {
        // A random UUID gives each test its own in-memory database. DB_CLOSE_DELAY=-1 keeps the
        // database alive after its connections close, and MODE=Derby is H2's Derby compatibility
        // mode. The URL is set before Server.start.
        System.setProperty("tn.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=Derby");
        Server.start();
        // init registers the envelope and group types, such as X12 Envelope, which
        // envelopeOptionsAreSaved opens, and VDA Envelope, which a VDA receive is expected to use.
        Service.doInvoke("wm.b2b.editn", "init", IDataFactory.create());
    }

    /**
     * Builds the input pipeline from key/value rows and returns the service's output pipeline.
     */
    static IData invoke(String folder, String service, Object[][] in) throws Exception {
        return Service.doInvoke(folder, service, IDataFactory.create(in));
    }

    /**
     * Returns the first direct child whose user object equals name. A missing node fails at once
     * with a message naming the parent, so walking ISA, GS, ST, BEG, BEG03 from the root checks
     * every step of the path.
     */
    static DefaultMutableTreeNode child(DefaultMutableTreeNode n, String name) {
        for (int i = 0; i < n.getChildCount(); i++) {
            DefaultMutableTreeNode c = (DefaultMutableTreeNode)n.getChildAt(i);
            if (name.equals(c.getUserObject())) {
                return c;
            }
        }
        throw new AssertionError(name + " not under " + n);
    }

    /** A new transaction type's editor with standard, version and transaction picked. */
    static EDIDocTypeEditor picked(Frame frame, String standard, String version, String transaction) throws Exception {
        // The true flag opens the editor for a new type. The picks are made in the order a user
        // would make them: standard, then version, then transaction.
        EDIDocTypeEditor editor = (EDIDocTypeEditor)TradingNetworks.openEditor(new EDITransactionDocType(), true, frame);
        editor.newDocTypePicker.standardComboBox.setSelectedItem(standard);
        editor.newDocTypePicker.versionComboBox.setSelectedItem(version);
        editor.newDocTypePicker.transactionComboBox.setSelectedItem(transaction);
        return editor;
    }

    static List<String> attribute(String name) throws Exception {
        Connection conn = Datastore.getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery("SELECT a.STRINGVALUE FROM BIZDOCATTRIBUTE a JOIN BIZDOC b"
                + " ON a.DOCID = b.DOCID WHERE a.ATTRIBUTENAME = '" + name + "' ORDER BY b.NATIVEID");
            List<String> l = new ArrayList<String>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            return l;
        } finally {
            Datastore.releaseConnection(conn);
        }
    }

    @Test
    public void newX12TransactionTypeIsPickedInstalledBoundAndExtractsOnReceive() throws Exception {
        // Clears this schema name first, so ffSchemaExists being true after the create click shows
        // that the create step itself installed it.
        NodeUtil.store("EDIFFSchema.X12.V4010:T850", null, true); // not installed yet
        Frame frame = new Frame();
        EDIDocTypeEditor editor = (EDIDocTypeEditor)TradingNetworks.openEditor(new EDITransactionDocType(), true, frame);
        assertFalse(frame.nameEditable);
        NewDocTypePicker picker = editor.newDocTypePicker;
        picker.standardComboBox.setSelectedItem("X12");
        picker.versionComboBox.setSelectedItem("4010");
        picker.transactionComboBox.setSelectedItem("850");
        // The proposed name joins the three picks with spaces.
        assertEquals("X12 4010 850", frame.name);
        editor.createButton.doClick();
        assertTrue(editor.ffSchemaExists);
        assertEquals("EDIFFSchema.X12.V4010:T850", editor.getFFSchemaName());
        // Once the type is created, the standard can no longer be changed.
        assertFalse(picker.standardComboBox.isEnabled());

        JTree tree = editor.treePanel.getTree();
        DefaultMutableTreeNode n = (DefaultMutableTreeNode)tree.getModel().getRoot();
        assertEquals(1, n.getChildCount()); // each record once, in its place under ISA
        for (String step : new String[] {"ISA", "GS", "ST", "BEG", "BEG03"}) {
            n = child(n, step);
        }
        tree.setSelectionPath(new TreePath(n.getPath()));
        editor.extractorPanel.addChoice("PO Number"); // a new name: defined in TN
        editor.extractorPanel.bind(0);
        // The bound query is the tree path from below the root, joined with slashes.
        assertEquals("/ISA/GS/ST/BEG/BEG03", editor.extractorPanel.getDocTypeAttributes().get(0).getQuery());
        BizDocType saved = TradingNetworks.save(editor, frame.name);
        // The expected id starts with WM and holds the standard, version and transaction,
        // separated and padded with dashes.
        assertEquals("WMX12-4010--850---------", saved.getId());

        String edi = new String(Files.readAllBytes(Paths.get("src/test/resources/edi/x12-850.edi")), "UTF-8");
        Service.doInvoke("wm.tn", "receive", IDataFactory.create(new Object[][] {{"edidata", edi}}));
        // The sample interchange holds two 850 transactions, so one receive gives two documents.
        // attribute orders them by native id, which puts PO-1001 first.
        assertEquals(Arrays.asList("PO-1001", "PO-1002"), attribute("PO Number"));

        // Reopening from the store (false, so not a new type) shows that the binding's name and
        // query were saved with the type.
        EDIDocTypeEditor reopened = (EDIDocTypeEditor)TradingNetworks.openEditor(
            BizDocTypeStore.getByName("X12 4010 850", true, true), false, new Frame());
        assertTrue(reopened.ffSchemaExists);
        assertEquals("PO Number", reopened.extractorPanel.getDocTypeAttributes().get(0).getName());
        assertEquals("/ISA/GS/ST/BEG/BEG03", reopened.extractorPanel.getDocTypeAttributes().get(0).getQuery());
    }

    @Test
    public void newTradacomsFileTypeIsPickedInstalledBoundAndExtractsOnReceive() throws Exception {
        NodeUtil.store("EDIFFSchema.TRADACOMS.V9:TORDHDR_ORDERS", null, true);
        ConfigManager.fireConfigListeners();
        // Defines the attribute in TN beforehand, unlike the X12 test, where addChoice is given a
        // name TN does not yet know.
        BizDocAttribute.define(new BizDocAttribute("Order Number", null, "OrderNumber", "STRING", false));
        Frame frame = new Frame();
        EDIDocTypeEditor editor = picked(frame, "TRADACOMS", "9", "ORDHDR");
        assertEquals("TRADACOMS 9 ORDHDR", frame.name);
        editor.createButton.doClick();
        assertTrue(editor.ffSchemaExists);
        // For TRADACOMS, the schema name joins the picked file type with its message, giving
        // TORDHDR_ORDERS.
        assertEquals("EDIFFSchema.TRADACOMS.V9:TORDHDR_ORDERS", editor.getFFSchemaName());

        JTree tree = editor.treePanel.getTree();
        DefaultMutableTreeNode n = (DefaultMutableTreeNode)tree.getModel().getRoot();
        for (String step : new String[] {"MHD", "ORD", "ORD01", "ORNO01"}) {
            n = child(n, step);
        }
        tree.setSelectionPath(new TreePath(n.getPath()));
        editor.extractorPanel.addChoice("Order Number");
        editor.extractorPanel.bind(0);
        BizDocType saved = TradingNetworks.save(editor, frame.name);
        // The saved type is the same class init uses for TRADACOMS Transmission and Batch, not an
        // EDITransactionDocType.
        assertTrue(saved instanceof EDIBizDocEnvelope);

        // An agreed EDITPA whose TRADACOMS settings ask for splitOption File and hold empty
        // ControlNumberManagement settings.
        TPAStore.current().saveTPA(new TPA("000000000000000000000000", "000000000000000000000000", "EDITPA", "agreed",
            IDataFactory.create(new Object[][] {{"TRADACOMS", IDataFactory.create(new Object[][] {{"splitOption", "File"},
            {"ControlNumberManagement", IDataFactory.create()}})}})));
        Service.doInvoke("wm.tn", "receive", IDataFactory.create(new Object[][] {{"edidata",
            "STX=ANAA:1+5000000000001:SENDER CO+5000000000002:RECEIVER CO+240101:120000+100++ORDHDR+'"
            + "MHD=1+ORDHDR:9'TYP=0430+NEW-ORDERS'FIL=18+1+240101'MTR=4'MHD=2+ORDERS:9'CLO=5000000000003'ORD=PO?+1::240101'MTR=4'"
            + "MHD=3+ORDTLR:9'OFT=1'MTR=3'END=3'"}}));
        // The data holds PO?+1. The ? releases the plus that would otherwise separate elements, so
        // the extracted value is PO+1.
        assertEquals(Arrays.asList("PO+1"), attribute("Order Number"));
    }

    /** Sender and receiver (the VDA panel's default rows) and a field bound, the transmission split into its message. */
    @Test
    public void newVdaTypeExtractsFromTheMessageOfAReceivedTransmission() throws Exception {
        NodeUtil.store("EDIFFSchema.VDA.V4905_4:T4905", null, true);
        BizDocAttribute.define(new BizDocAttribute("Call-off Number", null, "CallOff", "STRING", false));
        // Adds the two partners named in the sample transmission, so the sender and receiver read
        // from it can be matched to them.
        ProfileStore.addPartner("KUNDE0001", "Customer");
        ProfileStore.addPartner("LIEF00001", "Supplier");
        EDIDocTypeEditor editor = picked(new Frame(), "VDA", "4905_4", "4905");
        editor.createButton.doClick();
        // Creating a VDA type gives the editor the VDA extractor panel.
        assertTrue(editor.extractorPanel instanceof EDIVDADocTypeExtractPanel);
        // Each row pairs an attribute name with a slash path under the tree root. The row index is
        // also the choice index passed to bind, because choices are added in the same order.
        String[][] binds = {{"Sender", "SA511/SA51103"}, {"Receiver", "SA511/SA51104"}, {"Call-off Number", "SA511/SA512/SA51204"}};
        JTree tree = editor.treePanel.getTree();
        for (int i = 0; i < binds.length; i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode)tree.getModel().getRoot();
            for (String step : binds[i][1].split("/")) {
                n = child(n, step);
            }
            tree.setSelectionPath(new TreePath(n.getPath()));
            editor.extractorPanel.addChoice(binds[i][0]);
            editor.extractorPanel.bind(i);
        }
        TradingNetworks.save(editor, "VDA 4905_4 4905");

        String vda = new String(Files.readAllBytes(Paths.get("src/test/resources/vda/lieferabruf.vda")), "UTF-8");
        BizDocEnvelope env = (BizDocEnvelope)ValuesEmulator.get(Service.doInvoke("wm.tn", "receive",
            IDataFactory.create(new Object[][] {{"edidata", vda}})), "bizdoc");
        // The receive returns the envelope document, typed VDA Envelope. Its document id comes
        // from the transmission.
        assertEquals("VDA Envelope", env.getDocType().getName());
        assertEquals("00042", env.getDocumentId());
        // Splitting the transmission gave exactly one document of the saved type, and that
        // document carries the sender and receiver bound from SA511.
        List txns = ReceiveTest.docs("VDA 4905_4 4905");
        assertEquals(1, txns.size());
        BizDocEnvelope txn = BizDocStore.getDocument((String)txns.get(0), true);
        assertEquals("KUNDE0001", txn.getSenderId());
        assertEquals("LIEF00001", txn.getReceiverId());
        assertEquals("KUNDE0001", env.getSenderId());
        assertEquals(Arrays.asList("000000007"), attribute("Call-off Number"));
    }

    @Test
    public void envelopeOptionsAreSaved() throws Exception {
        // Opens an existing envelope type, which is not new, then changes two options. save gets
        // null as the name.
        EDIEnvelopeDocTypeEditor editor = (EDIEnvelopeDocTypeEditor)TradingNetworks.openEditor(
            BizDocTypeStore.getByName("X12 Envelope", true, true), false, new Frame());
        editor.optionsPanel.gValidate.setValue("yes");
        editor.optionsPanel.gEnableRoutingPanel.setData(false);
        TradingNetworks.save(editor, null);
        BizDocType saved = BizDocTypeStore.getByName("X12 Envelope", true, true);
        // The Validate choice is stored in the pre-routing flags, and turning off the routing
        // panel makes the type not routable.
        assertEquals("yes", saved.getPreRoutingFlags().getValidate());
        assertFalse(saved.isRoutable());
    }

    @Test
    public void pickerListsComeFromTheSefFolder() throws Exception {
        // Standards are taken from the SEF file names and listed alphabetically. readme.txt adds
        // nothing.
        assertEquals(Arrays.asList("TRADACOMS", "UNEDIFACT", "VDA", "X12"), Arrays.asList((String[])ValuesEmulator.get(
            invoke("wm.b2b.editn.util.VersionSupport", "getInstallableStandards", new Object[0][]), "standards")));
        assertEquals(Arrays.asList("96A"), Arrays.asList((String[])ValuesEmulator.get(invoke(
            "wm.b2b.editn.util.VersionSupport", "getVersionInfo", new Object[][] {{"standard", "UNEDIFACT"}}), "versions")));
        assertEquals(Arrays.asList("850", "997"), Arrays.asList((String[])ValuesEmulator.get(invoke("wm.b2b.editn.util.VersionSupport",
            "getTransactionInfo", new Object[][] {{"standard", "X12"}, {"version", "4010"}}), "transactions")));
        // A version without a SEF file gives an empty array, not null.
        assertEquals(0, ((String[])ValuesEmulator.get(invoke("wm.b2b.editn.util.VersionSupport",
            "getTransactionInfo", new Object[][] {{"standard", "X12"}, {"version", "5010"}}), "transactions")).length);

        // the prompt comes first; choosing it again clears the picked type
        Frame frame = new Frame();
        EDIDocTypeEditor editor = (EDIDocTypeEditor)TradingNetworks.openEditor(new EDITransactionDocType(), true, frame);
        NewDocTypePicker picker = editor.newDocTypePicker;
        // Index 0 holds the prompt.
        assertEquals("<<Select a Standard>>", picker.standardComboBox.getItemAt(0));
        picker.standardComboBox.setSelectedItem("X12");
        picker.versionComboBox.setSelectedItem("4010");
        picker.transactionComboBox.setSelectedItem("850");
        assertTrue(editor.createButton.isEnabled());
        // Picking the prompt again clears the name to an empty string and disables create.
        // getEditorData then refuses with the message asked for below.
        picker.transactionComboBox.setSelectedIndex(0);
        assertEquals("", frame.name);
        assertFalse(editor.createButton.isEnabled());
        try {
            editor.getEditorData();
            fail("saved without a transaction");
        } catch (Exception e) {
            assertEquals("Please select standard, version and transaction type.", e.getMessage());
        }
    }

    @Test
    public void consoleSupportAndQueryRules() throws Exception {
        // With createIfNotFound false, the service only reports: the schema does not exist, the
        // name it would have, no XML and no new type.
        IData out = invoke("wm.b2b.editn.console", "consoleSupport", new Object[][] {
            {"standard", "X12"}, {"version", "3040"}, {"transaction", "850"}, {"createIfNotFound", "false"}});
        assertEquals("false", ValuesEmulator.getString(out, "exists"));
        assertEquals("EDIFFSchema.X12.V3040:T850", ValuesEmulator.getString(out, "ffSchemaName"));
        assertNull(ValuesEmulator.get(out, "asXML"));
        assertEquals("false", ValuesEmulator.getString(out, "newBizDocType"));
        try {
            // With createIfNotFound true, it tries to install the schema and fails with a message
            // naming the SEF file it looked for.
            invoke("wm.b2b.editn.console", "consoleSupport", new Object[][] {
                {"standard", "X12"}, {"version", "3040"}, {"transaction", "850"}, {"createIfNotFound", "true"}});
            fail("installed without a SEF file");
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("X12_3040.sef"));
        }

        // cleanQueryString drops the EDIValues root and every [0] index but keeps other indexes,
        // so N1[1] stays.
        assertEquals("/ISA/GS/ST/N1[1]/N102", ValuesEmulator.getString(invoke("wm.b2b.editn.console", "cleanQueryString",
            new Object[][] {{"queryString", "/EDIValues[0]/ISA[0]/GS[0]/ST[0]/N1[1]/N102[0]"}}), "cleanQueryString"));
    }
}
