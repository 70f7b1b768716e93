// Stand-in for the integration server's hard-disk store entry (com.wm.util.tspace.Reservation).
package com.wm.util.tspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/** Data kept in a temporary file; readable from the start any number of times. */
public class Reservation {
    private final File file;
    private long size;

    public Reservation(File file) {
        this.file = file;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /** Writes the data from the start. */
    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    /** Bytes held. */
    public long getUsed() {
        return file.length();
    }

    /** Bytes reserved (see ReservationAgent.resizeReservation). */
    public long getReservationSize() {
        return size;
    }

    void setReservationSize(long size) {
        this.size = size;
    }

    /** The file holding the data. */
    public URL getLocation() {
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
