// Stand-in for the integration server's ArrayEnumeration (com.wm.util): an Enumeration over an array.
package com.wm.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ArrayEnumeration implements Enumeration {
    private final Object[] array;
    private int pos;

    public ArrayEnumeration(Object[] array) {
        this.array = array == null ? new Object[0] : array;
    }

    public boolean hasMoreElements() {
        return pos < array.length;
    }

    public Object nextElement() {
        if (pos >= array.length) {
            throw new NoSuchElementException();
        }
        return array[pos++];
    }
}
