/*
 * Collects transaction infos and the raw bytes of their documents in memory until the running byte
 * total reaches the large document threshold, then moves the data, and any infos appended after
 * that, into reservations. A writer calls appendData and appendInfo, then closeOutputStream. A
 * reader then pairs getNextTransactionInfo with getNextTransactionData in the same order, and
 * restartNextTransactionInfo rewinds both to the start.
 */
package wm.b2b.editn;

import com.wm.app.tn.util.Config;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Holds transaction infos and their data, in memory or in reservations
 * once the large document threshold is reached.
 */
public class TransactionInfoSet
{
    /**
     * Read once per instance; -1 turns spilling off, so all bytes and infos stay in memory.
     */
    private long bigDocThreshold = Config.getLargeDocThreshold();

    private ReservationAgent ra = null;
    private LinkedList infoList;
    private Reservation infoRData = null;
    private ObjectOutputStream oos = null;
    private int infoSize = 0;
    private Iterator infoIterator = null;
    private ObjectInputStream infoIS = null;

    private Reservation RData = null;
    private OutputStream RDataOS = null;
    private ByteArrayOutputStream dataOS = null;
    private byte[] data = null;
    private InputStream dataIS = null;
    private int dataSize = 0;


    public TransactionInfoSet()
    {
        infoList = new LinkedList();
        dataSize = 0;
        ra = ReservationAgent.current();
    }

    /**
     * Clears the read cursors so the next calls open fresh streams or a new iterator from the
     * first entry; stored contents are kept.
     */
    public void restartNextTransactionInfo()
    {
        closeInputStream();
        infoIterator = null;
        infoIS = null;
        dataIS = null;
    }

    public TransactionInfo getNextTransactionInfo()
            throws IOException, ReservationException, ClassNotFoundException
    {
        // infoList becomes null once appendInfo has moved the infos into a reservation, which
        // selects the stream branch below.
        if (infoList != null)
        {
            if (infoIterator == null)
                infoIterator = infoList.iterator();
            if (infoIterator.hasNext())
            {
                return ((TransactionInfo)infoIterator.next());
            }
        }
        else if (infoRData != null)
        {
            if (infoIS == null)
                infoIS = new ObjectInputStream(infoRData.getInputStream());
            return (TransactionInfo)infoIS.readObject();
        }

        return null;
    }

    public Object getNextTransactionData(TransactionInfo info) throws
            IOException, ReservationException
    {
        if (info != null)
        {
            // The array comes from closeOutputStream, so that call must come first; start and
            // length index into it, e.g. start 40 and length 60 copy bytes 40 to 99.
            if (dataOS != null)   // data small enough
            {
                // OutputStream, not Reservation
                byte[] newByte = new byte[info.length];
                System.arraycopy(data, info.start, newByte, 0, info.length);
                return newByte;
            }
            else if (RData != null)
            {
                // Reservation data is read from one shared stream, so info.start is ignored, infos
                // must come in the order their data was appended, and each call consumes exactly
                // info.length bytes.
                if (dataIS == null)
                    dataIS = RData.getInputStream();

                // Documents shorter than the threshold come back as a byte array, larger ones as a
                // new reservation holding a copy of their bytes.
                if (info.length < bigDocThreshold)
                {
                    // small document: return the bytes instead of a Reservation
                    byte[] newByte = new byte[info.length];
                    new DataInputStream(dataIS).readFully(newByte, 0, info.length);
                    return newByte;
                }
                else
                {
                    return createNewReservation(dataIS, info.length);
                }
            }
        }
        return null;
    }

    public void appendInfo(TransactionInfo info) throws IOException,
            ReservationException
    {
        // Infos go to a reservation only after the data has spilled; on the first such call the
        // infos already in the list are written first, keeping their order.
        if (bigDocThreshold != -1L && RData != null)
        {
            // Reservation way
            if (oos == null)
            {
                infoRData = ra.createReservation(0);
                oos = new ObjectOutputStream(
                        new TSpaceBufferedOutputStream(
                                infoRData.getOutputStream(), ra, infoRData));

            }

            if (infoList != null)
            {
                Iterator i = infoList.iterator();
                while (i.hasNext())
                    oos.writeObject(i.next());

                infoList = null;
            }

            oos.writeObject(info);
        }
        else
        {
            infoList.add(info);
        }
        infoSize++;
    }

    /**
     * Must run before reading: closing oos flushes the serialized infos, and closing the in-memory
     * buffer fills the array getNextTransactionData copies from.
     */
    public void closeOutputStream() throws IOException
    {
        if (oos != null)
            oos.close();
        if (dataOS != null)
        {
            dataOS.close();
            data = dataOS.toByteArray();
        }
        if (RDataOS != null)
            RDataOS.close();
    }

    public void closeInputStream()
    {
        try
        {
            if (infoIS != null)
                infoIS.close();
            if (dataIS != null)
                dataIS.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Example with a threshold of 1000: after 900 buffered bytes, appending 200 gives 1100, which
     * is not below 1000, so a reservation is created, the 900 bytes are copied in, and it is
     * resized to 1100 before the new bytes are written.
     */
    public void appendData(byte[] data) throws IOException, ReservationException
    {
        // Check if the ByteArrayOutputStream needs to be converted to
        // Reservation
        // Statement: Reservation better than OutputStream in terms of
        // performance and occupied memory,
        // especially when dealing with big data.
        if (bigDocThreshold == -1L || dataSize + data.length < bigDocThreshold)
        {
            if (dataOS == null)  // OutputStream way
                dataOS = new ByteArrayOutputStream();

            dataOS.write(data);
            dataSize += data.length;
        }
        else
        {
            // Runs only on the first append that crosses the threshold; later appends go straight
            // to resizing and writing.
            if (RData == null)
            {
                RData = ra.createReservation(0);
                RDataOS = RData.getOutputStream();

                if (dataOS != null && dataOS.size() > 0) // Reservation way
                // Note: dataOS may be left empty instead of being null,
                //       so the size is checked as well.
                {
                    dataOS.close();
                    dataSize = dataOS.size();

                    ra.resizeReservation(RData, dataSize);
                    RDataOS.write(dataOS.toByteArray());
                    dataOS = null;
                }
            }

            dataSize += data.length;
            ra.resizeReservation(RData, dataSize);

            RDataOS.write(data);
        }
    }

    public int getInfoSize()
    {
        return infoSize;
    }

    public int getDataSize()
    {
        return dataSize;
    }

    /**
     * Copies exactly size bytes from the stream's current position in chunks of at most 1024,
     * looping on short reads; for size 2500 the requests are 1024, 1024 and 452. A stream that
     * ends early throws IOException.
     */
    private Reservation createNewReservation(InputStream is, int size) throws IOException,
            ReservationException
    {
        byte[] bytes = new byte[1024];
        int byteCopied = 0, s = 0, c = 0;

        Reservation r = ra.createReservation(size);
        OutputStream os = r.getOutputStream();
        do
        {

            if (size - byteCopied < 1024)
                s = size - byteCopied;
            else
                s = 1024;

            c = is.read(bytes, 0, s);

            if (c < 0)
                throw new IOException("Error in createReservation");

            os.write(bytes, 0, c);
            byteCopied += c;

        }
        while (byteCopied < size);

        os.close();

        return r;
    }
}
