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
    private static final short RECORD = 0;
    private static final short COMPOSITE = 1;
    private static final short FIELD = 2;

    private static DocumentDefinition _tradacoms;

    /**
     * The TRADACOMS envelope: STX at the top, holding BAT, EOB and END. Composites
     * are named as a SEF file names them (STX02 = FROM01, FROM02).
     */
    public static synchronized DocumentDefinition getTRADACOMSDocumentDefinition() throws IOException {
        if (_tradacoms == null) {
            try {
                BuildUtil dict = new BuildUtil(null, null, true);
                OrderedNodeContainer children = new OrderedNodeContainer();
                children.addNode(record(dict, "BAT", new Object[] {"BAT01"}), null);
                children.addNode(record(dict, "EOB", new Object[] {"EOB01"}), null);
                children.addNode(record(dict, "END", new Object[] {"END01"}), null);
                OrderedNodeContainer root = new OrderedNodeContainer();
                root.addNode(record(dict, "STX", new Object[] {"STX01", new String[] {"STDS01", "STDS02"},
                    "STX02", new String[] {"FROM01", "FROM02"}, "STX03", new String[] {"UNTO01", "UNTO02"},
                    "STX04", new String[] {"TRDT01", "TRDT02"}, "STX05", "STX06", "STX07", "STX08"}), children);
                DocumentDefinition def = new DocumentDefinition(Namespace.current(), new Package("WmEDI"),
                    NSName.create("wm.b2b.edi.tradacoms:envelope"));
                def.setNodeUsageContainer(root);
                def.setRecordParser(new EDIRecordParser());
                def.setRecordIdentifier(new DefaultRecordIdentifier(0));
                _tradacoms = def;
            } catch (StorageException e) {
                throw new IOException(e.getMessage());
            }
        }
        return _tradacoms;
    }

    /** A record usage; fields are names, each followed by the String[] of its components when it is a composite. */
    private static NodeUsage record(BuildUtil dict, String name, Object[] fields) throws StorageException {
        List usages = new ArrayList();
        for (int i = 0, pos = 1; i < fields.length; i++, pos++) {
            String field = (String)fields[i];
            if (i + 1 < fields.length && fields[i + 1] instanceof String[]) {
                String[] subs = (String[])fields[++i];
                NodeUsage[] comps = new NodeUsage[subs.length];
                for (int s = 0; s < subs.length; s++) {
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
        NodeDefinition rec = new NodeDefinition(RECORD);
        rec.setNodeUsages((NodeUsage[])usages.toArray(new NodeUsage[usages.size()]));
        dict.addToTarget(name, rec);
        return usage(dict, name, RECORD, null);
    }

    private static NodeUsage usage(BuildUtil dict, String name, short type, Object extractor)
        throws StorageException {
        NodeUsage nu = new NodeUsage(name, type, dict.getTarget(name, type), false, 0, 1, false);
        if (extractor != null) {
            nu.setExtractor((com.wm.ff.parse.interfaces.NodeExtractor)extractor);
        }
        return nu;
    }
}
