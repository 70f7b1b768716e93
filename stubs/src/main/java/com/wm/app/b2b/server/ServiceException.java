// Stand-in for the integration server's ServiceException (com.wm.app.b2b.server).
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
    public ServiceException(String msg) {
        super(msg);
    }

    public ServiceException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }

    /** The message under key in the bundle class, formatted with args (a String or Object[]). */
    public ServiceException(Class bundle, String key, String dflt, Object args) {
        super(java.text.MessageFormat.format(java.util.ResourceBundle.getBundle(bundle.getName()).getString(key),
                args instanceof Object[] ? (Object[])args : new Object[] {args}));
    }
}
