package wm.b2b.edi.tradacoms;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.edi.base.standard.framework.util.NSUtil;
import com.wm.edi.base.standard.tradacoms.CoreConstants;
import com.wm.edi.base.standard.tradacoms.TransmissionInfo;
import com.wm.edi.base.standard.tradacoms.TransmissionUtils;
import com.wm.ff.parse.Converter;
import com.wm.ff.parse.DelimiterHolder;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import wm.b2b.edi.templateMgr;

/**
 * Services that compose one TRADACOMS transmission in the order start, batch, add, end. The
 * ComposeInfo passes between calls in the pipeline as "TradacomsTransmission".
 */
public final class compose
{
	static final compose _instance = new compose();
	static compose _newInstance()
	{
		return new compose();
	}

	static compose _cast(Object o)
	{
		return (compose) o;
	}

	/**
	 * 
	 * Adds segments to a TRADACOMS transmission as passed in to this service.
	 * 
	 * @throws ServiceException
	 * 
	 * @param pipeline
	 *          {@link IData} object containing service input/output.
	 * @pipevar startAt {@link String} segment that indicates the start of a new
	 *          TRADACOMS transmission (STX)
	 * @pipevar TradacomsTransmission {@link ComposeInfo} ComposeInfo
	 *          representation of the TRADACOMS transmission.
	 * @pipevar formatInfo {@link IData} object holding field separator and
	 *          terminator characters
	 * @pipevar TradacomsFFSchema {@link String} name of flat file schema used to
	 *          compose the data
	 * @pipevar Values {@link IData} the segments to add to the TRADACOMS
	 *          transmission
	 */
	public static final void addToTradacomsTransmission(IData pipeline)
			throws ServiceException
	{
		// The cursor is destroyed in finally on every path.
		IDataCursor cur = pipeline.getCursor();
		try
		{
			IData values = IDataUtil.getIData(cur, "Values");
			IData formatInfo = IDataUtil.getIData(cur, "formatInfo");
			ComposeInfo info = (ComposeInfo) IDataUtil.get(cur,
					"TradacomsTransmission");
			String ffSchemaName = IDataUtil.getString(cur, "TradacomsFFSchema");
			String startAt = IDataUtil.getString(cur, "startAt");

			// Unlike the other services, this one composes with a schema named by the caller
			// instead of the built-in TRADACOMS definition.
			DocumentDefinition def = NodeUtil.getDocument(ffSchemaName);
			interfaces.NodeUsageContainer onc = def.getNodeUsageContainer();
			interfaces.RecordIdentifier ri = def.getRecordIdentifier();
			interfaces.RecordParser rp = def.getRecordParser();

			NodeUsage defaultRecord = def.getRecordWithNoID();
			String floatingRec = def.getFloatingRecord();
			NodeUsage floatUsage = null;
			HashMap allKids = def.getAllRecords();
			// 63 is the release character '?'
			DelimiterHolder delimiterHolder = DelimiterHolder
					.createDelimiterHolderDirect(CoreConstants.DELIMS,
							CoreConstants.TO_RELEASE, -1,
							63, false, formatInfo);

			// If the schema has no floating record or no record map, floatUsage stays null.
			if (allKids != null && floatingRec != null)
			{
				floatUsage = (NodeUsage) allKids.get(floatingRec);
			}

			// The last argument comes from the pipeline here. The batch and end services pass
			// "STX", and the transmission start passes null.
			Converter.cvtToString(info.getFFDataSink(), info.getEncoding(), values, onc,
					ri, rp, delimiterHolder, true, true, defaultRecord, true,
					floatUsage, info.getTotalar(), startAt );
		}
		catch (IOException e)
		{
			// Only IOException is wrapped. Runtime errors, such as a NullPointerException when
			// TradacomsTransmission is missing, propagate unchanged.
			throw new ServiceException(e);
		}
		finally
		{
			cur.destroy();
		}
	}

