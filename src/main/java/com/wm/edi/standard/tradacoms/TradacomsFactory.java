/*
 * Detects and creates the TRADACOMS standard. Raw text is checked by reading getCharsToRead
 * characters and passing them to isStandardRecognized. A parsed record is checked with
 * startsStandard, which tests whether its first field equals STX. createStandard then returns a
 * new TradacomsStandard.
 */
package com.wm.edi.standard.tradacoms;

import com.wm.edi.standard.framework.Factory;
import com.wm.edi.standard.framework.Standard;
import com.wm.ff.parse.ParsedElement;

import java.io.IOException;

public class TradacomsFactory implements Factory {

    /**
     * Equals the length of STANDARD_ID, so a three-character prefix is enough for
     * isStandardRecognized to decide.
     */
    protected static final int CHARS_NEEDED_TO_ID = 3;
    protected static final String STANDARD_ID = "STX";
    protected static final String STANDARD_NAME = "TRADACOMS";
    protected static final String STANDARD_DOC_TYPE_NAME = "TRAD";

    /**
     * Created on the first call to getTradacomsFactory and returned on later calls.
     */
    protected static TradacomsFactory _singleton;


    public static TradacomsFactory getTradacomsFactory() {
        if (_singleton == null) {
            _singleton = new TradacomsFactory();
        }
        return _singleton;
    }

    public boolean isStandardRecognized(String data) throws IOException {
        boolean retval = false;
        // Null input gives false, and longer text still matches by prefix, e.g. "STXABC" gives
        // true.
        if (data != null && data.startsWith(TradacomsFactory.STANDARD_ID)) {
            retval = true;
        }
        return retval;
    }

    public Standard createStandard() {
        return new TradacomsStandard();
    }

    public String getStandardName() {
        return TradacomsFactory.STANDARD_NAME;
    }

    public String[] getSupportedVersions() {
        // Callers receive null rather than an empty array.
        return null;
    }

    public int getCharsToRead() {
        return TradacomsFactory.CHARS_NEEDED_TO_ID;
    }

    public boolean startsStandard(ParsedElement record) {
        boolean retval = false;
        if (record != null) {
            // Only field 0 is compared, exactly and case-sensitively; a null result makes equals
            // return false.
            String s = record.getFieldString(0, false);
            if (TradacomsFactory.STANDARD_ID.equals(s)) {
                retval = true;
            }
        }
        return retval;
    }

    public String getStandardDocTypeName() {
        return TradacomsFactory.STANDARD_DOC_TYPE_NAME;
    }

}
