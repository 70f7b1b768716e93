/*
 * DocumentInfoSet keeps closed DocumentInfo objects for one level of a chain of nested sets, each
 * set having at most one parent and one child. Each object is serialized as it is written. Writing
 * into a child set also updates the parent's working info: its child count goes up, and structural
 * errors are copied onto it. Data starts in an in-memory store and can move to a
 * reservation-backed store once it passes a size threshold. Call close, or closeAll for the whole
 * chain, before reading, because the in-memory store only takes its byte snapshot on close.
 */
package com.wm.edi.standard.framework;

import com.wm.edi.base.standard.framework.util.CountingOutputStream;
import com.wm.edi.base.standard.framework.util.ReservationOutStream;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

public class DocumentInfoSet
{
    /**
     * The mode only ever moves from small to large. Small means the store is in memory; large
     * means it is backed by a reservation.
     */
    private static final int SMALL_MODE = 0;
    private static final int LARGE_MODE = 1;

    private int             _mode          = SMALL_MODE;

    /**
     * switchToLargeMode replaces this store, and the bytes already written are copied into the new
     * store.
     */
    private DataStore       _dataStore     = new InMemoryDataStore();

    private DocumentInfoSet _parent;

    private DocumentInfoSet _child;

    /**
     * The document currently being built at this level. Writes into the child set bump its child
     * count and add their structural errors to it.
     */
    private DocumentInfo    _workingInfo;

    private String          _id;

    /**
     * A cursor shared by all callers of getCurrentIterator, so each of them continues where the
     * last one stopped.
     */
    private Iterator        _currentIterator;

    private Template        _template;

    private String          type;

    /**
     * Registers the new set as the parent's child, which replaces any child the parent already
     * had.
     */
    public DocumentInfoSet(DocumentInfoSet parent, String id) throws IOException
    {
        this(id);
        _parent = parent;
        _parent.setChild(this);
    }

    public DocumentInfoSet(String id) throws IOException
    {
        _id = id;
    }

    /**
     * Rejects documents that are still open. Only a closed document has final contents to
     * serialize.
     */
    public void writeDocumentInfo(DocumentInfo docInfo) throws IOException
    {
        if (!docInfo.isClosed())
        {
            throw new RuntimeException(
                                       "Tring to write open doc info: "
                                           + docInfo.getKey()
                                           + " to info set");
        }

        _dataStore.writeDocumentInfo(docInfo);
        if (_parent != null)
        {
            _parent.incrementWorkingInfoSetChildCount();
            // Only the direct parent is marked. That parent's working info later carries
            // hasChildStructuralError when it is itself written, so the error keeps moving one
            // level up with each write. The parent needs a working info set at this point.
            if (docInfo.getErrorCount() > 0
                || docInfo.hasChildStructuralError())
            {
                _parent._workingInfo.setHasChildStructuralError();
                _parent._workingInfo.addStructuralErrors(docInfo.getStructuralErrors());
            }
        }

        // getSpaceUsed counts serialized bytes, so the switch happens on the first write that
        // pushes the total past the threshold. This only takes effect when a subclass makes
        // largeDocHandlingEnabled return true.
        if (_mode == SMALL_MODE
            && largeDocHandlingEnabled()
            && _dataStore.getSpaceUsed() > getLargeDocThreshold())
        {
            switchToLargeMode();
        }

    }

    public Iterator getIterator() throws IOException
    {
        return _dataStore.getIterator();
    }

    /**
     * Clears the cached cursor on this set and on every descendant, so the next getCurrentIterator
     * call reads each level from its first object again.
     */
    public void resetIterator()
    {
        _currentIterator = null;
        if (_child != null)
            _child.resetIterator();
    }

    public Iterator getCurrentIterator() throws IOException
    {
        if (_currentIterator == null)
            _currentIterator = getIterator();
        return _currentIterator;
    }

    public void close() throws IOException
    {
        _dataStore.close();
    }

    public DocumentInfoSet getParentInfoSet()
    {
        return _parent;
    }

    /**
     * A set holds only one child. If a child already exists it is returned and id is ignored. With
     * createIfNotFound false, null comes back when there is no child.
     */
    public DocumentInfoSet getChildInfoSet(String id, boolean createIfNotFound)
        throws IOException
    {
        if (_child == null && createIfNotFound)
        {
            _child = new DocumentInfoSet(this, id);
        }
        return _child;
    }

    public DocumentInfoSet getChildInfoSet()
    {
        return _child;
    }

    public DocumentInfo getWorkingDocumentInfo()
    {
        return _workingInfo;
    }

    public void setWorkingDocumentInfo(DocumentInfo docInfo)
    {
        _workingInfo = docInfo;
    }

    protected void incrementWorkingInfoSetChildCount()
    {
        if (_workingInfo != null)
            _workingInfo.incrementChildCount();
    }

    /**
     * Returns false here, so a plain set never leaves memory. Subclasses override this method, and
     * getLargeDocThreshold, to turn on the switch.
     */
    protected boolean largeDocHandlingEnabled()
    {
        return false;
    }

    protected long getLargeDocThreshold()
    {
        return 200;
    }

    protected void setChild(DocumentInfoSet set)
    {
        _child = set;
    }

    /**
     * The mode check makes a repeated call do nothing, so a second store never wraps the first
     * one.
     */
    protected void switchToLargeMode() throws IOException
    {

        if (_mode == SMALL_MODE)
        {
            _mode = LARGE_MODE;
            _dataStore = new TSpaceDataStore(_dataStore);
        }
    }