	/**
	 * 
	 * Ends a TRADACOMS transmission. Adds the END segment and returns an input
	 * stream over the composed transmission.
	 * 
	 * @throws ServiceException
	 * 
	 * @param pipeline
	 *          {@link IData} object containing service input/output.
	 * @pipevar TradacomsTransmission {@link ComposeInfo} ComposeInfo
	 *          representation of the TRADACOMS transmission.
	 * @pipevar formatInfo {@link IData} field separator and terminator characters.
	 * @pipevar END {@link IData} END segment.
	 * @pipevar inputStream {@link InputStream} the composed TRADACOMS
	 *          transmission.
	 */
	public static final void endTradacomsTransmission(IData pipeline)
			throws ServiceException
	{
		IDataCursor cur = pipeline.getCursor();
		try
		{
			IData endSegment = IDataUtil.getIData(cur, "END");
			// A missing END input is composed as an empty END record instead of failing.
			if (endSegment == null)
				endSegment = IDataFactory.create(new Object[][]
				{});

			IData formatInfo = IDataUtil.getIData(cur, "formatInfo");
			ComposeInfo info = (ComposeInfo) IDataUtil.get(cur,
					"TradacomsTransmission");
			
			IData vin = IDataFactory.create(new Object[][]
			{
					{ "END", endSegment } });

			DocumentDefinition def = NSUtil.getTRADACOMSDocumentDefinition();
			interfaces.NodeUsageContainer onc = def.getNodeUsageContainer();
			interfaces.RecordIdentifier ri = def.getRecordIdentifier();
			interfaces.RecordParser rp = def.getRecordParser();

			NodeUsage defaultRecord = def.getRecordWithNoID();
			String floatingRec = def.getFloatingRecord();
			NodeUsage floatUsage = null;
			HashMap allKids = def.getAllRecords();
			DelimiterHolder delimiterHolder = DelimiterHolder
					.createDelimiterHolderDirect(CoreConstants.DELIMS,
							CoreConstants.TO_RELEASE, -1,
							63, false, formatInfo);

			if (allKids != null && floatingRec != null)
			{
				floatUsage = (NodeUsage) allKids.get(floatingRec);
			}

			// The RSGRSG message must be written before END so that it precedes END in the output.
			// It relies on the sink created when STX was written.
			info.writeRSGRSG();
			Converter.cvtToString(info.getFFDataSink(), info.getEncoding(), vin, onc,
					ri, rp, delimiterHolder, true, true, defaultRecord, true,
					floatUsage, info.getTotalar(), "STX" );

			// getInputStream closes the output, so no further segments can be added to this
			// transmission.
			InputStream in = info.getInputStream();
			IDataUtil.put(cur, "inputStream", in);
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			cur.destroy();
		}
	}

	/**
	 * 
	 * Starts a new TRADACOMS batch by adding the BAT segment.
	 * 
	 * @throws ServiceException
	 * 
	 * @param pipeline
	 *          {@link IData} object containing service input/output.
	 * @pipevar TradacomsTransmission {@link ComposeInfo} ComposeInfo
	 *          representation of the TRADACOMS transmission.
	 * @pipevar formatInfo {@link IData} field separator and terminator characters.
	 * @pipevar BAT {@link IData} BAT segment.
	 */
	public static final void startTradacomsBatch(IData pipeline)
			throws ServiceException
	{
		IDataCursor cur = pipeline.getCursor();
		try
		{
			// BAT is wrapped as given, with no default when it is absent.
			IData batSegment = IDataUtil.getIData(cur, "BAT");

			IData formatInfo = IDataUtil.getIData(cur, "formatInfo");
			ComposeInfo info = (ComposeInfo) IDataUtil.get(cur,
					"TradacomsTransmission");

			IData vin = IDataFactory.create(new Object[][]
			{
					{ "BAT", batSegment } });

			DocumentDefinition def = NSUtil.getTRADACOMSDocumentDefinition();
			interfaces.NodeUsageContainer onc = def.getNodeUsageContainer();
			interfaces.RecordIdentifier ri = def.getRecordIdentifier();
			interfaces.RecordParser rp = def.getRecordParser();

			NodeUsage defaultRecord = def.getRecordWithNoID();
			String floatingRec = def.getFloatingRecord();
			NodeUsage floatUsage = null;
			HashMap allKids = def.getAllRecords();
			DelimiterHolder delimiterHolder = DelimiterHolder
					.createDelimiterHolderDirect(CoreConstants.DELIMS,
							CoreConstants.TO_RELEASE, -1,
							63, false, formatInfo);

			if (allKids != null && floatingRec != null)
			{
				floatUsage = (NodeUsage) allKids.get(floatingRec);
			}

			Converter.cvtToString(info.getFFDataSink(), info.getEncoding(), vin, onc,
					ri, rp, delimiterHolder, true, true, defaultRecord, true,
					floatUsage, info.getTotalar(), "STX" );
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			cur.destroy();
		}
	}

