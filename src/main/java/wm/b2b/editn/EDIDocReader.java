package wm.b2b.editn;

import com.wm.edi.standard.framework.EDIDataSource;
import com.wm.ff.parse.DelimiterExtractorContainer;
import com.wm.ff.parse.EDIRecordParser;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.Parser;
import com.wm.util.tspace.ReservationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reader that returns an EDI document record by record, joining records with '\n'. Characters that
 * do not fit the caller's buffer are kept as residue and returned first by the next read.
 */
public class EDIDocReader extends Reader
{
    Parser		    _parser	            	= null;
    EDIRecordParser     _recordParser       = null;
    EDIDataSource       _dataSource         = null;
    private String      _residue            = null;
    private Exception   _exception		    = null;

    /**
     * The constructor never throws. A ReservationException or IOException is stored and rethrown
     * by the first read. Delimiters are taken from the data source before any record is parsed.
     */
    public EDIDocReader(InputStream in, String encoding)
    {
        DelimiterExtractorContainer cont = DelimiterExtractorContainer.getEDIExtractor();
        _recordParser = new EDIRecordParser();
        try
        {
            _dataSource = EDIDataSource.getEDIDataSource(in, encoding);

            _parser = new Parser(_dataSource, null);
            cont.getDelimiters(_dataSource, _parser);
        }
        catch(ReservationException re)
        {
            _exception = re;
        }
        catch (IOException ioe)
        {
            _exception = ioe;
        }
    }

    public int read(char[] cbuf, int off, int len) throws IOException
    {
        // Only the message of the stored exception is carried over.
        if (_exception != null)
            throw new IOException(_exception.getMessage());

        if (off < 0 || off > cbuf.length || len < 0 ||
            off + len > cbuf.length || off + len < 0)
            throw new IndexOutOfBoundsException();
        else if (len == 0)
            return 0;

        ParsedElement  element;

        element = _recordParser.getNextElement(_dataSource, _parser);

        // End of stream is reported only when there is no next record and no residue left.
        if ((element == null) && (_residue == null || _residue.equals("")))
        {
            return -1;
        }

        String  data    = "";

        if (element != null)
            data = element.getRawData().toString();
        
        // When both exist, the residue goes first so the characters stay in order.
        if (_residue != null)   // the rest of the last read; empty when it ended at a record's end
        {
            if (!"".equals(data))           // data follows the residue, after the separator
                data = _residue + '\n' + data; // append into data
            else    // residue is not empty but data empty.  we just return residue
                data = _residue;

            _residue = null;
        }

        int recordLength = data.length();
        if (recordLength < len)
        {
            while (recordLength < len &&    // read more
                   (element = (_recordParser.getNextElement(_dataSource, _parser))) != null)
            {
                data += '\n' + element.getRawData().toString();
                recordLength = data.length();
            };

            // A non-null element means the loop stopped because the buffer was full, not because
            // input ran out.
            if (element != null) // data exceed the size of buffer, keep the rest as residue
            {
                String copyString = data.substring(0, len);
                _residue = data.substring(len, data.length());
                copyString.getChars(0, len, cbuf, off);

                return len;
            }
            else    // The buffer is not filled up and data run out, return
                    // what we have
            {
                data.getChars(0, recordLength, cbuf, off);
                return recordLength;
            }
        }
        else    // buffer is filled up and more data remains
        {
            // Example: 10 characters ready and len 4 return 4 characters and keep 6 as residue.
            String copyString = data.substring(0, len);
            _residue = data.substring(len, data.length());
            copyString.getChars(0, len, cbuf, off);

            return len;
        }
    }

    public void close() throws IOException
    {
        _parser = null;
        _recordParser = null;
        // The data source exists only if construction got as far as creating it.
        if (_dataSource != null)
            _dataSource.close();
    }
}
