// Stand-in for the integration server's Base64 helper (com.wm.util.Base64).
package com.wm.util;

import java.nio.charset.StandardCharsets;

public class Base64 {
    /** The Base64 form of the string's UTF-8 bytes. */
    public static String encodeUTF8(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