    /*
     * interface for reading/writing doc info data.
     */
    interface DataStore
    {
        public long getSpaceUsed();

        public void writeDocumentInfo(DocumentInfo docInfo) throws IOException;

        public void close() throws IOException;

        public Iterator getIterator() throws IOException;

        public InputStream getInputStream() throws IOException;
    }

    /*
     * DataStore implementation that stores output into reservation file.
     */

    class TSpaceDataStore extends InMemoryDataStore
    {

        private Reservation _reservation;

        /**
         * super() builds in-memory streams that are then replaced. The byte counter is pointed at
         * the reservation, and the object stream is rebuilt over it.
         */
        public TSpaceDataStore(DataStore toWrite) throws IOException
        {
            super();
            ReservationAgent agent = ReservationAgent.current();
            try
            {
                // The reservation starts out sized to the bytes already in the old store.
                _reservation = agent.createReservation(toWrite.getSpaceUsed());
                _countOutStream = new ReservationOutStream(_reservation);
                load(toWrite);
                // the loaded data starts with the stream header: go on with a reset, not a second header
                _objectStream = new ObjectOutputStream(_countOutStream) {
                    protected void writeStreamHeader() throws IOException
                    {
                        reset();
                    }
                };
            }
            catch (ReservationException re)
            {
                // The ReservationException is dropped and a plain IOException with no message is
                // thrown in its place.
                throw new IOException();
            }

        }

        public void close() throws IOException
        {
            _objectStream.close();
        }

        public InputStream getInputStream() throws IOException
        {
            return _reservation.getInputStream();
        }

        /**
         * Copies the old store's raw bytes, stream header and all objects, in 2048-byte chunks
         * until read returns zero or less.
         */
        protected void load(DataStore toLoad) throws IOException
        {
            byte[] buf = new byte[2048];
            int read = 0;
            // Closing first flushes the old object stream and takes its snapshot, which
            // getInputStream needs.
            toLoad.close();
            InputStream in = toLoad.getInputStream();
            while ((read = in.read(buf)) > 0)
                _countOutStream.write(buf, 0, read);
        }
    }

    /*
     * DataStore implementation that stores objects in memory.
     */

    class InMemoryDataStore implements DataStore
    {

        /**
         * getSpaceUsed reads its byte count from this stream, so every byte the object stream
         * writes, header included, is counted.
         */
        protected CountingOutputStream _countOutStream;

        protected ObjectOutputStream   _objectStream;

        private ByteArrayOutputStream  _backingByteStream = new ByteArrayOutputStream();

        private byte[]                 _data;

        public InMemoryDataStore() throws IOException
        {
            _countOutStream = new CountingOutputStream(_backingByteStream);
            _objectStream = new ObjectOutputStream(_countOutStream);
        }

        public long getSpaceUsed()
        {
            return _countOutStream.getBytesWritten();
        }

        public void writeDocumentInfo(DocumentInfo docInfo) throws IOException
        {
            _objectStream.writeObject(docInfo);
        }

        /**
         * getIterator and getInputStream depend on the snapshot taken here. Before close, _data is
         * null, and ByteArrayInputStream would throw a NullPointerException.
         */
        public void close() throws IOException
        {
            _objectStream.close();
            _data = _backingByteStream.toByteArray();
        }

        public Iterator getIterator() throws IOException
        {
            return new DataStoreIterator(getInputStream());
        }

        public InputStream getInputStream() throws IOException
        {
            return new ByteArrayInputStream(_data);
        }
    }

    /*
     * Iterator for reading objects from datastore.
     */

    class DataStoreIterator implements Iterator
    {
        private ObjectInputStream _objectInputStream;

        private Object            _next;

        private boolean           _done;

        /**
         * Reading the stream header and the first object up front is what lets hasNext answer
         * straight away.
         */
        public DataStoreIterator(InputStream dataStream) throws IOException
        {
            _objectInputStream = new ObjectInputStream(dataStream);
            prefetchNext();
        }

        /**
         * Ending the stream makes readObject throw an IOException (EOFException), so _next becomes
         * null and hasNext turns false. A read error or an unknown class ends iteration the same
         * way.
         */
        protected void prefetchNext()
        {
            if (!_done)
            {
                try
                {
                    _next = _objectInputStream.readObject();
                    if (_next == null)
                    {
                        _objectInputStream.close();
                        _done = true;
                    }
                }
                catch (ClassNotFoundException cnfe)
                {
                    _next = null;
                }
                catch (IOException ioe)
                {
                    _next = null;
                }
            }
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext()
        {
            return _next != null;
        }

        /**
         * Once the iterator is done, next returns null instead of throwing.
         */
        public Object next()
        {
            Object retval = _next;
            prefetchNext();
            return retval;
        }

    }

    /**
     * Closes this set and then each descendant in turn, so every level can be iterated afterwards.
     */
    public void closeAll() throws IOException
    {
        close();
        if (_child != null)
            _child.closeAll();
    }

    /**
     * The hash code tells apart sets that share the same id.
     */
    public String toString()
    {
        return _id + " (" + this.hashCode() + ")";
    }
    
    public Template getTemplate() {
    	return _template;
    }
    
    public void setTemplate(Template thisTemplate) {
    	_template = thisTemplate;
    } 
    
     public String getID() {
    	return _id;
    } 
    
    public void setDocType(String type) {
    	this.type = type;
    }
    
    public String getDocType() {
    	return type;
    }
    
}
