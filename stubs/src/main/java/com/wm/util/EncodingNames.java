// Stand-in for the integration server's encoding name mapper (com.wm.util.EncodingNames).
package com.wm.util;

import java.nio.charset.Charset;

public class EncodingNames {
    /** The Java name of an IANA encoding name; null for null, the name itself when Java doesn't know it. */
    public static String getJavaName(String iana) {
        if (iana == null) {
            return null;
        }
        try {
            return Charset.forName(iana).name();
        } catch (RuntimeException e) {
            return iana;
        }
    }
}
