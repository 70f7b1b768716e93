// Stand-in part of the flat-file engine (com.wm.ff.parse): fixed-length records (VDA) recognised by their first characters.
package com.wm.ff.parse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The record parser of a schema built from a SEF file whose .INI names the standard VDA:
 * records of a fixed length, each recognised by its first field, whose element ID in the
 * SEF is the record ID as it stands in the data (511). A record is as long as its fields
 * (their maximum lengths), each field at the position the lengths before it give. In the
 * data a record is keyed by its ID and a field by its element ID (the definitions'
 * alternate names); the schema tree names them by segment ID and position (SA511, SA51103).
 */
public class FixedRecordParser implements interfaces.RecordParser, Serializable {
    int recordLength;
    int idLength;
    HashMap names = new HashMap();

    /**
     * Gives the records of root fixed positions and alternate names when the SEF's .INI
     * section names the standard VDA; returns the parser then, else null.
     */
    static FixedRecordParser build(HashMap ini, NodeContainer root) throws StorageException {
        boolean vda = false;
        for (Iterator it = ini.values().iterator(); it.hasNext();) {
            vda |= Arrays.asList(((String)it.next()).split(",")).contains("VDA");
        }
        if (!vda) {
            return null;
        }
        FixedRecordParser p = new FixedRecordParser();
        for (int i = 0; i < root.size(); i++) {
            NodeUsage rec = root.usage(i);
            NodeUsage[] fields = rec.getRelatedNode().getNodeUsages();
            int offset = 0;
            for (int f = 0; f < fields.length; f++) {
                NodeDefinition d = fields[f].getRelatedNode();
                fields[f].setExtractor(new NodeExtractorImpl.FixedPosExtractor(offset, d.maxLength));
                d.setAlternateName(fields[f].refName);
                offset += d.maxLength;
            }
            if (fields.length > 0) {
                rec.getRelatedNode().setAlternateName(fields[0].refName);
                p.names.put(fields[0].refName, rec.getName());
                p.idLength = fields[0].getRelatedNode().maxLength;
            }
            p.recordLength = Math.max(p.recordLength, offset);
        }
        return p;
    }

    /** Makes this the record parser of the saved schema; its data has no delimiters. */
    void install(String schema) {
        DocumentDefinition def = NodeUtil.getDocument(schema);
        def.setRecordParser(this);
        def.setDelimiterExtractorContainer(null);
        NodeUtil.addDocument(schema, def.getPackage() == null ? null : def.getPackage().getName(), def);
    }

    /** The records of the data: each recordLength characters or up to a line break; line breaks are skipped. */
    List split(String data) {
        List records = new ArrayList();
        for (int i = 0; i < data.length();) {
            if (data.charAt(i) == '\r' || data.charAt(i) == '\n') {
                i++;
                continue;
            }
            int end = i;
            while (end < data.length() && end - i < recordLength && data.charAt(end) != '\r' && data.charAt(end) != '\n') {
                end++;
            }
            records.add(data.substring(i, end));
            i = end;
        }
        return records;
    }

    /** The name of the record whose ID the record starts with; the first idLength characters when none. */
    String recordName(String raw) {
        String id = raw.substring(0, Math.min(idLength, raw.length()));
        return names.containsKey(id) ? (String)names.get(id) : id;
    }
}
