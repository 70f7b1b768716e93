// Stand-in for the flat-file engine's DelimiterExtractor (com.wm.ff.parse): where a delimiter is found.
package com.wm.ff.parse;

import java.io.Serializable;

/** A delimiter of type 1 (record), 2 (field), 3 (sub-field), 4 (release): fixed, or read from the data. */
public abstract class DelimiterExtractor implements Serializable {
    public abstract boolean isFixed();

    /** The fixed character, -1 when the delimiter is read from the data. */
    public abstract int getFixedValue();

    abstract int getType();

    /** The character in data: the fixed one, or the one offset characters after keyword. */
    abstract int extract(String data);

    public static class ExtractorImpl extends DelimiterExtractor {
        int fixed = -1;
        String keyword;
        int offset;
        int type;

        public ExtractorImpl(char delim, int type) {
            fixed = delim;
            this.type = type;
        }

        public ExtractorImpl(String keyword, int offset, int type) {
            this.keyword = keyword == null ? "" : keyword;
            this.offset = offset;
            this.type = type;
        }

        public boolean isFixed() {
            return fixed != -1;
        }

        public int getFixedValue() {
            return fixed;
        }

        int getType() {
            return type;
        }

        int extract(String data) {
            if (fixed != -1) {
                return fixed;
            }
            int at = data.indexOf(keyword);
            at = at < 0 ? -1 : at + keyword.length() + offset;
            return at >= 0 && at < data.length() ? data.charAt(at) : -1;
        }

        public boolean equals(Object o) {
            if (!(o instanceof ExtractorImpl)) {
                return false;
            }
            ExtractorImpl e = (ExtractorImpl)o;
            return fixed == e.fixed && type == e.type && offset == e.offset
                    && (keyword == null ? e.keyword == null : keyword.equals(e.keyword));
        }

        public int hashCode() {
            return fixed + type * 31 + offset * 7;
        }
    }
}
