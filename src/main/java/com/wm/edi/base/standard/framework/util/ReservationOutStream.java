package com.wm.edi.base.standard.framework.util;

import com.wm.util.tspace.Reservation;

import java.io.IOException;

/**
 * Writes into a Reservation (temporary storage), which grows as needed, and counts the bytes.
 */
public class ReservationOutStream extends CountingOutputStream {
    public ReservationOutStream(Reservation reservation) throws IOException {
        // Counts only the bytes written through this stream, not what the reservation already
        // held.
        super(reservation.getOutputStream());
    }
}
