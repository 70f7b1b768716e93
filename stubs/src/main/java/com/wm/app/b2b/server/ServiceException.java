// Stand-in for the integration server's ServiceException (com.wm.app.b2b.server).
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
    public ServiceException(String msg) {
        super(msg);
    }

    public ServiceException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