	/**
	 * 
	 * Starts a new TRADACOMS transmission by adding the STX segment.
	 * 
	 * @throws ServiceException
	 * 
	 * @param pipeline
	 *          {@link IData} object containing service input/output.
	 * @pipevar outputFileName {@link String} name of the file to which to write
	 *          the resulting TRADACOMS document, inclusive of path. Optional
	 * @pipevar encoding {@link String} the encoding to use when writing the
	 *          result. Optional.
	 * @pipevar includeRSGRSG {@link String} "false" to omit the RSGRSG
	 *          reconciliation message. Optional
	 * @pipevar formatInfo {@link IData} field separator and terminator characters
	 * @pipevar STX {@link IData} STX segment.
	 * @pipevar TradacomsTransmission {@link ComposeInfo} the ComposeInfo
	 *          representation of the TRADACOMS transmission.
	 */
	public static final void startTradacomsTransmission(IData pipeline)
			throws ServiceException
	{
		IDataCursor cur = pipeline.getCursor();
		try
		{
			IData stxSegment = IDataUtil.getIData(cur, "STX");
			String filename = IDataUtil.getString(cur, "outputFileName");
			String encoding = IDataUtil.getString(cur, "encoding");
			IData formatInfo = IDataUtil.getIData(cur, "formatInfo");
			String tmp = IDataUtil.getString(cur, "includeRSGRSG");
			boolean addRSGRSG = true;
			// Only "false", in any letter case, turns RSGRSG off. A missing or other value keeps
			// it on.
			if ("false".equalsIgnoreCase(tmp))
			{
				addRSGRSG = false;
			}

			// A missing or blank encoding falls back to the templateMgr default.
			if (encoding == null || encoding.trim().length() == 0)
			{
				encoding = templateMgr.getEncoding();
			}

			ComposeInfo	info;
			
			// Without a file name the transmission is buffered in memory. Otherwise it is written
			// to that file.
			if (filename == null)
			{
				info = new DefaultComposeInfo(encoding);
			}
			else
			{
				info = new FileComposeInfo( encoding, filename );
			}
			
			if (addRSGRSG)
			{
				// The control number and qualifier are taken from the STX segment now, because the
				// RSGRSG message is written only when the transmission ends.
				TransmissionInfo docInfo = TransmissionUtils.extractTransmissionStartInfo( stxSegment );
				info.addRSGRSG( docInfo.getControlNumber(), docInfo.getReceiverQualifier() );
			}
		
			IData vin = IDataFactory.create(new Object[][]
			{
					{ "STX", stxSegment } });
		
			DocumentDefinition def = NSUtil.getTRADACOMSDocumentDefinition();
			interfaces.NodeUsageContainer onc = def.getNodeUsageContainer();
			interfaces.RecordIdentifier ri = def.getRecordIdentifier();
			interfaces.RecordParser rp = def.getRecordParser();

			NodeUsage defaultRecord = def.getRecordWithNoID();
			String floatingRec = def.getFloatingRecord();
			NodeUsage floatUsage = null;
			HashMap allKids = def.getAllRecords();
			DelimiterHolder delimiterHolder = DelimiterHolder
					.createDelimiterHolderDirect(CoreConstants.DELIMS,
							CoreConstants.TO_RELEASE, -1,
							63, false, formatInfo);

			if (allKids != null && floatingRec != null)
			{
				floatUsage = (NodeUsage) allKids.get(floatingRec);
			}

			// Writing STX also creates the sink that writeRSGRSG later depends on.
			Converter.cvtToString(info.getFFDataSink(), info.getEncoding(), vin, onc,
					ri, rp, delimiterHolder, true, true, defaultRecord, true,
					floatUsage, info.getTotalar(), null );

			// Later services must receive this same object to append to this transmission and keep
			// its counts.
			IDataUtil.put( cur, "TradacomsTransmission", info );
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			cur.destroy();
		}
	}
}
