/*
 * EDIDataSource is a character source over EDI data held in a BackingStore, which can be a byte
 * array, a String or a reservation. It counts every character consumed, so each position refers to
 * the start of the whole data. An optional absolute limit makes reads stop at an end position.
 * getSubDataSource opens a fresh reader on the same store for a start and end range, and
 * getSubData copies such a range, wrapped in any prepend and append text, into an output stream.
 * The static factory picks a store by the input's type and moves large input streams into a
 * reservation.
 */
package com.wm.edi.standard.framework;

import com.wm.edi.TNUtils;
import com.wm.edi.base.EDILog;
import com.wm.edi.base.Resources;
import com.wm.edi.base.standard.framework.util.LargeOutputStream;
import com.wm.ff.parse.io.FFDataSource;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

public class EDIDataSource extends FFDataSource
{
    protected BackingStore _store;
    protected Reader       _thisReader;
    /**
     * The absolute position at which reads stop. A negative value means there is no limit.
     */
    protected long		   _limit;
    protected String	   _encoding;
    
    /**
     * currentPosition includes characters skipped at construction. mark saves it in markPosition,
     * and reset restores it.
     */
    private long currentPosition, markPosition; 
    
    
    /**
     * The overridden skip advances currentPosition, so after skip(start) positions stay absolute
     * and limit is compared with absolute positions. For example, start 100 and limit 150 allow 50
     * characters.
     */
    public EDIDataSource(Reader pushback, long start, long limit, BackingStore store) throws IOException {
        super(pushback);
        _thisReader = pushback;
        skip(start);
        _limit = limit;
        _store = store;
   }
    
    private EDIDataSource(Reader push, BackingStore store) throws IOException
    {
        this(push, 0, -1, store);
    }

    

    public EDIDataSource(BackingStore store) throws IOException
    {
        this(store.getNewReader(), store);
    }

    public Object getDataSource() throws IOException {
    	return _store.getBackingObject();
    }

    public String getEncoding() {
    	return _store.getEncoding();
    }
    
    /**
     * Returns null for any type other than byte[], String, InputStream or Reservation.
     */
    public static EDIDataSource getEDIDataSource(Object o, String encoding) throws IOException, ReservationException
    {
        EDIDataSource retval = null;
        BackingStore store = null;
        if (o instanceof byte[])
        {
            byte[] bytes = (byte[]) o;
            store = new ByteBackingStore(bytes, encoding);
        }
        else if (o instanceof String)
        {
            store = new StringBackingStore((String) o, encoding);
            store.getNewReader();

        }
        else if (o instanceof InputStream)
        // save as byte array or reservation 
        {
            InputStream in = (InputStream) o;
            // The stream is buffered in memory until more than this many bytes have been read. A
            // threshold of zero or less keeps everything in memory.
            long threshold = TNUtils.getLargeDocThreshold();
            long written = 0;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int read = 0;
            Reservation res = null;
            for (read = in.read(buf); read >= 0; read = in.read(buf))
            {
                bout.write(buf, 0, read);
                written += read;
                // For example, with a threshold of 4096 and full 2048-byte reads, the switch comes
                // on the third read, when written reaches 6144.
                if (threshold > 0 && written > threshold)
                {
                    res = writeToReservation(bout.toByteArray(), in);
                    // Setting read to -1 ends the loop, because writeToReservation has already
                    // drained the rest of the stream.
                    read = -1;                       
                }
            }
            if (res == null)
                store = new ByteBackingStore(bout.toByteArray(), encoding);
            else
                store = new ReservationBackingStore(res, encoding);

        }
        else if (o instanceof Reservation)
        {
            store = new ReservationBackingStore((Reservation) o, encoding);
        }

        if (store != null)
            retval = new EDIDataSource(store);
        return retval;
    }

    /**
     * Writes the bytes buffered so far, then grows the reservation by each chunk before writing
     * that chunk. It reuses buf as the read buffer once its contents have been written.
     */
    private static Reservation writeToReservation(byte[] buf, InputStream in)
        throws ReservationException, IOException
    {
        Reservation retval = null;
        ReservationAgent agent = ReservationAgent.current();
        retval = agent.createReservation(buf.length);
        int read = 0;
        OutputStream out = retval.getOutputStream();
        out.write(buf);
        while ((read = in.read(buf)) > 0)
        {
            agent.resizeReservation(retval, retval.getReservationSize()
                + read);
            out.write(buf, 0, read);
        }
        out.close();
        return retval;
    }

    /**
     * Reads up to count characters from here into a new unlimited source on the same store.
     * Stamping the new source with the position where the read began keeps its positions absolute.
     * At end of data the new source is empty.
     */
    public FFDataSource getSubDataSource(int count) throws IOException
    {
        long pos = currentPosition;
        char[] chars = new char[count];
        int read = read(chars);
        if (read < 0)
            read = 0;
        CharArrayReader reader = new CharArrayReader(chars, 0, read);
        PushbackReader push = new PushbackReader(reader);
        EDIDataSource retval = new EDIDataSource(push, _store);
        retval.currentPosition = pos;
        return retval;

    }

    public FFDataSource getFFDataSource(InputStream in) throws UnsupportedEncodingException
    {
        return null;
    }

    /**
     * The position is saved before the underlying mark, so that reset can restore both together.
     */
    public void mark(int readAheadLimit) throws IOException 
    {
        markPosition = currentPosition;
        super.mark(readAheadLimit);
    }

    /**
     * Only a character actually returned advances the position. At or past the limit, -1 comes
     * back without reading.
     */
    public int read() throws IOException
    {
        int retval = -1;
        if (_limit < 0 || currentPosition < _limit)
        {
            retval = super.read();
            if (retval >= 0)
                currentPosition++;
        }
        return retval;
    }

