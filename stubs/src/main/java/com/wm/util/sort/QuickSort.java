// Stand-in for the integration server's array sort (com.wm.util.sort.QuickSort).
package com.wm.util.sort;

import java.util.Arrays;

public class QuickSort {
    /** Sorts the array in place (natural order) and returns it; null stays null. */
    public static Object[] sort(Object[] a) {
        if (a != null) {
            Arrays.sort(a);
        }
        return a;
    }
}
