// Stand-in for the flat-file engine's NodeUsage (com.wm.ff.parse): one use of a definition, with name, occurrence and extractor.
package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;

import java.io.Serializable;

import wm.b2b.edi.util.formatServices;

/**
 * A use of a record, composite or field definition (held in a dictionary) at one
 * place of a schema. The definition is looked up when the usage is made, or later.
 */
public class NodeUsage implements Serializable {
    String refName;
    short type;
    String dictionary;
    boolean required;
    int minOccur;
    int maxOccur;
    boolean loop;
    String name;
    interfaces.NodeExtractor extractor;
    int area = -1;
    int position = -1;
    NodeDefinition related;
    boolean undefinedDataAllowed;

    /** maxOccur -1 = unbounded. */
    public NodeUsage(String refName, short type, com.wm.lang.ns.NSName dictionary, boolean required,
                     int minOccur, int maxOccur, boolean loop) {
        this.refName = refName;
        this.type = type;
        this.dictionary = dictionary == null ? null : dictionary.toString();
        this.required = required;
        this.minOccur = minOccur;
        this.maxOccur = maxOccur;
        this.loop = loop;
        this.name = refName;
        DocumentPartHolder holder = NodeUtil.findDocumentPartHolder(this.dictionary);
        if (holder != null) {
            related = holder.find(refName, type);
        }
    }

    public NodeDefinition getRelatedNode() throws StorageException {
        if (related == null) {
            DocumentPartHolder holder = NodeUtil.getDocumentPartHolder(dictionary);
            if (holder == null) {
                throw new StorageException("Dictionary " + dictionary + " not found");
            }
            related = holder.find(refName, type);
        }
        return related;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The key of this node in the data: the definition's alternate name, else the name. */
    public String getAlternateName() {
        return related != null && related.alternateName != null ? related.alternateName : name;
    }

    public void setExtractor(interfaces.NodeExtractor extractor) {
        this.extractor = extractor;
    }

    public interfaces.NodeExtractor getExtractor() {
        return extractor;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setMaxOccur(int max) {
        maxOccur = max;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** Whether the node must occur (sic). */
    public boolean isManditory() {
        return required;
    }

    /** Whether records the schema doesn't know may stand inside this record's children. */
    public boolean isUndefinedDataAllowed() {
        return undefinedDataAllowed;
    }

    public void setUndefinedDataAllowed(boolean allowed) {
        undefinedDataAllowed = allowed;
    }

    /** A record that may occur more than once is held as an IData[]. */
    boolean isArray() {
        return loop || maxOccur > 1 || maxOccur == -1;
    }

    /** Places the fields of data (a record) at their positions. */
    public Composer compose(IData data, IData formatInfo, boolean validate) throws Exception {
        Composer c = new Composer();
        NodeUsage[] fields = getRelatedNode().getNodeUsages();
        for (int i = 0; i < fields.length; i++) {
            NodeUsage f = fields[i];
            Object v = get(data, f.getName());
            if (f.extractor instanceof NodeExtractorImpl.CompositeExtractor) {
                NodeUsage[] subs = f.getRelatedNode().getNodeUsages();
                String[] vals = new String[0];
                for (int s = 0; s < subs.length; s++) {
                    int p = ((NodeExtractorImpl.NthFieldExtractor)subs[s].extractor).pos;
                    if (p >= vals.length) {
                        String[] n = new String[p + 1];
                        System.arraycopy(vals, 0, n, 0, vals.length);
                        vals = n;
                    }
                    vals[p] = v instanceof IData
                            ? subs[s].format((String)get((IData)v, subs[s].getName()), formatInfo, validate) : null;
                }
                c.set(((NodeExtractorImpl.CompositeExtractor)f.extractor).pos, vals, -1);
            } else if (f.extractor instanceof NodeExtractorImpl.NthFieldExtractor) {
                c.set(((NodeExtractorImpl.NthFieldExtractor)f.extractor).pos,
                        v instanceof String ? f.format((String)v, formatInfo, validate) : null,
                        f.getRelatedNode().minLength);
            }
        }
        return c;
    }

    /**
     * The value the field's format service gives for the data (direction convertToString); with the
     * N0..N9 service enabled, the number has leading zeros up to the field's minimum length.
     */
    String format(String value, IData formatInfo, boolean validate) throws Exception {
        NodeDefinition d = getRelatedNode();
        IData out = d == null ? null : d.format(value, "convertToString", validate, formatInfo);
        String s = out == null ? value : ValuesEmulator.getString(out, "formattedValue");
        while (out != null && d.dataType >= '0' && d.dataType <= '9' && s.length() < d.minLength
                && formatServices.Config.isEnabled(formatServices.FORMAT_IMPLIED_DEC)) {
            s = s.startsWith("-") ? "-0" + s.substring(1) : "0" + s;
        }
        return s;
    }

    static Object get(IData data, String key) {
        IDataCursor cur = data.getCursor();
        Object o = cur.first(key) ? cur.getValue() : null;
        cur.destroy();
        return o;
    }
}
