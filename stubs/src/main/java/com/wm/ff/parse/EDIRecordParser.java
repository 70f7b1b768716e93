// Stand-in for the flat-file engine's EDIRecordParser (com.wm.ff.parse): delimited records of an EDI standard.
package com.wm.ff.parse;

public class EDIRecordParser extends DelimiterParser {
    public EDIRecordParser() {
    }

    /**
     * The next record of the source up to and with its terminator (the parser's record
     * delimiter; a character after the release character is taken as it is); line breaks
     * between records are skipped. Null at the end of the data.
     */
    public ParsedElement getNextElement(com.wm.ff.parse.io.FFDataSource source, Parser parser) throws java.io.IOException {
        int term = parser.delims == null ? '\n' : parser.delims[0];
        int release = parser.delims == null ? -1 : parser.delims[3];
        StringBuilder sb = new StringBuilder();
        for (int c; (c = source.read()) >= 0;) {
            if (sb.length() == 0 && (c == '\r' || c == '\n') && c != term) {
                continue;
            }
            sb.append((char)c);
            if (c == release) {
                int d = source.read();
                if (d >= 0) {
                    sb.append((char)d);
                }
            } else if (c == term) {
                break;
            }
        }
        if (sb.length() == 0) {
            return null;
        }
        String raw = sb.toString();
        String rec = raw.charAt(raw.length() - 1) == term ? raw.substring(0, raw.length() - 1) : raw;
        return parser.delims == null ? new ParsedElement(raw) : new ParsedElement(raw, parser.fields(rec), parser);
    }
}
