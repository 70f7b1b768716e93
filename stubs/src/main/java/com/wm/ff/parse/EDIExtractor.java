// Stand-in for the flat-file engine's EDIExtractor (com.wm.ff.parse): EDI delimiters read from the data.
package com.wm.ff.parse;

/**
 * X12: field = the character after "ISA", sub-field = offset 104, record = offset 105.
 * EDIFACT: from the UNA service string advice, else ' + : ?.
 * TRADACOMS (the first record ID is followed by '=', as in STX=... or MHD=...): ' + : ?, and
 * the parser takes '=' as the end of the record ID (Parser.getDelimiters).
 * Other data: field = the character after the first record ID, record = '~' if there is one, else newline,
 * sub-field ':'.
 */
public class EDIExtractor extends DelimiterExtractorContainer {
    EDIExtractor() {
        super(null);
    }

    public int[] getDelimiters(String data) {
        String d = data.trim();
        if (d.startsWith("ISA") && d.length() > 105) {
            return new int[] {d.charAt(105), d.charAt(3), d.charAt(104), -1};
        }
        if (d.startsWith("UNA") && d.length() > 8) {
            return new int[] {d.charAt(8), d.charAt(4), d.charAt(3), d.charAt(6) == ' ' ? -1 : d.charAt(6)};
        }
        int i = 0;
        while (i < d.length() && Character.isLetterOrDigit(d.charAt(i))) {
            i++;
        }
        if (d.startsWith("UNB") || (i < d.length() && (d.charAt(i) == '+' || d.charAt(i) == '='))) {
            return new int[] {'\'', '+', ':', '?'};
        }
        return new int[] {d.indexOf('~') > 0 ? '~' : '\n', i < d.length() ? d.charAt(i) : '*', ':', -1};
    }
}
