// Stand-in for the flat-file engine's Composer (com.wm.ff.parse): writes one record from its field values.
package com.wm.ff.parse;

import java.util.TreeMap;

public class Composer {
    String id = "";
    TreeMap values = new TreeMap();
    TreeMap minLengths = new TreeMap();

    /** value: a String, or the String[] of a composite's sub-fields. */
    void set(int pos, Object value, int minLength) {
        values.put(new Integer(pos), value);
        minLengths.put(new Integer(pos), new Integer(minLength));
    }

    /**
     * The record: ID, then the fields at their positions. cha[1], cha[2]: field and
     * sub-field separators; pad 10 = pad on the right, 20 = on the left, 30 = none, up to a
     * field's minimum length; delims (record, field, sub-field, release) are released
     * in values when release is not -1.
     */
    public String getComposedString(int[] cha, int pad, char padChar, int[] delims, int release,
                                    int quotedRelease, boolean removeEmptyTrailing) throws java.io.IOException {
        int last = values.isEmpty() ? 0 : ((Integer)values.lastKey()).intValue();
        String[] fields = new String[last + 1];
        for (int p = 1; p <= last; p++) {
            Object v = values.get(new Integer(p));
            if (v instanceof String[]) {
                String[] subs = (String[])v;
                int n = subs.length;
                while (removeEmptyTrailing && n > 0 && (subs[n - 1] == null || subs[n - 1].length() == 0)) {
                    n--;
                }
                StringBuffer sb = new StringBuffer();
                boolean empty = true;
                for (int s = 0; s < n; s++) {
                    empty &= subs[s] == null || subs[s].length() == 0;
                }
                for (int s = 0; s < n && !empty; s++) {
                    if (s > 0) {
                        sb.append((char)cha[2]);
                    }
                    sb.append(release(subs[s], delims, release));
                }
                fields[p] = sb.toString();
            } else {
                String s = release((String)v, delims, release);
                int min = v == null ? -1 : ((Integer)minLengths.get(new Integer(p))).intValue();
                StringBuffer sb = new StringBuffer(s);
                while (pad != 30 && sb.length() < min) {
                    if (pad == 10) {
                        sb.append(padChar);
                    } else {
                        sb.insert(0, padChar);
                    }
                }
                fields[p] = sb.toString();
            }
        }
        while (removeEmptyTrailing && last > 0 && fields[last].length() == 0) {
            last--;
        }
        StringBuffer out = new StringBuffer(id);
        for (int p = 1; p <= last; p++) {
            out.append((char)cha[1]).append(fields[p]);
        }
        return out.toString();
    }

    private static String release(String s, int[] delims, int release) {
        if (s == null) {
            return "";
        }
        if (release == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            for (int d = -1; d < delims.length; d++) {
                if (c == (d < 0 ? release : delims[d])) {
                    sb.append((char)release);
                    break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
