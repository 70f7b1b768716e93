// Stand-in for the flat-file engine's ParseError (com.wm.ff.parse): one error found while parsing.
package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.Serializable;

/** Holds errorPath, errorCode and errorMessage. */
public class ParseError implements Serializable {
    private final IData data;

    ParseError(IData data) {
        this.data = data;
    }

    public IData getIData() {
        return data;
    }

    public String toString() {
        return ValuesEmulator.getString(data, "errorPath") + ": " + ValuesEmulator.getString(data, "errorMessage");
    }
}
