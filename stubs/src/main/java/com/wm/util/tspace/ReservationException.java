// Stand-in for the integration server's hard-disk store exception (com.wm.util.tspace.ReservationException).
package com.wm.util.tspace;

public class ReservationException extends Exception {
    public ReservationException(String msg) {
        super(msg);
    }
}
