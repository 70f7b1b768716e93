// Stand-in for the integration server's hard-disk store entry (com.wm.util.tspace.Reservation).
package com.wm.util.tspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Data kept in a temporary file; readable from the start any number of times. */
public class Reservation {
    private final File file;

    public Reservation(File file) {
        this.file = file;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
