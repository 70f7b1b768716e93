/*
 * Holds the shared state for composing one Tradacoms transmission. This includes the totalar that
 * counts what is written, a data sink created once over the output stream a subclass supplies, and
 * the settings for the optional RSGRSG reconciliation message. getFFDataSink must run before
 * writeRSGRSG, because writeRSGRSG writes straight to the stored sink. Subclasses decide where
 * output goes and how to read it back.
 */
package wm.b2b.edi.tradacoms;

import com.wm.edi.base.standard.tradacoms.TradacomsTotalar;
import com.wm.edi.base.standard.tradacoms.Utils;
import com.wm.ff.parse.interfaces;
import com.wm.ff.parse.io.FFDataSink;
import com.wm.ff.parse.io.FFFactory;

import java.io.IOException;

abstract class ComposeInfo
{	
	private TradacomsTotalar		_totalar = new TradacomsTotalar();
	private FFDataSink					_sink;
	private String              _encoding;
	private String              _ctrlNum;
	private String              _senderQual;
	private boolean             _addRSGRSG;
	
	public ComposeInfo(String encoding)
	{
		_encoding = encoding;
	}
	
	public interfaces.Totalar getTotalar()
	{
		return _totalar;
	}
	
	public FFDataSink getFFDataSink() throws IOException
	{
		if (_sink == null)
		{
			// Created only on first call, so every write in the transmission goes through one sink
			// over one output stream.
			_sink = FFFactory.createFFDataSink( getOutputStream(), _encoding, 10,' ' );
		}
	
		return _sink;
	}
	
	public String getEncoding()
	{
		return _encoding;
	}
	
	public void addRSGRSG( String ctrlNum, String senderQual )
	{
		_addRSGRSG = true;
		_ctrlNum = ctrlNum;
		_senderQual = senderQual;
	}
	
	protected abstract java.io.OutputStream getOutputStream() throws IOException;
	
	public abstract java.io.InputStream getInputStream() throws IOException;
	
	public void writeRSGRSG() throws IOException
	{
		if (_addRSGRSG)
		{
  		// The message is built from the totalar's RSGRSG count and the control number and
  		// qualifier stored by addRSGRSG.
  		String rsgrsg = Utils.createTradacomsReconciliationMessage( _totalar.getRSGRSGCount(), _ctrlNum, _senderQual );
  		_sink.writeUndefData( rsgrsg );
		}
	}

}
