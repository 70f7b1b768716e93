/*
 * Builds and caches flat-file layouts of the TRADACOMS envelope from record layouts written out in
 * code. Both public getters build lazily under the class lock, so the first caller pays the cost
 * and later callers share one instance. A StorageException leaves the cache empty and reaches the
 * caller as an IOException, so the next call builds again. record() and usage() register each
 * record, composite and field definition in a fresh BuildUtil per build, and occurs() sets how
 * often a usage may occur.
 */
package com.wm.edi.base.standard.framework.util;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.ff.parse.BuildUtil;
import com.wm.ff.parse.DefaultRecordIdentifier;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.EDIRecordParser;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeExtractorImpl;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.OrderedNodeContainer;
import com.wm.ff.parse.StorageException;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Flat-file schemas the EDI modules build for themselves.
 */
public class NSUtil {
    /**
     * Node kinds handed to NodeDefinition, NodeUsage and BuildUtil.getTarget to mark a record, a
     * composite or a plain field.
     */
    private static final short RECORD = 0;
    private static final short COMPOSITE = 1;
    private static final short FIELD = 2;

    /**
     * Cached results of the two getters; read and written only inside synchronized static methods,
     * so each is set at most once.
     */
    private static DocumentDefinition _tradacoms;
    private static OrderedNodeContainer _tradacomsEnv;

    /**
     * The TRADACOMS envelope: STX at the top, holding BAT, EOB and END. Composites
     * are named as a SEF file names them (STX02 = FROM01, FROM02).
     */
    public static synchronized DocumentDefinition getTRADACOMSDocumentDefinition() throws IOException {
        if (_tradacoms == null) {
            try {
                // A new BuildUtil per build keeps this schema's definitions apart from those that
                // getTRADACOMSenv builds.
                BuildUtil dict = new BuildUtil(null, null, true);
                OrderedNodeContainer children = new OrderedNodeContainer();
                // BAT, EOB and END become children of STX, each with one field read from element
                // position 1.
                children.addNode(record(dict, "BAT", new Object[] {"BAT01"}), null);
                children.addNode(record(dict, "EOB", new Object[] {"EOB01"}), null);
                children.addNode(record(dict, "END", new Object[] {"END01"}), null);
                OrderedNodeContainer root = new OrderedNodeContainer();
                // STX lists its fields in order, and a String[] after a name makes that name a
                // composite: STX01 to STX04 become composites and STX05 to STX08 plain fields at
                // positions 5 to 8.
                root.addNode(record(dict, "STX", new Object[] {"STX01", new String[] {"STDS01", "STDS02"},
                    "STX02", new String[] {"FROM01", "FROM02"}, "STX03", new String[] {"UNTO01", "UNTO02"},
                    "STX04", new String[] {"TRDT01", "TRDT02"}, "STX05", "STX06", "STX07", "STX08"}), children);
                // The record identifier is given position 0, while record() numbers data elements
                // from 1.
                DocumentDefinition def = new DocumentDefinition(Namespace.current(), new Package("WmEDI"),
                    NSName.create("wm.b2b.edi.tradacoms:envelope"));
                def.setNodeUsageContainer(root);
                def.setRecordParser(new EDIRecordParser());
                def.setRecordIdentifier(new DefaultRecordIdentifier(0));
                // Assigned only once the definition is complete, so a failure above never leaves a
                // half-built schema in the cache.
                _tradacoms = def;
            } catch (StorageException e) {
                // Only the message is kept; the StorageException is not chained as the cause.
                throw new IOException(e.getMessage());
            }
        }
        return _tradacoms;
    }

    /**
     * The TRADACOMS transmission as the standard framework walks it: STX (repeating) holding
     * batches BAT (MHD ... EOB), files of messages MHD (holding any records up to MTR) and END.
     */
    public static synchronized OrderedNodeContainer getTRADACOMSenv() throws IOException {
        if (_tradacomsEnv == null) {
            try {
                BuildUtil dict = new BuildUtil(null, null, true);
                OrderedNodeContainer batch = new OrderedNodeContainer();
                // Inside a batch, MHD is optional and repeats without limit, and each MHD owns a
                // container that ends in MTR.
                batch.addNode(mhd(dict, false), message(dict));
                // EOB is required exactly once and closes the batch.
                batch.addNode(occurs(record(dict, "EOB", new Object[] {"EOB01"}), true, 1), null);
                OrderedNodeContainer transmission = new OrderedNodeContainer();
                // BAT is optional and unbounded, each holding a batch; MHD messages may also stand
                // outside any batch, and END is required once.
                transmission.addNode(occurs(record(dict, "BAT", new Object[] {"BAT01"}), false, -1), batch);
                transmission.addNode(mhd(dict, false), message(dict));
                transmission.addNode(occurs(record(dict, "END", new Object[] {"END01"}), true, 1), null);
                OrderedNodeContainer root = new OrderedNodeContainer();
                // STX is required and may repeat, so the layout admits several transmissions one
                // after another.
                root.addNode(occurs(record(dict, "STX", new Object[] {"STX01", new String[] {"STDS01", "STDS02"},
                    "STX02", new String[] {"FROM01", "FROM02"}, "STX03", new String[] {"UNTO01", "UNTO02"},
                    "STX04", new String[] {"TRDT01", "TRDT02"}, "STX05", "STX06", "STX07", "STX08"}), true, -1), transmission);
                _tradacomsEnv = root;
            } catch (StorageException e) {
                throw new IOException(e.getMessage());
            }
        }
        return _tradacomsEnv;
    }

