/*
 * Converts between Tradacoms EDI data and IData documents, based on a flat file schema that
 * validateDocumentDefinition must accept first. convertToString serializes the pipeline's Values
 * document into a string or an output file and can report a segment count. convertToValues parses
 * tradacomsData into TradacomsValues, with parse options gathered from pipeline fields and an
 * optional flags document. When iteration is on, it keeps the Parser in the pipeline under
 * ffIterator between calls. Both methods use CoreConstants.DELIMS with '?' as the release
 * character, default to templateMgr's configured encoding, and wrap failures in ServiceException.
 */
package wm.b2b.edi;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.edi.base.standard.tradacoms.CoreConstants;
import com.wm.edi.base.standard.tradacoms.LogTradacoms;
import com.wm.edi.base.standard.tradacoms.TradacomsTotalar;
import com.wm.ff.parse.Converter;
import com.wm.ff.parse.DefaultRecordIdentifier;
import com.wm.ff.parse.DelimiterHolder;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.EDIRecordParser;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.Parser;
import com.wm.ff.parse.Util;
import com.wm.ff.parse.interfaces;
import com.wm.ff.parse.io.FFDataSink;
import com.wm.ff.parse.io.FFFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import pub.resources.FFBundle;

/**
 * Tradacoms Parser
 */
public class tradacomsImpl {

