// Stand-in for the integration server's IData (com.wm.data): an ordered list of key/value pairs.
package com.wm.data;

/**
 * An ordered list of key/value pairs; duplicate keys are allowed and
 * look-ups find the first.
 */
public interface IData {
    IDataCursor getCursor();
}
