package com.wm.edi.base.standard.framework.util;

import com.wm.util.tspace.Reservation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import wm.b2b.edi.templateMgr;

/**
 * Keeps what is written in memory up to the large-document threshold
 * (templateMgr.getBigDocThreshold; none when not above 0), then moves it to a Reservation (a temporary
 * file) and goes on writing there.
 */
public class LargeOutputStream extends OutputStream {
    private ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
    private OutputStream _file;
    private Reservation _reservation;

    public void write(int b) throws IOException {
        write(new byte[] {(byte)b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // The threshold is read on every write, so a changed setting applies from the next write.
        int threshold = templateMgr.getBigDocThreshold();
        // The spill happens once, on the write that would pass the threshold. For example, with a
        // threshold of 100 and 90 bytes held, writing 20 moves the 90 to the file and writes the
        // 20 after them.
        if (_file == null && threshold > 0 && _bytes.size() + len > threshold) {
            File f = File.createTempFile("edi", ".tspace");
            f.deleteOnExit();
            _file = new FileOutputStream(f);
            _bytes.writeTo(_file);
            // A null buffer marks the spill: getByteArray then returns null and getInputStream
            // reads the Reservation.
            _bytes = null;
            _reservation = new Reservation(f);
        }
        (_file != null ? _file : _bytes).write(b, off, len);
    }

    public void close() throws IOException {
        // Memory needs no closing; the file must be closed before its Reservation is read.
        if (_file != null) {
            _file.close();
        }
    }

    /** What was written when it stayed in memory, else null. */
    public byte[] getByteArray() {
        return _bytes == null ? null : _bytes.toByteArray();
    }

    /** The Reservation holding what was written when it went there, else null. */
    public Reservation getReservation() {
        return _reservation;
    }

    /** What was written, from the start; call after close. */
    public InputStream getInputStream() throws IOException {
        return _reservation != null ? _reservation.getInputStream() : new ByteArrayInputStream(_bytes.toByteArray());
    }
}