  /**
   * Reads Values, TradacomsFFSchema and optional formatting inputs from the pipeline, and writes
   * string (only when no output file is given) and, on request, segmentCount. The cursor is
   * destroyed in all cases.
   */
  public static final void convertToString (IData pipeline)
		throws ServiceException {
		IDataCursor cur = pipeline.getCursor();
		IData vin = (IData) IDataUtil.get(cur, "Values");
		String ffsName = (String) IDataUtil.get(cur, "TradacomsFFSchema");
		String encoding = (String) IDataUtil.get(cur, "encoding");
		// Only a missing encoding falls back to the package-wide setting; an empty string is
		// passed on unchanged.
		if (encoding == null) encoding = templateMgr.getEncoding();
	    String spacepad = (String) IDataUtil.get(cur, "spacePad");
        String startAt = (String) IDataUtil.get(cur, "startAt");
        IData formatInfo = (IData) IDataUtil.get(cur, "FormatInfo");
		String tmp = (String) IDataUtil.get(cur, "countSegments");
		boolean countSegments;
		// Only a case-insensitive "true" enables counting; anything else, including absence,
		// disables it.
		if ("true".equalsIgnoreCase(tmp))
		countSegments = true;
		else 
		countSegments = false;
		
		boolean removeEmptyField = true;
        tmp = (String) IDataUtil.get(cur, "noEmptyTrailingFields");
        // Trailing empty fields are removed unless the caller passes "false".
        if ("false".equalsIgnoreCase(tmp)) {
            removeEmptyField = false;
        }		
		// The schema is checked before any output stream is opened, so a bad name never creates or
		// truncates the output file.
		if (ffsName == null || ffsName.trim().length() == 0)
			throw new ServiceException("Flat file schema name is not specified");
		DocumentDefinition dd =
			NodeUtil.getDocument(ffsName);
		if (dd == null)
			throw new ServiceException(
				"No flat file schema defined for the name specified");
		
		validateDocumentDefinition(dd);
		interfaces.NodeUsageContainer onc = dd.getNodeUsageContainer();
		interfaces.RecordIdentifier ri = dd.getRecordIdentifier();
		interfaces.RecordParser rp = dd.getRecordParser();
		
		// The floating record is looked up by name in the schema's record map; if either is null,
		// no floating usage is passed to the converter.
		NodeUsage defaultRecord = dd.getRecordWithNoID();
		HashMap allKids = dd.getAllRecords();
		String floatingRec = dd.getFloatingRecord();
		NodeUsage floatUsage = null;
		if (allKids != null && floatingRec != null) {
			floatUsage = (NodeUsage) allKids.get(floatingRec);
		}
		// Padding code 30 is the default; spacePad "left" selects 10 and "right" selects 20, and
		// any other value keeps 30.
		int pad = 30;
		if ("left".equals(spacepad))
			pad = 10;
		else if ("right".equals(spacepad)) pad = 20;
		String fileName = (String) IDataUtil.get(cur, "outputFileName");
		ByteArrayOutputStream bout =
			new ByteArrayOutputStream();
		
		OutputStream out = bout;
		
		try {
			if (fileName != null) {
				out =
					new BufferedOutputStream(
						new FileOutputStream(fileName));
				// Clearing bout marks file mode, so the string result is skipped further down.
				bout = null;
			}
			FFDataSink sink = FFFactory.createFFDataSink(out, encoding, pad, ' ');
			// Delimiters come from the Tradacoms constants with '?' as release character, and
			// formatInfo is passed along when the caller supplied it.
			DelimiterHolder delimiterHolder = DelimiterHolder.createDelimiterHolderDirect(CoreConstants.DELIMS, CoreConstants.TO_RELEASE, -1, '?', false, formatInfo);
            TradacomsTotalar totalar = new TradacomsTotalar();			
			// removeEmptyField is passed for two separate converter flags, so
			// noEmptyTrailingFields controls both; the totalar collects the segment count read
			// later.
			Converter.cvtToString(
				sink,
				encoding,
				vin,
				onc,
				ri,
				rp,
				delimiterHolder,
				removeEmptyField,
				removeEmptyField,
				defaultRecord,
				true,
				floatUsage,
				totalar,
				startAt);

			// The stream is closed before bout is read so that any buffered bytes reach the byte
			// array first.
			out.close();
			if (bout != null) {
				String result = FFFactory.decode(bout.toByteArray(), encoding);
				IDataUtil.put(cur, "string", result);

			}
			// The count comes from the totalar filled during cvtToString and is returned as a
			// string.
			if (countSegments) {
		    	// Get segment count
       	    	IDataUtil.put(cur, "segmentCount", String.valueOf(totalar.getSegmentCount())); 
			}
		} 
		catch (Exception e) {
			// Each failure, including a missing file path, is logged through LogTradacoms before
			// being wrapped.
			LogTradacoms.logError(e);
            throw new ServiceException(e);
		}
		finally {
			// A second close is harmless, and any IOException it raises is ignored so it cannot
			// hide the original exception.
			try { out.close(); } catch (IOException e) { }
			cur.destroy();
		}
	}
    /**
     *  This conversion method implements the main tradacoms decode functionality
     *  @param pipeline IData pipeline
     */
	public static final void convertToValues (IData pipeline) throws ServiceException {
		
		// create a IDataCursor from pipeline
		IDataCursor cur = pipeline.getCursor();
		// This default only shows up in the unsupported-encoding message if a failure happens
		// before the pipeline encoding is read.
		String encoding = "UTF-8";
		try {
			InputStream inStream = null;

			boolean useIterator = false;
			boolean createIfNull = false;
			boolean skipWhiteSpace = true;
			boolean keepResults = true;
			boolean validate = false;
			boolean errorsInValues = false;
			boolean errorsInArray = false;
			boolean addRecordCount = false;
			boolean detailedErrors = false;
			boolean reportUnexpectedSegments = true; // EDI-specific
			boolean skipToFirstRecord = true; // EDI-specific
			DocumentDefinition docDef = null;
			int maxErrors = -1;

			// get the raw data from the pipeline
			Object edidata = null;
			Parser parseStatus = null;
			if (cur.first("tradacomsData")) {
				edidata = cur.getValue();
			}
			// A missing or null tradacomsData stops the parse before any other input is read.
			if (edidata == null)
				throw new ServiceException(FFBundle.class, "9", "", "");

			// now get the data encoding
			if (cur.first("encoding")) {
				encoding = (String) cur.getValue();
			} else {
				encoding = templateMgr.getEncoding();
			}

			// InputStream, byte[] and String inputs are accepted; a String is encoded to bytes
			// using the chosen encoding, and any other type is rejected with its class name.
			if (edidata instanceof InputStream) {
				inStream = (InputStream) edidata;
			} else if (edidata instanceof byte[]) {
				inStream =
					new ByteArrayInputStream((byte[]) edidata);
			} else if (edidata instanceof String) {
				inStream =
					FFFactory.getInputStream((String) edidata, encoding);
			} else
				throw new ServiceException(FFBundle.class, "10", "", edidata.getClass().getName());

			// A maxErrors value that does not parse is reported as an error rather than ignored;
			// if it is absent, -1 is kept.
			if (cur.first("maxErrors")) {
				String tmp = (String) cur.getValue();
				try {
					maxErrors = Integer.parseInt(tmp);
				} catch (NumberFormatException e) {
					throw new ServiceException(FFBundle.class, "19", "", tmp);
				}
			}

			// Now, get the name of the flat file schema
			String schemaName = null;
			if (cur.first("TradacomsFFSchema")) {
				schemaName = (String) cur.getValue();
				docDef = NodeUtil.getDocument(schemaName);
			}
			// This covers both a missing schema name and a name that resolves to no document.
			if (docDef == null)
				throw new ServiceException(FFBundle.class, "11", "", schemaName);
			validateDocumentDefinition(docDef);
			// check for and extract flags
			if (cur.first("iterate")) {
				String tmp = (String) cur.getValue();
				if ("true".equalsIgnoreCase(tmp))
					useIterator = true;
			}
			if (cur.first("createIfNull")) {
				String tmp = (String) cur.getValue();
				if ("true".equalsIgnoreCase(tmp))
					createIfNull = true;
			}
			if (cur.first("skipWhiteSpace")) {
				String tmp = (String) cur.getValue();
				if ("false".equalsIgnoreCase(tmp))
					skipWhiteSpace = false;
			}
			if (cur.first("keepResults")) {
				String tmp = (String) cur.getValue();
				if ("false".equalsIgnoreCase(tmp))
					keepResults = false;
			}
			// validate=true also turns on errorsInValues; because returnErrors is read afterwards,
			// it can override that, e.g. validate=true with returnErrors=asArray gives
			// errorsInValues=false and errorsInArray=true.
			if (cur.first("validate")) {
				String tmp = (String) cur.getValue();
				if ("true".equalsIgnoreCase(tmp)) {
					validate = true;
					errorsInValues = true;
				}
			}
			if (cur.first("returnErrors")) {
				String tmp = (String) cur.getValue();
				if ("asArray".equalsIgnoreCase(tmp)) {
					errorsInValues = false;
					errorsInArray = true;
				} else if ("inResults".equalsIgnoreCase(tmp)) {
					errorsInValues = true;
					errorsInArray = false;
				} else if ("both".equalsIgnoreCase(tmp)) {
					errorsInValues = true;
					errorsInArray = true;
				}
			}

			if (cur.first("addRecordCount")) {
				String tmp = (String) cur.getValue();
				if ("true".equalsIgnoreCase(tmp))
					addRecordCount = true;
			}
			if (cur.first("detailedErrors")) {
				String tmp = (String) cur.getValue();
				if ("true".equalsIgnoreCase(tmp))
					detailedErrors = true;
			}
			// EDI-specific
			if (cur.first("reportUnexpectedSegments")) {
				String tmp = (String) cur.getValue();
				if ("false".equalsIgnoreCase(tmp))
					reportUnexpectedSegments = false;
			}

			// additional flags can be provided in a 'flags' document
			if (cur.first("flags")) {
				// Values in flags can only turn addRecordCount and detailedErrors on and the two
				// EDI options off; they never undo a top-level setting.
				IData flags = (IData) cur.getValue();
				IDataCursor fCur = flags.getCursor();
				if (fCur.first("addRecordCount")) {
					String tmp = (String) fCur.getValue();
					if ("true".equalsIgnoreCase(tmp))
						addRecordCount = true;
				}
				if (fCur.first("detailedErrors")) {
					String tmp = (String) fCur.getValue();
					if ("true".equalsIgnoreCase(tmp))
						detailedErrors = true;
				}
				// EDI-specific
				if (fCur.first("reportUnexpectedSegments")) {
					String tmp = (String) fCur.getValue();
					if ("false".equalsIgnoreCase(tmp))
						reportUnexpectedSegments = false;
				}
				// EDI-specific
				if (fCur.first("skipToFirstRecord")) {
					String tmp = (String) fCur.getValue();
					if ("false".equalsIgnoreCase(tmp))
						skipToFirstRecord = false;
				}
				fCur.destroy();
			}
			// don't do any work unless we can generate usable output
			if (!validate && !keepResults)
				throw new ServiceException(FFBundle.class, "12", "", "");

			// When iterating, a Parser left from an earlier call is reused, so it carries on from
			// its saved position; only when none exists is a new one built over this call's
			// stream.
			if (useIterator && cur.first("ffIterator"))
				parseStatus = (Parser) cur.getValue();
			if (parseStatus == null) {
				parseStatus = new Parser(inStream, encoding, docDef);
			}
			// Now pass whatever parsing preferences we've acquired
			parseStatus.setDelimiters(CoreConstants.DELIMS);
            // These Tradacoms settings are applied even to a reused iterator, so every call parses
            // with the same delimiter and release rules.
            parseStatus.setReleaseChar('?');
			parseStatus.setIsTradacoms(true);
			parseStatus.setSkipWhiteSpace(skipWhiteSpace);
			parseStatus.setIterate(useIterator);
			// The nullable flag is the inverse of createIfNull.
			parseStatus.setIsNullable(!createIfNull);
			parseStatus.setKeepResults(keepResults);
			parseStatus.setValidation(validate);
			parseStatus.setErrorsInStruct(errorsInValues);
			parseStatus.setErrorsInArray(errorsInArray);
			parseStatus.setErrorMax(maxErrors);
			parseStatus.setAddRecordCount(addRecordCount);
			parseStatus.setDetailSyntaxErrors(detailedErrors);
			parseStatus.setReportUnexpectedSegments(reportUnexpectedSegments);
			// With skipToFirstRecord=false, errors are reported from the very start of the data.
			parseStatus.setReportErrorsAtStart(!skipToFirstRecord);
			parseStatus.setEncoding(encoding);

			// The return value is not used.
			parseStatus.getDelimiters();

			// In iterate mode, each call returns only the next portion of the document.
			IData results = parseStatus.parseDocument();
			// cursor must be positioned on the newly created 'results' object
			if (cur.first("TradacomsValues")) {
				cur.setValue(results);
			} else {
				cur.last();
				cur.insertAfter("TradacomsValues", results);
			}

			// While data remains, the parser is written back under ffIterator for the next call;
			// once it is done, the entry is removed so a later call starts fresh.
			if (useIterator) {
				if (!parseStatus.isDone()) {
					if (cur.first("ffIterator")) { // reuse existing iterator obj
						cur.setValue(parseStatus);
					} else {
						cur.last();
						cur.insertAfter("ffIterator", parseStatus);
					}
				} else { // we're done parsing, clean up the Iterator node
					if (cur.first("ffIterator")) {
						cur.delete();
					}
				}
			}
			// Now handle errors (if any)
			IData[] errors = parseStatus.getErrorsAsIData();
			// If the parser reports no errors, an existing errors field is left as it was.
			if (errors != null) {
				if (cur.first("errors")) {
					cur.setValue(errors);
				} else {
					cur.last();
					cur.insertAfter("errors", errors);
				}
			}
			// finally, if validate=true, add check, set isValid...
			if (validate) {
				// isValid is written only when validate=true, as the string "true" or "false".
				if (parseStatus.hasErrors()) {
					Util.setValue(cur,"isValid","false");
		 		} else {
					Util.setValue(cur,"isValid","true");
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// The message reports the encoding variable, which by now holds the value taken from
			// the pipeline or from templateMgr.
			throw new ServiceException(FFBundle.class, "13", "", encoding);
		} catch (IOException io) {
			// The stack trace is printed to standard output before the IOException is wrapped.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			io.printStackTrace(pw);
			System.out.println(sw.toString());
			throw new ServiceException(io);
		} catch (Exception e) {
			LogTradacoms.logError(e);
            throw new ServiceException(e);
		} finally {
			cur.destroy();
		}
	} // end ConvertToValues
    
    /**
     * A schema is accepted only if it uses an EDIRecordParser and a DefaultRecordIdentifier that
     * reads the record ID from position 0; otherwise a message naming the schema is thrown.
     */
    private static void validateDocumentDefinition(final DocumentDefinition def)
    throws ServiceException
    {
      interfaces.RecordParser rp = def.getRecordParser();
      if (!(rp instanceof EDIRecordParser))
        throw new ServiceException(templateMgr.getLogMsg("EDICOR.000011.000001", def.getNSName().toString()));

      interfaces.RecordIdentifier ri = def.getRecordIdentifier();
      if (!(ri instanceof DefaultRecordIdentifier))
        throw new ServiceException(templateMgr.getLogMsg("EDICOR.000011.000002", def.getNSName().toString()));

      // The cast is safe because the instanceof check above has already passed.
      int field = ((DefaultRecordIdentifier)ri).getPosition();
      if (field != 0)
        throw new ServiceException(templateMgr.getLogMsg("EDICOR.000011.000003", def.getNSName().toString()));
    }
}
