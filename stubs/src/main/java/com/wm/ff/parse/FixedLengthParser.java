// Stand-in for the flat-file engine's FixedLengthParser (com.wm.ff.parse): records of a fixed length.
package com.wm.ff.parse;

public class FixedLengthParser implements interfaces.RecordParser, java.io.Serializable {
    int recordLength;

    public FixedLengthParser(int recordLength) {
        this.recordLength = recordLength;
    }
}
