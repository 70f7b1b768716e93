// Stand-in for the flat-file engine's Converter (com.wm.ff.parse): compose helpers.
package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.ff.parse.io.FFDataSink;

import java.io.IOException;

public class Converter {
    /** The child container of the record named startAt (searched in depth), or container when startAt is null. */
    public static interfaces.NodeUsageContainer skipToNewStart(interfaces.NodeUsageContainer container, String startAt)
            throws IOException {
        if (startAt == null || container == null) {
            return container;
        }
        NodeContainer c = (NodeContainer)container;
        for (int i = 0; i < c.size(); i++) {
            if (c.child(i) != null) {
                if (c.usage(i).getName().equals(startAt)) {
                    return c.child(i);
                }
                interfaces.NodeUsageContainer found = skipToNewStart(c.child(i), startAt);
                if (found != c.child(i)) {
                    return found;
                }
            }
        }
        return container;
    }

    /**
     * Writes values to sink as the records of root (below the record startAt), in schema
     * order; entries no record takes go out as the floating record or the record with no
     * ID. Each record is shown to the totalar first, then written: ID, tag delimiter,
     * fields, record delimiter, then its unDefData and its child records. Values are
     * released; empty trailing fields and sub-fields are left out when asked; a record
     * with no value is not written. Returns the number of records written.
     */
    public static int cvtToString(FFDataSink sink, String encoding, IData values, interfaces.NodeUsageContainer root,
                                  interfaces.RecordIdentifier ri, interfaces.RecordParser rp, DelimiterHolder dh,
                                  boolean removeEmptyTrailingFields, boolean removeEmptyTrailingSubFields,
                                  NodeUsage defaultRecord, boolean sort, NodeUsage floatingRecord,
                                  interfaces.Totalar totalar, String startAt) throws IOException {
        return write(sink, values, (NodeContainer)skipToNewStart(root, startAt), ri, dh,
                removeEmptyTrailingFields || removeEmptyTrailingSubFields, defaultRecord, floatingRecord, totalar);
    }

    static int write(FFDataSink sink, IData values, NodeContainer c, interfaces.RecordIdentifier ri, DelimiterHolder dh,
                     boolean removeEmpty, NodeUsage defaultRecord, NodeUsage floating, interfaces.Totalar totalar)
            throws IOException {
        int n = 0;
        DupHash hash = new DupHash(values);
        for (int i = 0; c != null && i < c.size(); i++) {
            Object o = hash.getAndRemove(c.usage(i).getAlternateName());
            n += write(sink, o, c.usage(i), c.child(i), ri, dh, removeEmpty, defaultRecord, floating, totalar);
        }
        for (DupHash.DupIterator it = hash.iterator(); it.hasNext();) {
            String key = it.nextKey();
            NodeUsage nu = floating != null && key.equals(floating.getAlternateName()) ? floating : defaultRecord;
            n += write(sink, it.next(), nu, null, ri, dh, removeEmpty, defaultRecord, floating, totalar);
        }
        return n;
    }

    static int write(FFDataSink sink, Object o, NodeUsage nu, NodeContainer children, interfaces.RecordIdentifier ri,
                     DelimiterHolder dh, boolean removeEmpty, NodeUsage defaultRecord, NodeUsage floating,
                     interfaces.Totalar totalar) throws IOException {
        IData[] recs = o instanceof IData[] ? (IData[])o : o instanceof IData ? new IData[] {(IData)o} : new IData[0];
        int n = 0;
        for (int q = 0; nu != null && q < recs.length; q++) {
            if (recs[q] == null) {
                continue;
            }
            String id = nu.getName();
            IData rec = totalar == null ? recs[q] : totalar.total(id, recs[q], sink);
            String s;
            try {
                Composer cp = nu.compose(rec, dh.formatInfo, true);
                ri.addIDToComposer(id, cp);
                s = cp.getComposedString(new int[] {-1, dh.delims[1], dh.delims[2]}, sink.getPadMode(),
                        sink.getPadChar(), dh.toRelease, dh.release, dh.quotedRelease, removeEmpty);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
            if (!s.equals(id)) {
                if (dh.delims.length > 3 && dh.delims[3] != -1 && s.length() > id.length()) {
                    s = id + (char)dh.delims[3] + s.substring(id.length() + 1);
                }
                sink.write(s + (char)dh.delims[0] + (dh.newLine ? "\n" : ""));
                n++;
                if (totalar != null) {
                    totalar.count(id);
                }
            }
            Object u = NodeUsage.get(recs[q], "unDefData");
            if (u instanceof String) {
                sink.writeUndefData((String)u);
            }
            if (children != null) {
                n += write(sink, recs[q], children, ri, dh, removeEmpty, defaultRecord, floating, totalar);
            }
        }
        return n;
    }
}
