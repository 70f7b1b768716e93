// Stand-in for the flat-file engine's DelimiterExtractorContainer (com.wm.ff.parse): the delimiters of a schema.
package com.wm.ff.parse;

import java.io.Serializable;
import java.util.Arrays;

public class DelimiterExtractorContainer implements Serializable {
    DelimiterExtractor[] extractors;
    String lastValidRecordKey;

    public DelimiterExtractorContainer(DelimiterExtractor[] extractors) {
        this.extractors = extractors == null ? new DelimiterExtractor[0] : extractors;
    }

    /** Records end at c; nothing else is set. */
    public static DelimiterExtractorContainer getFixedRecordDelimiterExtractor(char c) {
        return new DelimiterExtractorContainer(new DelimiterExtractor[] {new DelimiterExtractor.ExtractorImpl(c, 1)});
    }

    /** X12 as a SEF file gives it: field after "ISA", sub-field at 104, record at 105. */
    public static DelimiterExtractorContainer getX12EDIExtractor() {
        return new DelimiterExtractorContainer(new DelimiterExtractor[] {
            new DelimiterExtractor.ExtractorImpl("", 105, 1), new DelimiterExtractor.ExtractorImpl("ISA", 0, 2),
            new DelimiterExtractor.ExtractorImpl("", 104, 3)});
    }

    /** EDIFACT as a SEF file gives it: ' + : fixed. */
    public static DelimiterExtractorContainer getEDIFACTExtractor() {
        return new DelimiterExtractorContainer(new DelimiterExtractor[] {
            new DelimiterExtractor.ExtractorImpl('\'', 1), new DelimiterExtractor.ExtractorImpl('+', 2),
            new DelimiterExtractor.ExtractorImpl(':', 3)});
    }

    /** TRADACOMS: ' + : with '=' after the record ID and '?' to release. */
    public static DelimiterExtractorContainer getTradacomsExtractor() {
        return new DelimiterExtractorContainer(null) {
            public void getDelimiters(com.wm.ff.parse.io.FFDataSource source, Parser parser) {
                parser.setDelimiters(new int[] {'\'', '+', ':', '='});
                parser.setReleaseChar('?');
                parser.setIsTradacoms(true);
            }
        };
    }

    /** Finds the delimiters of any EDI standard in the data. */
    public static DelimiterExtractorContainer getEDIExtractor() {
        return new EDIExtractor();
    }

    DelimiterExtractor get(int type) {
        for (int i = 0; i < extractors.length; i++) {
            if (extractors[i].getType() == type) {
                return extractors[i];
            }
        }
        return null;
    }

    /** The fixed delimiter of type (1 record, 2 field, 3 sub-field), -1 if none. */
    public int getFixedDelimiterChar(int type) {
        DelimiterExtractor e = get(type);
        return e == null ? -1 : e.getFixedValue();
    }

    public DelimiterExtractor getReleaseExtractor() {
        return get(4);
    }

    public DelimiterExtractor getQuotedReleaseExtractor() {
        return get(5);
    }

    /** record, field, sub-field, release character read from data; -1 where there is none (record: newline). */
    public int[] getDelimiters(String data) {
        int[] d = new int[] {'\n', -1, -1, -1};
        for (int t = 1; t <= 4; t++) {
            DelimiterExtractor e = get(t);
            if (e != null && e.extract(data) != -1) {
                d[t - 1] = e.extract(data);
            }
        }
        return d;
    }

    /** Reads the delimiters from the start of the source (which is left where it was) into the parser. */
    public void getDelimiters(com.wm.ff.parse.io.FFDataSource source, Parser parser) throws java.io.IOException {
        char[] head = new char[4096];
        source.mark(head.length);
        int n = 0;
        for (int r; n < head.length && (r = source.read(head, n, head.length - n)) > 0;) {
            n += r;
        }
        source.reset();
        parser.delims = getDelimiters(new String(head, 0, n));
    }

    public String getLastValidRecordKey() {
        return lastValidRecordKey;
    }

    public void setLastValidRecordKey(String key) {
        lastValidRecordKey = key;
    }

    public boolean equals(Object o) {
        return o instanceof DelimiterExtractorContainer && o.getClass() == getClass()
                && Arrays.asList(extractors).equals(Arrays.asList(((DelimiterExtractorContainer)o).extractors));
    }

    public int hashCode() {
        return Arrays.asList(extractors).hashCode();
    }
}
