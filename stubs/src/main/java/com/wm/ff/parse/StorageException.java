// Stand-in for the flat-file engine's StorageException (com.wm.ff.parse): a schema or dictionary can't be read or stored.
package com.wm.ff.parse;

public class StorageException extends Exception {
    public StorageException(String msg) {
        super(msg);
    }

    public StorageException(Class bundle, String key, String dflt, String arg) {
        super(java.text.MessageFormat.format(java.util.ResourceBundle.getBundle(bundle.getName()).getString(key),
                new Object[] {arg}));
    }
}
