// Stand-in for the flat-file engine's VariableLengthParser (com.wm.ff.parse): how records are split.
package com.wm.ff.parse;

public class VariableLengthParser implements interfaces.RecordParser, java.io.Serializable {
    public VariableLengthParser() {
    }
}
