package com.wm.edi.base.standard.tradacoms;

/**
 * Helpers for composing TRADACOMS transmissions.
 */
public class Utils {
    /**
     * The reconciliation message RSGRSG: its header, the RSG segment with the
     * transmission reference and the receiver's code, and its trailer (3 segments).
     *
     * @param count the message reference (its number in the transmission)
     * @param ctrlNum the sender's transmission reference (STX05)
     * @param qual the code the RSG segment carries
     */
    public static String createTradacomsReconciliationMessage(int count, String ctrlNum, String qual) {
        // For example, count 5, ctrlNum "A+1" and qual "X" give MHD=5+RSGRSG:2'RSG=A?+1+X'MTR=3'.
        return "MHD=" + count + "+RSGRSG:2'RSG=" + release(ctrlNum) + "+" + release(qual) + "'MTR=3'";
    }

    private static String release(String s) {
        StringBuffer sb = new StringBuffer();
        // A null string gives an empty value. Each of ' + : = ? gets '?' put before it.
        for (int i = 0; s != null && i < s.length(); i++) {
            for (int r = 0; r < CoreConstants.TO_RELEASE.length; r++) {
                if (s.charAt(i) == CoreConstants.TO_RELEASE[r]) {
                    sb.append('?');
                }
            }
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }
}
