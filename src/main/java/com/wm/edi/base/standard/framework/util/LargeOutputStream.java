package com.wm.edi.base.standard.framework.util;

import com.wm.edi.TNUtils;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that keeps its bytes in memory until they pass TN's large
 * document threshold, then moves them to a tspace Reservation.
 */
public class LargeOutputStream extends OutputStream {
  private ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
  private Reservation _reservation;
  private OutputStream _out;
  private long _written;

  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    long threshold = TNUtils.getLargeDocThreshold();
    try {
      if (_reservation == null && threshold > 0 && _written + len > threshold) {
        ReservationAgent agent = ReservationAgent.current();
        _reservation = agent.createReservation(_written + len);
        _out = _reservation.getOutputStream();
        _bytes.writeTo(_out);
        _bytes = null;
      }
      if (_reservation != null) {
        ReservationAgent.current().resizeReservation(_reservation, _written + len);
        _out.write(b, off, len);
      } else {
        _bytes.write(b, off, len);
      }
    } catch (ReservationException e) {
      throw new IOException(e.getMessage());
    }
    _written += len;
  }

  public void close() throws IOException {
    if (_out != null) {
      _out.close();
    }
  }

  /**
   * Returns the bytes, or null when they were moved to a Reservation.
   */
  public byte[] getByteArray() {
    return _bytes == null ? null : _bytes.toByteArray();
  }

  /**
   * Returns the Reservation holding the bytes, or null when they are in memory.
   */
  public Reservation getReservation() {
    return _reservation;
  }
}
