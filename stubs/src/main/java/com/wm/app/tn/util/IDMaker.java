// Stand-in for Trading Networks' ID generator (com.wm.app.tn.util.IDMaker): unique 24-character IDs.
package com.wm.app.tn.util;

import java.security.SecureRandom;

public class IDMaker {
    private static final char[] DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final SecureRandom random = new SecureRandom();

    /** A new unique ID of 24 letters and digits. */
    public static String get() {
        char[] id = new char[24];
        for (int i = 0; i < id.length; i++) {
            id[i] = DIGITS[random.nextInt(DIGITS.length)];
        }
        return new String(id);
    }
}
