// Stand-in for the flat-file engine's FFDataSink (com.wm.ff.parse.io): where composed records are written.
package com.wm.ff.parse.io;

import java.io.IOException;
import java.io.OutputStream;

/** Writes composed text to a stream in an encoding; keeps the pad mode (10 right, 20 left, 30 none) and pad character. */
public class FFDataSink {
    OutputStream out;
    String encoding;
    int padMode;
    char padChar;

    FFDataSink(OutputStream out, String encoding, int padMode, char padChar) {
        this.out = out;
        this.encoding = encoding;
        this.padMode = padMode;
        this.padChar = padChar;
    }

    public void write(String s) throws IOException {
        out.write(s.getBytes(encoding));
    }

    /** Writes text that no schema record describes, as it is. */
    public void writeUndefData(String data) throws IOException {
        write(data);
    }

    public int getPadMode() {
        return padMode;
    }

    public char getPadChar() {
        return padChar;
    }
}
