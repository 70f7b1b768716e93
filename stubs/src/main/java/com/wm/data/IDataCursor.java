// Stand-in for the integration server's IDataCursor (com.wm.data).
package com.wm.data;

/**
 * A position in an IData. A fresh cursor stands before the first entry.
 */
public interface IDataCursor {
    boolean first();
    boolean first(String key);
    boolean next();
    boolean next(String key);
    boolean last();
    boolean hasMoreData();
    String getKey();
    void setKey(String key);
    Object getValue();
    void setValue(Object value);
    /** Removes the current entry; the cursor then stands on the entry before it. */
    boolean delete();
    void insertAfter(String key, Object value);
    void insertBefore(String key, Object value);
    void destroy();
}
