package com.wm.edi.base.standard.tradacoms;

/**
 * The fixed syntax of TRADACOMS data.
 */
public class CoreConstants {
    /** Segment terminator, data element separator, component separator and the tag separator after the segment code. */
    public static final int[] DELIMS = {'\'', '+', ':', '='};

    /** The characters a value must have released (preceded by '?'). */
    public static final int[] TO_RELEASE = {'\'', '+', ':', '=', '?'};
}
