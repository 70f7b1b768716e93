// Stand-in for the flat-file engine's DelimiterParser (com.wm.ff.parse): how records are split.
package com.wm.ff.parse;

public class DelimiterParser implements interfaces.RecordParser, java.io.Serializable {
    public DelimiterParser() {
    }
}
