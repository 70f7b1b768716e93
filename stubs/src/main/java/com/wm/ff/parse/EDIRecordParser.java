// Stand-in for the flat-file engine's EDIRecordParser (com.wm.ff.parse): delimited records of an EDI standard.
package com.wm.ff.parse;

public class EDIRecordParser extends DelimiterParser {
    public EDIRecordParser() {
    }
}
