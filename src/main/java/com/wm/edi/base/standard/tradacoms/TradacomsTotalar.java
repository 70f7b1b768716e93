package com.wm.edi.base.standard.tradacoms;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.ff.parse.interfaces;
import com.wm.ff.parse.io.FFDataSink;

import java.io.IOException;

/**
 * Keeps the totals of a TRADACOMS transmission while it is composed and fills in
 * the ones left empty: MTR01 (segments in the message, MHD and MTR included), EOB01
 * (messages in the batch) and END01 (messages in the transmission). A batch still
 * open when the next BAT, the END or the reconciliation message comes is closed
 * with an EOB segment.
 */
public class TradacomsTotalar implements interfaces.Totalar {
    private int _segments;
    private int _messages;
    private int _messageSegments;
    private int _batchMessages;
    private boolean _batchOpen;
    private FFDataSink _sink;

    public IData total(String id, IData record, FFDataSink sink) throws IOException {
        _sink = sink;
        // An open batch is closed before BAT or END so that its EOB is written ahead of them.
        if ("BAT".equals(id) || "END".equals(id)) {
            closeBatch();
        }
        if ("MTR".equals(id)) {
            // The +1 is the MTR being written. For example, MHD and 4 data segments give
            // _messageSegments 5 and MTR01 6.
            return fill(record, "MTR01", _messageSegments + 1);
        } else if ("EOB".equals(id)) {
            return fill(record, "EOB01", _batchMessages);
        } else if ("END".equals(id)) {
            return fill(record, "END01", _messages);
        }
        return record;
    }

    public void count(String id) {
        _segments++;
        _messageSegments++;
        if ("MHD".equals(id)) {
            _messages++;
            _batchMessages++;
            // MHD restarts the message's segment count at 1, counting itself.
            _messageSegments = 1;
        } else if ("BAT".equals(id)) {
            _batchOpen = true;
            _batchMessages = 0;
        } else if ("EOB".equals(id)) {
            _batchOpen = false;
        }
    }

    /** Segments written so far. */
    public int getSegmentCount() {
        return _segments;
    }

    /**
     * Counts the reconciliation message (3 segments) written next, after closing an
     * open batch, and gives its message reference.
     */
    public int getRSGRSGCount() throws IOException {
        closeBatch();
        _messages++;
        // The 3 segments are MHD, RSG and MTR, as in createTradacomsReconciliationMessage.
        _segments += 3;
        return _messages;
    }

    private void closeBatch() throws IOException {
        if (_batchOpen) {
            // Written as raw data, so 3 messages give EOB=3', then counted like any EOB, which
            // ends the batch.
            _sink.writeUndefData("EOB" + (char)CoreConstants.DELIMS[3] + _batchMessages + (char)CoreConstants.DELIMS[0]);
            count("EOB");
        }
    }

    private static IData fill(IData record, String key, int total) {
        IDataCursor cur = record.getCursor();
        String value = IDataUtil.getString(cur, key);
        cur.destroy();
        // A total given in the data is kept as is; only empty or missing totals are filled.
        if (value != null && value.length() > 0) {
            return record;
        }
        // Filled in a clone, so the caller's record is left unchanged.
        IData filled = IDataUtil.clone(record);
        cur = filled.getCursor();
        IDataUtil.put(cur, key, String.valueOf(total));
        cur.destroy();
        return filled;
    }
}
