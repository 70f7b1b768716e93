/*
 * Buffers written bytes and, before each batch reaches the underlying stream, asks the
 * ReservationAgent to resize the Reservation to the running total of bytes written so far. Small
 * writes collect in the inherited buffer. A full buffer, a large array and flush each pass through
 * resize before the bytes go out. A failed resize surfaces as an IOException, and the batch is
 * then not written.
 */
package wm.b2b.editn;

import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered stream into a tspace Reservation that grows the reservation to the
 * bytes written so far before each buffer goes out.
 */
public class TSpaceBufferedOutputStream extends BufferedOutputStream {
    private ReservationAgent _agent;
    private Reservation _reservation;
    /**
     * Bytes handed to out so far, counting the batch about to be written; it only grows.
     */
    private long _total = 0;

    public TSpaceBufferedOutputStream(OutputStream out, ReservationAgent ra, Reservation r) {
        super(out);
        _agent = ra;
        _reservation = r;
    }

    public synchronized void write(int b) throws IOException {
        if (count >= buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte)b;
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (len >= buf.length) {
            flushBuffer();
            // An array at least as large as the buffer skips it: buffered bytes go out first, then
            // the reservation grows by len, e.g. 8192 more for an 8192-byte buffer, and the array
            // is written directly.
            resize(len);
            out.write(b, off, len);
            return;
        }
        if (len > buf.length - count) {
            flushBuffer();
        }
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public synchronized void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            resize(count);
            out.write(buf, 0, count);
            count = 0;
        }
    }

    private void resize(int len) throws IOException {
        // The reservation is set to the cumulative size, so batches of 100 and then 50 bytes ask
        // for 100 and then 150.
        _total += len;
        try {
            _agent.resizeReservation(_reservation, _total);
        } catch (ReservationException e) {
            throw new IOException(e.getMessage());
        }
    }
}