    /**
     * Shortens the request so it ends at the limit. For example, at position 140 with limit 150
     * and len 2048, len becomes 10. When the limit is reached len is 0, and -1 is returned without
     * reading.
     */
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        int read = -1;
        long readTo = len + currentPosition;
        if (_limit > 0 && readTo > _limit) {
            len = (int)(_limit - currentPosition);
        }
        if (len != 0) {
            read = super.read(cbuf, off, len);
            if (read > 0)
                currentPosition += read;
        } 
        
        return read;
    }

    /**
     * Depends on mark having been called, which is what set markPosition.
     */
    public void reset() throws IOException
    {
        super.reset();
        currentPosition = markPosition;
    }

    /**
     * Adds only the count actually skipped, which can be less than n at end of data.
     */
    public long skip(long n) throws IOException
    {
        long skip = super.skip(n);
        currentPosition += skip;
        return skip;
    }

    public long getCurrentPosition()
    {
        return currentPosition;
    }

    public byte[] getBytes()
    {
        return null;
    }

    /*
     * Backing store for reading standard data.  Different implemetations can be used depending on type of data.
     * getNewReader() returns a Reader for standard data.
     * getBackingObject returns an object which represent and object which was originally used to created data source. 
     */
    public static interface BackingStore
    {
        /**
         * Each call returns a reader that starts at the beginning of the data. Sub-sources depend
         * on this, because they skip to absolute positions.
         */
        public Reader getNewReader() throws IOException;

        public Object getBackingObject() throws IOException;

        public String getEncoding();
    }

    /*
     * Backing store for reading standard data from byte array.
     */
    public static class ByteBackingStore implements BackingStore
    {
        protected byte[] _backingBytes;

        protected String _encoding;

        public ByteBackingStore(byte[] bytes, String encoding)
        {
            _backingBytes = bytes;
            _encoding = encoding;
        }

        /**
         * A null encoding uses the platform default charset. An unsupported encoding is logged and
         * also falls back to the default.
         */
        public Reader getNewReader() throws IOException
        {
            ByteArrayInputStream stream = new ByteArrayInputStream(_backingBytes);
            Reader r = null;
            try {
	            if (_encoding != null) {
	                r = new InputStreamReader(stream, _encoding);
	            } else {
	                r = new InputStreamReader(stream);
	            }
            } catch (UnsupportedEncodingException e) {
                EDILog.log(Resources.UNSUPPORTED_ENCODING, 5, _encoding);
            	r = new InputStreamReader(stream);
            }
            // Buffering means reads and skips do not each go down to the byte stream.
            r = new BufferedReader(r);
            return r;
        }

        public Object getBackingObject() throws IOException
        {
            return _backingBytes;
        }
        
        public String getEncoding() {
        	return _encoding;
        }

    }

    /*
     * Backing store for reading standard data from string.
     */

    public static class StringBackingStore implements BackingStore
    {

        String _string;
        String _encoding;

        public StringBackingStore(String theString, String encoding)
        {
            _string = theString;
            _encoding = encoding;
        }

        /**
         * The encoding is not used here, because the String already holds characters. It is only
         * reported through getEncoding.
         */
        public Reader getNewReader() throws IOException
        {
            return new StringReader(_string);
        }

        public Object getBackingObject() throws IOException
        {
            return _string;
        }

        public String getEncoding() {
        	return _encoding;
        }
        
    }

    /*
     * Backing store for getting data from reservation.
     */
    public static class ReservationBackingStore implements BackingStore
    {

        Reservation _reservation;
        String _encoding;
        public ReservationBackingStore(Reservation res, String encoding)
        {
            _reservation = res;
            _encoding = encoding;
        }

        /**
         * Decodes the same way as the byte store: a null or unsupported encoding falls back to the
         * default charset.
         */
        public Reader getNewReader() throws IOException
        {
            InputStream stream = _reservation.getInputStream();
            Reader r = null;
            try {
	            if (_encoding != null)
	                r = new InputStreamReader(stream, _encoding);
	            else
	                r = new InputStreamReader(stream);
            }
            catch (UnsupportedEncodingException e) {
                EDILog.log(Resources.UNSUPPORTED_ENCODING, 5, _encoding);
            	r = new InputStreamReader(stream);
            }
                
            return new BufferedReader(r);
        }

        public Object getBackingObject() throws IOException
        {
            return _reservation;
        }

        public String getEncoding() {
        	return _encoding;
        }
        
    }
    
    /**
     * Opens a new reader on the store, so reading the range leaves this source's position
     * unchanged. endPosition is used as an absolute limit.
     */
    public EDIDataSource getSubDataSource(long startPosition, long endPosition)
    	throws IOException
    {
    	return new EDIDataSource(_store.getNewReader(), startPosition, endPosition, _store);
    }
  
    
    /**
     * The characters are encoded with the given encoding, not with the store's own encoding. The
     * text appears in this order: prepend text, the document's range, append text.
     */
    public LargeOutputStream getSubData(DocumentInfo info, String encoding) throws IOException
    {
        LargeOutputStream out = new LargeOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(out, encoding);
        if (info.getPrependContents() != null) {
        	writer.write(info.getPrependContents());
        }
        char[] buf = new char[2048];
        int read = 0;
        EDIDataSource subsrc = getSubDataSource(info.getStartPosition(),info.getEndPosition());
        while ((read = subsrc.read(buf)) > 0)
        {
            writer.write(buf, 0, read);
        }
        subsrc.close();
        if (info.getAppendContents() != null) {
        	writer.write(info.getAppendContents());
        }
        // Closing the writer flushes its buffered encoded bytes into out before out is returned.
        writer.close();
        return out;
    }
}
