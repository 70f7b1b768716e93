/*
 * Keeps composed output in memory and turns it into an input stream once composing ends.
 */
package wm.b2b.edi.tradacoms;

import com.wm.edi.base.standard.framework.util.LargeOutputStream;

import java.io.IOException;

//
// This class collects composed Tradacoms records in a LargeOutputStream.
//

class DefaultComposeInfo extends ComposeInfo
{
  LargeOutputStream _out;

	public DefaultComposeInfo(String encoding)
	{
		super(encoding);
	}

	protected java.io.OutputStream getOutputStream() throws IOException
	{
		if (_out == null)
		{
      _out = new LargeOutputStream();
		}

		return _out;
	}

  public java.io.InputStream getInputStream() throws IOException
  {
    // Closing first completes the buffered content; getOutputStream must have run already, or _out
    // is null.
    _out.close();
    return _out.getInputStream();
  }
}
