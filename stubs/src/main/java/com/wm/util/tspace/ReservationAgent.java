// Stand-in for the integration server's hard-disk store (com.wm.util.tspace.ReservationAgent): temporary files under the server home.
package com.wm.util.tspace;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.IOException;

/** Hands out Reservations backed by temporary files in &lt;server home&gt;/tspace. */
public class ReservationAgent {
    private static ReservationAgent current;

    public static synchronized ReservationAgent current() {
        if (current == null) {
            current = new ReservationAgent();
        }
        return current;
    }

    /** A new, empty reservation of the given size. */
    public Reservation createReservation(long size) throws ReservationException {
        try {
            File dir = new File(Server.getResources().getPackageDir("WmRoot").getParentFile().getParentFile(), "tspace");
            dir.mkdirs();
            File f = File.createTempFile("res", ".tspace", dir);
            f.deleteOnExit();
            Reservation r = new Reservation(f);
            r.setReservationSize(size);
            return r;
        } catch (IOException e) {
            throw new ReservationException("Cannot create a reservation: " + e.getMessage());
        }
    }

    /** Grows (or shrinks) the reservation to the given size before more is written. */
    public void resizeReservation(Reservation r, long size) throws ReservationException {
        if (size < 0) {
            throw new ReservationException("Invalid reservation size " + size);
        }
        r.setReservationSize(size);
    }
}
