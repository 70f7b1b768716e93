/*
 * Writes composed output to the named file through a buffer and later reopens that file for
 * reading.
 */
package wm.b2b.edi.tradacoms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//
// This class sends Tradacoms composed records to a file, rather than
// to an in-memory stream.
//

class FileComposeInfo extends ComposeInfo
{
	protected String				_filename;
	protected OutputStream	_out;

	public FileComposeInfo(String encoding, String filename)
	{
		super( encoding );
		_filename = filename;
	}

	public java.io.OutputStream getOutputStream() throws IOException
	{
		if (_out == null)
		{
			// FileOutputStream creates the file, or truncates it if it already exists.
			_out = new BufferedOutputStream( new FileOutputStream( _filename ) );
		}
		
		return _out;
	}
	
	public java.io.InputStream getInputStream() throws IOException
	{
		// Closing flushes the buffered bytes, so the file read back below holds the full
		// transmission.
		_out.close();
		return new BufferedInputStream(new FileInputStream( _filename ));
	}
}