    /**
     * The name of the flat-file schema of a TRADACOMS message type of a file:
     * EDIFFSchema.&lt;std&gt;.V&lt;version&gt;:T&lt;file&gt;_&lt;message type&gt;.
     */
    public static String buildFFSchemaName(String std, String version, String fileName, String msgType) throws IOException {
        // Example: "TRADACOMS", "9", "ORDHDR", "ORDERS" gives
        // "EDIFFSchema.TRADACOMS.V9:TORDHDR_ORDERS"; no argument is checked, so a null appears as
        // "null".
        return "EDIFFSchema." + std + ".V" + version + ":T" + fileName + "_" + msgType;
    }

    /** MHD, repeating; the records of the message may be any. */
    private static NodeUsage mhd(BuildUtil dict, boolean required) throws StorageException {
        // MHD01 is a plain field at position 1, and MHD02, followed by the String[], is a
        // composite at position 2 with TYPE01 and TYPE02.
        NodeUsage nu = occurs(record(dict, "MHD", new Object[] {"MHD01", "MHD02", new String[] {"TYPE01", "TYPE02"}}), required, -1);
        // Allows records the layout does not name to appear under MHD, which lets any message body
        // pass before MTR.
        nu.setUndefinedDataAllowed(true);
        return nu;
    }

    /** The end of a message: MTR. */
    private static OrderedNodeContainer message(BuildUtil dict) throws StorageException {
        OrderedNodeContainer message = new OrderedNodeContainer();
        message.addNode(occurs(record(dict, "MTR", new Object[] {"MTR01"}), true, 1), null);
        return message;
    }

    /**
     * Callers pass -1 for STX, BAT and MHD, which repeat, and 1 for EOB, MTR and END; the same
     * usage is returned for chaining.
     */
    private static NodeUsage occurs(NodeUsage nu, boolean required, int max) {
        nu.setRequired(required);
        nu.setMaxOccur(max);
        return nu;
    }

    /** A record usage; fields are names, each followed by the String[] of its components when it is a composite. */
    private static NodeUsage record(BuildUtil dict, String name, Object[] fields) throws StorageException {
        List usages = new ArrayList();
        // i also steps over each consumed String[], while pos counts only elements: in STX, STX01
        // and its String[] take i 0 and 1 and get pos 1, STX02 gets pos 2, and STX05 gets pos 5.
        for (int i = 0, pos = 1; i < fields.length; i++, pos++) {
            String field = (String)fields[i];
            // The array must begin with a name, and no two String[] may follow each other;
            // otherwise the cast above throws ClassCastException.
            if (i + 1 < fields.length && fields[i + 1] instanceof String[]) {
                String[] subs = (String[])fields[++i];
                NodeUsage[] comps = new NodeUsage[subs.length];
                for (int s = 0; s < subs.length; s++) {
                    // Components are read by index from 0 within their composite, whereas fields
                    // use the record position from 1.
                    comps[s] = usage(dict, subs[s], FIELD, new NodeExtractorImpl.NthFieldExtractor(s));
                }
                NodeDefinition comp = new NodeDefinition(COMPOSITE);
                comp.setNodeUsages(comps);
                dict.addToTarget(field, comp);
                usages.add(usage(dict, field, COMPOSITE, new NodeExtractorImpl.CompositeExtractor(pos)));
            } else {
                dict.addToTarget(field, new NodeDefinition(FIELD));
                usages.add(usage(dict, field, FIELD, new NodeExtractorImpl.NthFieldExtractor(pos)));
            }
        }
        // The record's usages keep array order, and the returned record usage gets no extractor of
        // its own.
        NodeDefinition rec = new NodeDefinition(RECORD);
        rec.setNodeUsages((NodeUsage[])usages.toArray(new NodeUsage[usages.size()]));
        dict.addToTarget(name, rec);
        return usage(dict, name, RECORD, null);
    }

    private static NodeUsage usage(BuildUtil dict, String name, short type, Object extractor)
        throws StorageException {
        // Looks up the definition registered under this name and kind; record() registers each one
        // before it creates the usage.
        NodeUsage nu = new NodeUsage(name, type, dict.getTarget(name, type), false, 0, 1, false);
        if (extractor != null) {
            // extractor is typed Object and cast here, so anything other than a NodeExtractor
            // throws ClassCastException.
            nu.setExtractor((com.wm.ff.parse.interfaces.NodeExtractor)extractor);
        }
        return nu;
    }
}
