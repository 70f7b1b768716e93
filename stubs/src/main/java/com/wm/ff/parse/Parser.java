// Stand-in for the flat-file engine's Parser (com.wm.ff.parse): parses delimited data against a schema.
package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits the data into records at the record delimiter (honouring the release
 * character), matches each record by its ID against the schema's containers (the
 * innermost open one first; a record with children opens its child container),
 * takes the fields out by their extractors and checks them when validating.
 * Records and fields are keyed by their alternate names (NodeUsage.getAlternateName).
 * Records that may repeat are IData[]; others IData. With iterate, each call
 * returns one top-level record with everything under it.
 */
public class Parser implements ParseStatus, Serializable {
    DocumentDefinition def;
    String data;
    String encoding = "UTF-8";
    boolean iterate;
    boolean keepResults = true;
    boolean validate;
    boolean errorsInStruct;
    boolean errorsInArray = true;
    boolean nullable;
    boolean skipWhiteSpace = true;
    boolean reportUnexpected;
    int errorMax = -1;
    int[] delims;
    int tag = -1;
    boolean tradacoms;
    boolean addRecordCount;
    boolean detailedErrors;
    boolean errorsAtStart = true;
    List records;
    int pos;
    boolean seen;
    List errors = new ArrayList();

    public Parser(InputStream in, String encoding, DocumentDefinition def) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        data = new String(bytes.toByteArray(), encoding == null ? this.encoding : encoding);
        int end = data.length();
        while (end > 0 && data.charAt(end - 1) == 0) {
            end--;
        }
        data = data.substring(0, end);
        this.def = def;
    }

    /** A parser reading records one by one from a data source (see EDIRecordParser.getNextElement). */
    public Parser(com.wm.ff.parse.io.FFDataSource source, DocumentDefinition def) {
        this.def = def;
    }

    public void setIterate(boolean b) { iterate = b; }
    public void setKeepResults(boolean b) { keepResults = b; }
    public void setValidation(boolean b) { validate = b; }
    public void setErrorsInStruct(boolean b) { errorsInStruct = b; }
    public void setErrorsInArray(boolean b) { errorsInArray = b; }
    public void setErrorMax(int max) { errorMax = max; }
    public void setIsNullable(boolean b) { nullable = b; }
    public void setSkipWhiteSpace(boolean b) { skipWhiteSpace = b; }
    public void setReportUnexpectedSegments(boolean b) { reportUnexpected = b; }
    public void setEncoding(String enc) { encoding = enc; }
    public void setIsTradacoms(boolean b) { tradacoms = b; }
    /** Each record gets "recordCount": its number in the data (from 1). */
    public void setAddRecordCount(boolean b) { addRecordCount = b; }
    /** Each error also gets "recordData": the record as it stands in the data. */
    public void setDetailSyntaxErrors(boolean b) { detailedErrors = b; }
    /** false: records before the first one the schema knows are skipped without an error. */
    public void setReportErrorsAtStart(boolean b) { errorsAtStart = b; }

    /** record, field, sub-field and tag delimiter (-1 = none: the field delimiter follows the record ID). */
    public void setDelimiters(int[] d) {
        delims = new int[] {d[0], d[1], d[2], delims == null ? -1 : delims[3]};
        tag = d.length > 3 ? d[3] : -1;
    }

    public void setReleaseChar(char c) {
        getDelimiters()[3] = c;
    }

    /** record, field, sub-field, release character of the data; -1 where there is none. */
    public int[] getDelimiters() {
        if (delims == null) {
            DelimiterExtractorContainer dec = def.getDelimiterExtractorContainer();
            delims = dec == null ? new int[] {'\n', -1, -1, -1} : dec.getDelimiters(data);
            if (dec instanceof EDIExtractor && data.trim().matches("(?s)[A-Za-z0-9]+=.*")) {
                tag = '='; // TRADACOMS: the record ID ends at '='
                tradacoms = true;
            }
        }
        return delims;
    }

    public boolean isDone() {
        return records != null && pos >= records.size();
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /** The errors of the last call, or null. */
    public IData[] getErrorsAsIData() {
        return errors.isEmpty() ? null : (IData[])errors.toArray(new IData[errors.size()]);
    }

    /** The fields of one record as rd names them (none without rd); the errors found go to the tracker. */
    public IData extractElements(ParsedElement record, ErrorTracker tracker, NodeDefinition rd, ExistanceCheck check)
            throws StorageException {
        if (rd == null) {
            return IDataFactory.create();
        }
        String raw = (String)record.getRawData();
        if (raw.length() > 0 && raw.charAt(raw.length() - 1) == delims[0]) {
            raw = raw.substring(0, raw.length() - 1);
        }
        int before = errors.size();
        IData rec;
        try {
            rec = record(rd, raw, fields(raw), "/" + unrelease((String)fields(raw).get(0)));
        } catch (IOException e) {
            throw new StorageException(e.getMessage());
        }
        for (int i = before; i < errors.size(); i++) {
            IData e = (IData)errors.get(i);
            tracker.errors.add(new ParseError(IDataFactory.create(new Object[][] {{"errorPath", ValuesEmulator.getString(e, "reference")},
                {"errorCode", ValuesEmulator.getString(e, "errorCode")}, {"errorMessage", ValuesEmulator.getString(e, "errorMessage")}})));
        }
        errors.subList(before, errors.size()).clear();
        return rec;
    }

    /** Keeps a record of the document to parse on close; the delimiters are the record's. */
    public void handleRecord(ParsedElement record, ExistanceCheck check, String id) {
        if (records == null) {
            records = new ArrayList();
            if (delims == null && record.parser != null) {
                delims = record.parser.delims;
                tag = record.parser.tag;
                tradacoms = record.parser.tradacoms;
            }
        }
        String raw = (String)record.getRawData();
        records.add(raw.length() > 0 && raw.charAt(raw.length() - 1) == delims[0] ? raw.substring(0, raw.length() - 1) : raw);
    }

    /** Parses the records handled so far as one document; its errors are then given by getErrorsAsIData. */
    public void close() throws IOException {
        if (records != null) {
            pos = 0;
            errors.clear();
            parse((NodeContainer)def.getNodeUsageContainer(), IDataFactory.create(), "", true);
        }
    }

    /** Parses the document, or with iterate the next top-level record. */
    public IData parseDocument() throws IOException {
        if (records == null) {
            split();
        }
        errors.clear();
        IData out = IDataFactory.create();
        parse((NodeContainer)def.getNodeUsageContainer(), out, "", true);
        return keepResults ? out : null;
    }

    void split() {
        int[] d = getDelimiters();
        if (def.getRecordParser() instanceof FixedRecordParser) {
            records = ((FixedRecordParser)def.getRecordParser()).split(data);
            return;
        }
        records = new ArrayList();
        int i = 0;
        String s = data;
        if (s.trim().startsWith("UNA") && def.getDelimiterExtractorContainer() instanceof EDIExtractor) {
            i = s.indexOf("UNA") + 9;
        }
        StringBuffer rec = new StringBuffer();
        for (; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : (char)d[0];
            if (c == d[3] && i + 1 < s.length()) {
                rec.append(c).append(s.charAt(++i));
            } else if (c == d[0]) {
                String r = rec.toString();
                while (skipWhiteSpace && r.length() > 0 && Character.isWhitespace(r.charAt(0))) {
                    r = r.substring(1);
                }
                if (r.length() > 0) {
                    records.add(r);
                }
                rec.setLength(0);
            } else {
                rec.append(c);
            }
        }
    }

    /** Splits s at sep outside releases; the release characters stay. */
    List cut(String s, int sep) {
        List parts = new ArrayList();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == delims[3]) {
                i++;
            } else if (s.charAt(i) == sep) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** The record ID, then the fields; the ID ends at the tag delimiter when there is one. */
    List fields(String raw) {
        int t = !tradacoms || tag == -1 ? -1 : cut(raw, tag).get(0).toString().length();
        if (t == -1 || t == raw.length()) {
            return cut(raw, delims[1]);
        }
        List fields = cut(raw.substring(t + 1), delims[1]);
        fields.add(0, raw.substring(0, t));
        return fields;
    }

    String unrelease(String s) {
        if (s == null || delims[3] == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == delims[3] && i + 1 < s.length()) {
                i++;
            }
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    void parse(NodeContainer c, IData out, String path, boolean root) throws IOException {
        int[] counts = new int[c.size()];
        while (pos < records.size()) {
            String raw = (String)records.get(pos);
            List fields = fields(raw);
            int i = c.indexOf(recordID(raw, fields));
            if (i < 0) {
                if (!root) {
                    break;
                }
                pos++;
                append(out, "unDefData", raw + (char)delims[0]);
                if (reportUnexpected && (errorsAtStart || seen)) {
                    error(out, "15", "Unexpected record " + fields.get(0), path);
                }
                continue;
            }
            seen = true;
            NodeUsage nu = c.usage(i);
            String name = nu.getAlternateName();
            String ref = path + "/" + name;
            pos++;
            IData rec = record(nu, raw, fields, ref);
            if (addRecordCount) {
                put(rec, "recordCount", String.valueOf(pos));
            }
            if (++counts[i] > nu.maxOccur && nu.maxOccur != -1 && validate) {
                error(rec, "11", "Record " + name + " occurs more than " + nu.maxOccur + " times", ref);
            }
            if (c.child(i) != null) {
                parse(c.child(i), rec, ref, false);
            }
            IDataCursor cur = out.getCursor();
            if (!nu.isArray()) {
                cur.last();
                cur.insertAfter(name, rec);
            } else if (cur.first(name)) {
                IData[] old = (IData[])cur.getValue();
                IData[] all = new IData[old.length + 1];
                System.arraycopy(old, 0, all, 0, old.length);
                all[old.length] = rec;
                cur.setValue(all);
            } else {
                cur.last();
                cur.insertAfter(name, new IData[] {rec});
            }
            cur.destroy();
            if (root && iterate) {
                return;
            }
        }
        for (int i = 0; validate && !(root && iterate) && i < counts.length; i++) {
            if (c.usage(i).required && counts[i] == 0) {
                error(out, "10", "Mandatory record " + c.usage(i).getName() + " is missing", path);
            }
        }
    }

    /**
     * The ID of a record: its first field; when records have no field delimiter (fixed
     * positions) and a PositionalRecordIdentifier, the text from that character position
     * up to the next blank; of a fixed-length record (FixedRecordParser), the name of the
     * record its first characters name.
     */
    String recordID(String raw, List fields) {
        if (def.getRecordParser() instanceof FixedRecordParser) {
            return ((FixedRecordParser)def.getRecordParser()).recordName(raw);
        }
        if (delims[1] == -1 && def.getRecordIdentifier() instanceof PositionalRecordIdentifier) {
            int p = Math.min(((PositionalRecordIdentifier)def.getRecordIdentifier()).position, raw.length());
            int end = raw.indexOf(' ', p);
            return raw.substring(p, end < 0 ? raw.length() : end);
        }
        return unrelease((String)fields.get(0));
    }

    IData record(NodeUsage nu, String raw, List fields, String ref) throws IOException {
        try {
            return record(nu.getRelatedNode(), raw, fields, ref);
        } catch (StorageException e) {
            throw new IOException(e.getMessage());
        }
    }

    IData record(NodeDefinition rd, String raw, List fields, String ref) throws IOException {
        IData rec = IDataFactory.create();
        try {
            NodeUsage[] us = rd.getNodeUsages();
            for (int u = 0; u < us.length; u++) {
                Object ex = us[u].extractor;
                Object v = null;
                if (ex instanceof NodeExtractorImpl.CompositeExtractor) {
                    int p = ((NodeExtractorImpl.CompositeExtractor)ex).pos;
                    String s = p < fields.size() ? (String)fields.get(p) : "";
                    if (s.length() > 0) {
                        List subs = cut(s, delims[2]);
                        IData comp = IDataFactory.create();
                        NodeUsage[] su = us[u].getRelatedNode().getNodeUsages();
                        for (int k = 0; k < su.length; k++) {
                            int q = ((NodeExtractorImpl.NthFieldExtractor)su[k].extractor).pos;
                            String sv = unrelease(q < subs.size() ? (String)subs.get(q) : "");
                            check(su[k], sv, rec, ref + "/" + us[u].getName());
                            put(comp, su[k].getName(), format(su[k], sv, rec, ref + "/" + us[u].getName()));
                        }
                        v = comp;
                    }
                } else if (ex instanceof NodeExtractorImpl.NthFieldExtractor) {
                    int p = ((NodeExtractorImpl.NthFieldExtractor)ex).pos;
                    v = unrelease(p < fields.size() ? (String)fields.get(p) : "");
                } else if (ex instanceof NodeExtractorImpl.FixedPosExtractor) {
                    NodeExtractorImpl.FixedPosExtractor f = (NodeExtractorImpl.FixedPosExtractor)ex;
                    v = raw.length() <= f.offset ? "" : raw.substring(f.offset, Math.min(raw.length(), f.offset + f.length));
                } else if (ex instanceof NodeExtractorImpl.FixedValueExtractor) {
                    v = ((NodeExtractorImpl.FixedValueExtractor)ex).value;
                }
                if (!(v instanceof IData)) {
                    check(us[u], (String)v, rec, ref);
                    v = format(us[u], (String)v, rec, ref);
                }
                put(rec, us[u].getAlternateName(), v);
            }
        } catch (StorageException e) {
            throw new IOException(e.getMessage());
        }
        return rec;
    }

    void put(IData d, String key, Object v) {
        if (v != null && !"".equals(v) || nullable) {
            IDataCursor cur = d.getCursor();
            cur.last();
            cur.insertAfter(key, "".equals(v) ? null : v);
            cur.destroy();
        }
    }

    void check(NodeUsage f, String v, IData rec, String ref) throws StorageException {
        if (!validate) {
            return;
        }
        NodeDefinition d = f.getRelatedNode();
        int len = v == null ? 0 : v.length();
        if (len == 0) {
            if (f.required) {
                error(rec, "12", "Mandatory field " + f.getName() + " is missing", ref);
            }
        } else if (d != null && d.maxLength != -1 && len > d.maxLength) {
            error(rec, "13", "Field " + f.getName() + " is longer than " + d.maxLength, ref);
        } else if (d != null && len < d.minLength) {
            error(rec, "14", "Field " + f.getName() + " is shorter than " + d.minLength, ref);
        } else if (d != null && d.dataType == 'n' && !v.matches("-?(\\d+[.,]?\\d*|[.,]\\d+)")) {
            error(rec, "16", "Field " + f.getName() + " is not numeric", ref);
        }
    }

    /** The value the field's format service gives; when validating, a value outside its format is an error. */
    String format(NodeUsage f, String v, IData rec, String ref) throws IOException {
        IData out;
        try {
            NodeDefinition d = f.getRelatedNode();
            out = d == null ? null : d.format(v, "convertToValues", validate, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        if (out == null) {
            return v;
        }
        if (validate && "false".equals(ValuesEmulator.getString(out, "meetsFormat"))) {
            error(rec, "16", "Field " + f.getName() + ": " + ValuesEmulator.getString(out, "errorMessage"), ref);
        }
        return ValuesEmulator.getString(out, "formattedValue");
    }

    void error(IData where, String code, String msg, String ref) {
        if (errorMax > 0 && errors.size() >= errorMax) {
            return;
        }
        IData e = IDataFactory.create(new Object[][] {
            {"errorCode", code}, {"errorMessage", msg}, {"reference", ref}, {"recordNumber", String.valueOf(pos)}});
        if (detailedErrors) {
            IDataCursor ec = e.getCursor();
            ec.last();
            ec.insertAfter("recordData", records.get(Math.max(pos - 1, 0)));
            ec.destroy();
        }
        errors.add(e);
        if (errorsInStruct) {
            IDataCursor cur = where.getCursor();
            if (cur.first("errors")) {
                IData[] old = (IData[])cur.getValue();
                IData[] all = new IData[old.length + 1];
                System.arraycopy(old, 0, all, 0, old.length);
                all[old.length] = e;
                cur.setValue(all);
            } else {
                cur.last();
                cur.insertAfter("errors", new IData[] {e});
            }
            cur.destroy();
        }
        if (errorMax > 0 && errors.size() >= errorMax) {
            pos = records.size();
        }
    }

    static void append(IData d, String key, String s) {
        IDataCursor cur = d.getCursor();
        if (cur.first(key)) {
            cur.setValue(cur.getValue() + s);
        } else {
            cur.last();
            cur.insertAfter(key, s);
        }
        cur.destroy();
    }
}
