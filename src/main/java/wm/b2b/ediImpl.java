/*
 * Provides flat-file utility services that read and write IData pipelines. convertToValues hands
 * parsing to another service and reshapes its outputs. createW3CXMLSchema and SEFParse turn a SEF
 * description into an XML schema or a flat file schema. createIDOCtemplate builds and registers a
 * flat file schema from the IDOC syntax table that an SAP call returns: it runs createDocDef, then
 * defineSegment for the base data record and for each segment, while getSegName normalises names
 * and one shared BuildUtil collects node definitions until saveTarget. convertToString writes an
 * IData document out as flat-file text, resolving five delimiters through getDefaultDelims and
 * getDelimInt so that pipeline values override schema values and defaults.
 */
package wm.b2b;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.BuildRec;
import com.wm.ff.parse.BuildUtil;
import com.wm.ff.parse.Config;
import com.wm.ff.parse.DelimiterExtractor;
import com.wm.ff.parse.DelimiterExtractorContainer;
import com.wm.ff.parse.DelimiterParser;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.EDIExtractor;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeExtractorImpl;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.OrderedNodeContainer;
import com.wm.ff.parse.PositionalRecordIdentifier;
import com.wm.ff.parse.Util;
import com.wm.ff.parse.interfaces;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Table;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import wm.b2b.edi.EDIConverter;
import wm.b2b.edi.EDIschema;
import wm.b2b.edi.templateMgr;

/**
 * Implementation of the EDI, SEF and IDOC flat file utility services.
 */
public final class ediImpl
{
	/**
	 * Flat Files utility service - convertToValues
	 */
	public static final void convertToValues(IData pipeline) 
		throws ServiceException
	{
		// The cursor works on the caller's pipeline after the delegated call and reads whatever
		// keys that call leaves there.
		IDataCursor cur = pipeline.getCursor();
		try
		{
			// Parsing itself is delegated; this method only renames or drops keys in the result.
			Service.doInvoke("wm.b2b.edi.util", "convertToValues", pipeline);
			// When errorArray is present, any earlier errors value is removed and errorArray is
			// renamed to errors; the second first() call puts the cursor back on errorArray after
			// remove has moved it, so setKey renames the right entry.
			if(cur.first("errorArray"))
			{
				IDataUtil.remove(cur, "errors");
				cur.first("errorArray");
				cur.setKey("errors");
			}
			// When no ffIterator is returned, the ediObject entry is deleted; when an iterator is
			// present, ediObject is left in the pipeline.
			if(!cur.first("ffIterator"))
			{
			  if(cur.first("ediObject"))
				cur.delete();
			}
			else
				cur.destroy();
		}
		catch(ServiceException e)
		{
			// ServiceExceptions pass through unchanged; any other exception is printed and
			// wrapped.
			throw e;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ServiceException(e);
		}
		finally
		{
			cur.destroy();
		}
	}

    
     /////////////////////////////////////////////////////////////////////////////
     //  SEF utilities
     ////////////////////////////////////////////////////////////////////////////
	 /**
	  * Flat Files utility service - createW3CXMLSchema
	  */
    public final static void createW3CXMLSchema(IData pipeline) 
    {
        // A missing or blank SEFfileName ends the service with an error merged into the pipeline
        // rather than thrown.
        String sefFileName = ValuesEmulator.getString(pipeline,"SEFfileName");
        if (sefFileName == null || sefFileName.trim().length() == 0) {
            IDataUtil.merge(Service.throwError(templateMgr.getLogMsg(
					"EDICOR.000010.000802",(String[])null)),pipeline);
            return;
        }
        // transactionSet names the document inside the SEF file to convert; a blank value gives
        // the same merged-error return.
        String docName = ValuesEmulator.getString(pipeline,"transactionSet");
        if (docName == null || docName.trim().length() == 0) {
            IDataUtil.merge(Service.throwError(templateMgr.getLogMsg(
					"EDICOR.000010.000804",(String[])null)),pipeline);
            return;
        }
        // schemaFileName is optional; when it is blank, the schema text is only returned in the
        // pipeline as XMLschema.
        String sfn = ValuesEmulator.getString(pipeline,"schemaFileName");
        boolean withEn = false;
		// Only the exact lowercase string "true" enables the envelope; "TRUE" leaves it off.
		String en = ValuesEmulator.getString(pipeline,"includeEnvelope");
		if(en != null && en.equals("true"))
			withEn = true;
		// Holds the exception text when reading or writing fails.
		String[] errors = new String[1];  
		EDIschema schema = null; 
        try {
            FileInputStream  is = new FileInputStream(sefFileName);
           
            schema = new EDIschema(is);
			String os = schema.create(docName, withEn);
            if (os != null && sfn != null && sfn.trim().length() > 0) {
              // getBytes() uses the platform default charset, and the bytes are written one at a
              // time.
              byte[] by = os.getBytes();
              FileOutputStream fo = new FileOutputStream(sfn); 
              for (int i=0; i<by.length; i++) {
                  fo.write(by[i]);
              }
              fo.close();
            }
            // XMLschema is set even when create returns null.
            ValuesEmulator.put(pipeline,"XMLschema",os);           
        } 
        catch(FileNotFoundException fne) {
            IDataUtil.merge(Service.throwError(fne.toString()),pipeline);
            errors[0] = fne.toString();
        }
        catch(IOException ioe) {
            IDataUtil.merge(Service.throwError(ioe.toString()),pipeline);
            errors[0] = ioe.toString();
        }
		// Once the EDIschema exists, its error list replaces the local array, so the exception
		// text in errors[0] is reported only when the constructor was never reached.
		if(schema != null)
			errors = schema.getErrors();
		if(errors != null)
			ValuesEmulator.put(pipeline,"errors",errors);
		return;
    }
    

    
    /**
     * Flat Files utility service - SEFParse
     * This service processes a SEF file and converts the data to a flat file schema.
     * @param pipeline IData containing SEFfileName e.g. c:\sef\X12.sef
     *                 pipeline will also contain other input variables needed by 
     *                 the services.
     */
    public final static void SEFParse(IData pipeline) throws ServiceException
    {
        try {
            IData ida = null;
            IData body = null;
            InputStream is = null;
            boolean isBig = false;
            // isBigDocTemplate is compared case-insensitively with "true".
            String fileName = (String)ValuesEmulator.get(pipeline,"SEFfileName");
            String tmpS = (String)ValuesEmulator.get(pipeline,"isBigDocTemplate");
            
            if ("true".equalsIgnoreCase(tmpS)) 
                isBig = true;
            // With a file name, pub.file:getFile loads it as a stream, and the temporary loadAs
            // and filename keys are removed afterwards so they don't stay in the pipeline; without
            // one, pub.client:http is invoked with the pipeline as is, so its inputs come from the
            // caller.
            if ((fileName !=null)&&(fileName.trim().length()!=0)) {
                ValuesEmulator.put(pipeline,"loadAs","stream");
                ValuesEmulator.put(pipeline,"filename",fileName);
                ida = Service.doInvoke("pub.file", "getFile", pipeline);
                ValuesEmulator.remove(pipeline,"loadAs");
                ValuesEmulator.remove(pipeline,"filename");
            }  else {
                ida = Service.doInvoke("pub.client", "http", pipeline);
            }
            // Both services return the content under body; a stream is preferred, and a byte array
            // is wrapped when no stream is given.
            body = (IData) ValuesEmulator.get(ida,"body");
            ValuesEmulator.remove(ida,"body");
            is = (InputStream) ValuesEmulator.get(body,"stream");
            if (is == null) {
                byte[] byteArray = (byte[]) ValuesEmulator.get(body,"bytes");
                is = new ByteArrayInputStream(byteArray);
            }
            String targetSchema = (String)ValuesEmulator.get(pipeline,"targetSchema");
            String targetDict = (String)ValuesEmulator.get(pipeline,"targetDictionary");
            String sourceDicts[] = (String[])ValuesEmulator.get(pipeline,"sourceDictionaries");
            String targetPackage = (String)ValuesEmulator.get(pipeline,"targetPackage");
            String version = (String)ValuesEmulator.get(pipeline,"version");
            // overwriteDictionary is true only for a case-insensitive "true".
            boolean overwrite = "true".equalsIgnoreCase(ValuesEmulator.getString(pipeline,"overwriteDictionary"));
            // EDIDocName may be a single name or a list of names
            Object docNameObj = ValuesEmulator.get(pipeline, "EDIDocName");
            // A single String becomes a one-element array; only docName[0] is passed on to
            // BuildRec, so any further names have no effect.
            String[] docName = null;
            if (docNameObj != null)
            {
                if (docNameObj instanceof String)
                {
                    docName = new String[1];
                    docName[0] = (String)docNameObj;
                }
                else
                    docName = (String[])docNameObj;
            }

            // An absent or empty name list is reported by throwing, unlike the merged errors of
            // the other services.
            if (docName == null || docName.length == 0)
            throw new ServiceException("Please specify document name");

            boolean withEn = false;
            String en = ValuesEmulator.getString(pipeline, "includeEnvelope");
            // Unlike overwriteDictionary, includeEnvelope must be exactly "true".
            if (en != null && en.equals("true"))
                    withEn = true;
            // The reader decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // BuildRec reads the SEF content for the first document name, and save writes the
            // result into targetPackage.
            BuildRec  rec = new BuildRec(reader, docName[0], withEn, isBig, targetDict, sourceDicts, overwrite, targetSchema, version);
            rec.save(targetPackage);
        } catch(Throwable e) {
            // Every failure, including Errors, ends as a ServiceException; existing
            // ServiceExceptions are rethrown as they are.
            if(e instanceof ServiceException)
                throw (ServiceException)e;
            else throw new ServiceException(e);
        }
		return;
    }
    
     /////////////////////////////////////////////////////////////////////////////
     //  IDOC utilities
     ////////////////////////////////////////////////////////////////////////////


	/**
	 * Flat Files utility service - createIDOCtemplate
	 */
	public final static void createIDOCtemplate(IData pipeline) throws ServiceException {
		// in keeps the original pipeline reference, because pipeline itself is reassigned to the
		// SAP call's output below.
		IData in = pipeline;
		String svrName = ValuesEmulator.getString(pipeline,"serverName");
		String pkgName = ValuesEmulator.getString(pipeline, "packageName");
		String targetFolder = ValuesEmulator.getString(pipeline, "targetFolder");
		String IDOCname = ValuesEmulator.getString(pipeline, "IDOCname");
		String CIMtype = (String) ValuesEmulator.get(pipeline,"CIMtype");
		String table = (String) ValuesEmulator.get(pipeline,"table");
		String tgtDict = (String) ValuesEmulator.get(pipeline,"targetDictionary");
		String srcDicts[] = (String[])ValuesEmulator.get(pipeline,"sourceDictionaries");
		String tOver = (String)ValuesEmulator.get(pipeline,"overwrite");
		boolean overwrite = false;
		if("true".equalsIgnoreCase(tOver))
			overwrite = true;
		// One BuildUtil is shared by every defineSegment call: getFromSource is consulted first,
		// new definitions go in through addToTarget, and saveTarget persists them all at the end.
		BuildUtil buildUtil = new BuildUtil(tgtDict,srcDicts,overwrite);
		// table defaults to "2"; getSegName rewrites names only when table starts with '2'.
		if(table == null || table.trim().length() == 0)
			table = "2";
		String version = ValuesEmulator.getString(pipeline, "IDOCversion");
		// A null version, or one whose first character is neither '1' nor '2', becomes "3"; later
		// checks test only this first character.
		if(version == null || version.charAt(0) != '1' && version.charAt(0) != '2')
			version = "3";
		// serverName and IDOCname are required; if either is blank, the service returns with a
		// merged error.
		if (svrName == null || svrName.trim().length() == 0 ||
			   		IDOCname == null || IDOCname.trim().length() == 0) {
			IDataUtil.merge(Service.throwError(templateMgr.getLogMsg(
					"EDICOR.000010.000810",
					(String[])null)),pipeline);
			return;
		}

		// container is the root node container of the new schema; docDef receives it only after
		// every segment has been added.
		OrderedNodeContainer container = new OrderedNodeContainer();
		DocumentDefinition docDef = createDocDef(targetFolder,IDOCname,container,pkgName);
			
		// These keys are the inputs of the EDI_IDOC_SYNTAX_GET function call made through
		// pub.sap.client:invoke.
		ValuesEmulator.put(pipeline,"PI_IDOCTYP",IDOCname);
		ValuesEmulator.put(pipeline,"PI_CIMTYP",CIMtype);
		ValuesEmulator.put(pipeline,"$rfcname","EDI_IDOC_SYNTAX_GET");
		try {
			pipeline = Service.doInvoke("pub.sap.client", "invoke", pipeline);
			// PT_SYNTAX_TABLE supplies one row per segment and is removed from the pipeline once
			// read.
			Table tbl = (Table) ValuesEmulator.get(pipeline,"PT_SYNTAX_TABLE");
			if(tbl == null) {
				IDataUtil.merge(Service.throwError(templateMgr.getLogMsg(
					    "EDICOR.000010.000812",
					    IDOCname)),pipeline);
					return;
			}
			ValuesEmulator.remove(pipeline,"PT_SYNTAX_TABLE");
			Values[] vb = tbl.getValues();
			// The base data record is EDI_DD40 for version 3 and EDI_DD otherwise; its field
			// usages, except the last, are copied to the start of every segment built below.
			String edidd = "EDI_DD40";
			if (version.charAt(0) != '3') 
				edidd = "EDI_DD";
			// Table "1" is passed so that getSegName leaves the EDI_DD name unchanged.
			NodeUsage[] nua = defineSegment(edidd,
							  svrName, null,"1",buildUtil); 
			
			// A synthetic control-record row goes first, so va has one more row than the syntax
			// table: it is mandatory, has no parent and no OCCMIN/OCCMAX, and so gets min and max
			// 1 under the root.
			Values [] va = new Values[vb.length+1];
			va[0] = new Values();
			va[0].put("HLEVEL","1");
			va[0].put("MUSTFL","X");
			// Its segment type is EDI_DC for versions 1 and 2 and EDI_DC40 for version 3.
			if (version.charAt(0) != '3')
				va[0].put("SEGTYP","EDI_DC");
			else
				va[0].put("SEGTYP","EDI_DC40");
			for (int i=1; i < vb.length+1; i++) {
				va[i] = vb[i-1];
			}

			// loop maps each name that can act as a parent (the IDOC name and every segment
			// flagged by PARFLG) to its node container.
			IData loop = IDataFactory.create();
			ValuesEmulator.put(loop,IDOCname,container);
			int min = 0, max = 0;
			NodeUsage segUsage = null;
			OrderedNodeContainer segContainer = null;
			boolean required = false;
			boolean isParent = false;
			// segStack is the chain from the root to the current parent; it starts with the IDOC
			// name, which is never popped.
			Vector segStack = new Vector(10);
			segStack.addElement(IDOCname);
			for (int i=0; i< va.length; i++) {
				String segName = va[i].getString("SEGTYP");
				String segn = getSegName(segName,table);
				String parentSeg = va[i].getString("PARSEG");
				String parentFlg = va[i].getString("PARFLG");
				String mustFill = va[i].getString("MUSTFL");
				// A segment is required only when MUSTFL starts with 'X'.
				required = true;
				if (mustFill == null || (mustFill.trim().length() == 0) ||
				    (mustFill.charAt(0) != 'X'))
					required = false;
				String smin = va[i].getString("OCCMIN");
				String smax = va[i].getString("OCCMAX");
				// OCCMAX has its first five characters dropped before parsing, so "0000000099"
				// gives 99, while OCCMIN is parsed whole; without both values, as for the
				// synthetic row, min and max are 1.
				if (smin != null && smax != null) {
					min = Integer.parseInt(smin);
					max = Integer.parseInt(smax.substring(5));
				} else {
				    min = 1;
				    max = 1;
				}
					
				// Rows with no PARSEG hang directly under the IDOC root; other parent names are
				// normalised the same way as segment names.
				if (parentSeg == null || parentSeg.trim().length() == 0) 
					parentSeg = IDOCname;
				else 
					parentSeg = getSegName(parentSeg,table);
				// Entries are popped until the parent is on top, but the root is kept: with stack
				// [IDOC, E2A, E2B] and parent E2A, E2B is popped; with a parent not on the stack,
				// popping stops at [IDOC].
				while (!parentSeg.equals(segStack.lastElement()))
  					if (segStack.size() > 1) 
						segStack.setSize(segStack.size() -1);
					else
						break;
				// If the parent still isn't on top, the row names a parent that is not open in the
				// current chain, and the service returns with a merged error.
				if (!parentSeg.equals(segStack.lastElement())) {
					IDataUtil.merge(Service.throwError("IDOC structure problem: "
						+ parentSeg + "<>" + segStack.lastElement()), pipeline);
			        	return;
				}
				segContainer = null;
				isParent = false;
				// A PARFLG of 'X' gives the segment its own container, which is registered in loop
				// and pushed so later rows can name it as parent; other segments get a null child
				// container.
				if (parentFlg != null && parentFlg.trim().length() > 0 && 
						parentFlg.charAt(0) == 'X') {
					segContainer = new OrderedNodeContainer();
					ValuesEmulator.put(loop,segn,segContainer);
	  				segStack.addElement(segn);
					isParent = true;
				} 
				// The return value isn't used; defineSegment stores the segment's node definition
				// in buildUtil, which getTarget then resolves.
				defineSegment(segName, svrName, nua, table,buildUtil);
				// Segment usages are type 0 and carry the row's required flag, occurrence limits
				// and parent flag.
				segUsage = new NodeUsage(segn, (short)0, 
				    buildUtil.getTarget(segn,(short)0), required,min,max,isParent); 
				// rnc can't be null here, because parentSeg matched the stack top and every stack
				// entry was also put in loop.
				OrderedNodeContainer rnc = (OrderedNodeContainer)
							ValuesEmulator.get(loop, parentSeg);
				rnc.addNode(segUsage, segContainer);
			}
		} catch(Exception e) {
			if(e instanceof ServiceException)
				throw (ServiceException)e;
			else 
			throw new ServiceException(e);
		}
		// Records are identified by position, and the root container is attached only after the
		// loop has filled it.
		docDef.setRecordIdentifier(new PositionalRecordIdentifier());
		docDef.setNodeUsageContainer(container);
		// Dictionary entries are saved before the schema is registered under its namespace name
		// and package.
		buildUtil.saveTarget();
		NodeUtil.addDocument(docDef.getNSName().toString(),
				docDef.getPackage().getName(),
                                docDef);
	return;
	}

	/**
	 * Example: with table "2", "E1EDK01" becomes "E2EDK01" and "Z1ABC" becomes "Z2ABC"; with any
	 * other table, or names not starting with E1 or Z1, the name comes back unchanged. Under table
	 * 2, a name starting with E or Z needs at least two characters.
	 */
	private static String getSegName(String segName,String table ) {
		if ((table.charAt(0) == '2') && 
					((segName.charAt(0) == 'E') || 
	        			 (segName.charAt(0) == 'Z'))  && 
			 		(segName.charAt(1) == '1')) { 
			return ((segName.charAt(0)+"2")+segName.substring(2));
		}
		return segName;
	}

	//define segments and fields for IDOC
	private static NodeUsage[] defineSegment(String segName, String serverName,
							NodeUsage[] nua, String table, BuildUtil buildUtil)
								throws Exception {
		
		// The normalised name is the dictionary key, while the raw segName is what the structure
		// lookup uses.
		String segn = getSegName(segName,table);
		// When getFromSource already has the segment, its usages are returned and no structure
		// lookup is made.
		NodeDefinition node = buildUtil.getFromSource(segn,(short)0);
		if(node != null )
			return node.getNodeUsages();
		node = new NodeDefinition((short)0);
		IData vin = IDataFactory.create();
		ValuesEmulator.put(vin, "serverName", serverName);
		ValuesEmulator.put(vin, "structName", segName);
		// getStructureDefinition returns the structure's fields, each read here for fieldName and
		// length.
		IData out =	Service.doInvoke("pub.sap.client",
				"getStructureDefinition", vin );
		IData fields[] = (IData[])ValuesEmulator.get(out,"fields");

		int ll = 1;
		int oset = 0;
		boolean header = false;

		NodeUsage nu[] = null;

		// Names starting EDI_D, such as EDI_DD, EDI_DC and their 40 forms, lay out only their own
		// fields from offset 0.
		if (segName.startsWith("EDI_D")) {
			nu = new NodeUsage[fields.length];
		} else {
			// Other segments need the base usages; without them null is returned and nothing is
			// stored.
			if (nua == null)
				return null;
			ll = nua.length;
			// The first ll-1 base usages are copied, and the last is replaced by this segment's
			// fields: 5 base usages and 3 fields give 7 usages, with the new ones at indexes 4 to
			// 6.
			nu = new NodeUsage[ll-1+fields.length];
			System.arraycopy(nua,0,nu,0,ll-1);
			//determine offset from the last of the inherited fields
			NodeExtractorImpl.FixedPosExtractor fpe =  (NodeExtractorImpl.FixedPosExtractor)
			    nua[ll-1].getExtractor();
			// New fields start at the fixed offset where that last base field began.
			oset = fpe.getOffset();
		}
  		int start = 0,len=0;
		NodeDefinition ndd = null;
		// i indexes nu while i-(ll-1) indexes fields, so the two stay aligned whether or not base
		// usages were copied.
		for (int i = ll-1; i < fields.length+ll-1; i++) {
			String fName=(String)ValuesEmulator.get(fields[i-(ll-1)],"fieldName");
			String of =(String)ValuesEmulator.get(fields[i-(ll-1)],"offset");
			// start accumulates the previous lengths: lengths 10, 4 and 8 give starts 0, 10 and
			// 14, each shifted by oset.
			start+=len;
			String slen = 
				(String)ValuesEmulator.get(fields[i-(ll-1)],"length");
			len = Integer.parseInt(slen);
			// Field definitions (type 2) are reused when getFromSource has them; otherwise they
			// are created and added to the target.
			ndd = buildUtil.getFromSource(fName,(short)2);
			if(ndd == null) {
				ndd = new NodeDefinition((short)2);
				buildUtil.addToTarget(fName,ndd);
			}
			// Every field usage is required and occurs exactly once.
			nu[i] = new NodeUsage(fName, (short)2,
		    	buildUtil.getTarget(fName,(short)2),true,1,1,false);
			nu[i].setName(fName);
			nu[i].setExtractor(new NodeExtractorImpl.FixedPosExtractor(oset+start,len));

		}
		node.setNodeUsages(nu);
		// The segment node is stored under its normalised name, which createIDOCtemplate then
		// passes to getTarget.
		buildUtil.addToTarget(segn,node);
		return nu;
	}

/**
 * Creates the schema shell in the current namespace and the named package, with newline-terminated
 * records read by a DelimiterParser and undefined data allowed; the caller adds the record
 * identifier and node container.
 */
private static DocumentDefinition createDocDef(String targetFolder,
				String docName, OrderedNodeContainer container,String pkgName)
	{
		NSName name = NSName.create(targetFolder,docName);
		DocumentDefinition docDef = new DocumentDefinition(Namespace.current(),
				new com.wm.app.b2b.server.Package(pkgName),name);
		docDef.allowUndefinedData(true);
		docDef.setDelimiterExtractorContainer(
				DelimiterExtractorContainer.getFixedRecordDelimiterExtractor('\n'));
		docDef.setRecordParser(new DelimiterParser());
		return docDef;
	}


        /**
         * Converts an IData document to a flat file string.
         */
        public static final void convertToString(IData pipeline)
          throws ServiceException {
            try { 
                // sortInput turns sorting off only for a case-insensitive "false".
                String temp = ValuesEmulator.getString(pipeline,"sortInput");
	        boolean sort = true;
		if("false".equalsIgnoreCase(temp))
			sort = false;
                String ser = ValuesEmulator.getString(pipeline,"signalError");
                String ofn = ValuesEmulator.getString(pipeline,"outputFileName");
                // FormatInfo is passed unchanged to the converter on the schema path.
                IData formatInfo = (IData) ValuesEmulator.get(pipeline,"FormatInfo");
                NSRecord nsr = null;
              
                if(ser == null)
                    ser = "FALSE";
 
                if(ser.toUpperCase().equals("FALSE")){}
       
                // Check for values input
                IData vin = (IData) ValuesEmulator.get(pipeline,"Values"); 
	        // Values holds the document to write; without it the service throws.
	        if(vin == null)
                    throw new ServiceException("Input source (IData object) is null");
                 
                // Flat file schema 
                String ffsName = (String)ValuesEmulator.get(pipeline,"ffSchema");
                // When ffSchema is blank, the templateName of an EDItemplate record is used
                // instead, if one is present.
                if(ffsName == null || ffsName.trim().length() == 0) {
                    IData tmpl = (IData) ValuesEmulator.get(pipeline,"EDItemplate");
                    String tmplName = null;
                    if(tmpl != null)
                        tmplName = (String) ValuesEmulator.get(tmpl,"templateName");
                    if(tmplName!= null && tmplName.trim().length() >0)
                        ffsName = tmplName;
                }
                String nsRecord = (String)ValuesEmulator.get(pipeline,"nsRecord");

                
                int fLen = 0;

                DocumentDefinition dd = null;
                interfaces.NodeUsageContainer onc = null;
                interfaces.RecordIdentifier ri = null;
                boolean delimiterParser = false;
                boolean removeEmptyField = false;
                String nof = (String) ValuesEmulator.get(pipeline,"noEmptyTrailingFields");
                // Trailing empty fields are removed unless noEmptyTrailingFields is given with a
                // value other than exactly "true".
                if (nof == null || nof.equals("true"))
                    removeEmptyField = true;

                // When nsRecord is given, that document record is used and no flat file schema is
                // looked up, so dd, onc and ri stay null on this path.
                if(nsRecord != null) {
                    Namespace ns = Namespace.current();
                    nsr = (NSRecord)ns.getNode(nsRecord);
                    if(nsr == null)
                        throw new ServiceException("User specified ns record doesn't exist");
                }
                // Get flat file schema
                else {
                    if (ffsName == null || ffsName.trim().length() == 0)
                        throw new ServiceException("Flat file schema name is not specified");
                    dd = NodeUtil.getDocument(ffsName);

                    if(dd == null)
                        throw new ServiceException("No flat file schema defined for the name specified");

		    // Only a DelimiterParser schema keeps its record terminator; see the fixed-length
		    // branch below.
		    Object rp = dd.getRecordParser();
	    	    if (rp instanceof DelimiterParser)
                        delimiterParser = true;
                    onc = dd.getNodeUsageContainer();
                    ri = dd.getRecordIdentifier();
                }

		/////////////////////////////////////////////////////////
		// get default delims
		/////////////////////////////////////////////////////////
		int[] defaultDelims = getDefaultDelims(dd,vin);

		/////////////////////////////////////////////////////////
		// get delim extractor container
		// pipeline delimiters take precedence
		/////////////////////////////////////////////////////////
		DelimiterExtractorContainer dec = null;
		// dec stays null on the nsRecord path, so getDelimInt then falls back to the defaults.
		if (dd != null)
			dec = dd.getDelimiterExtractorContainer();

                // Parameter order - segment seperator, field seperator,
                // subfield seperator, release char, quoted release char
                String del[] = new String[5];
                // Each delimiter is resolved from the pipeline value first, then the schema's
                // fixed delimiter, then the default; with no Field_separator and no fixed value in
                // an X12 schema, the field separator becomes '*'.
                del[0] = (String) ValuesEmulator.get(pipeline, "Segment_terminator");
                del[1] = (String) ValuesEmulator.get(pipeline, "Field_separator"); 
                del[2] = (String) ValuesEmulator.get(pipeline, "Subfield_separator");
                del[3] = (String) ValuesEmulator.get(pipeline, "releaseCharacter");
                del[4] = (String) ValuesEmulator.get(pipeline, "quotedReleaseCharacter");

                // delimiter types 1, 2, 3: record, field, subfield
                int cha[] = new int[5];
                // Types 1, 2 and 3 ask the container for the record, field and subfield delimiter;
                // a returned -1 keeps the default.
                if(del[0] == null || del[0].length() == 0 || del[0].charAt(0) == -1)
                	cha[0] = getDelimInt(dec,1,defaultDelims[0]);
		else
                	cha[0] = Util.getChar(del[0]);

                if(del[1] == null || del[1].length() == 0 || del[1].charAt(0) == -1)
                	cha[1] = getDelimInt(dec,2,defaultDelims[1]);
                else
                	cha[1] = Util.getChar(del[1]);
		
                if(del[2] == null || del[2].length() == 0 || del[2].charAt(0) == -1)
                	cha[2] = getDelimInt(dec,3,defaultDelims[2]);
                else
                	cha[2] = Util.getChar(del[2]);

		// The release character has no getDelimInt type: it comes from the release extractor when
		// that is fixed, else from the default, which is -1 for X12.
		if(del[3] == null || del[3].length() == 0 || del[3].charAt(0) == -1) {
			cha[3] = defaultDelims[3];
			DelimiterExtractor delim = null;
			if (dec != null)
				delim = dec.getReleaseExtractor();
			if ((delim != null) &&
			      (delim.isFixed())) {
				int tmp = delim.getFixedValue();
				if (tmp != -1)
					cha[3] = tmp;
			}
		}
                else
                	cha[3] = Util.getChar(del[3]);

		// The quoted release character has no default and stays -1 unless the schema fixes one.
		if(del[4] == null || del[4].length() == 0 || del[4].charAt(0) == -1) {
			cha[4] = -1;
			DelimiterExtractor delim = null;
			if (dec != null)
				delim = dec.getQuotedReleaseExtractor();
			if ((delim != null) &&
			      (delim.isFixed())) {
				int tmp = delim.getFixedValue();
				if (tmp != -1)
					cha[4] = tmp;
			}
		}
                else
                	cha[4] = Util.getChar(del[4]);

                // Check for startAt in the pipeline
                String startAt = (String) ValuesEmulator.get(pipeline, "startAt");
		// spacePad defaults to a single space; otherwise it is trimmed, so "left" and "right"
		// still match when padded with spaces.
		String sPad = (String)ValuesEmulator.get(pipeline, "spacePad");
		if(sPad == null || sPad.trim().length() == 0)
			sPad = " ";
		else
			sPad = sPad.trim();
                Vector vt = new Vector();
                StringBuffer sb = new StringBuffer();
		// The record path needs a plain delimiter string, so each unset -1 becomes 0 and
		// contributes the character with code 0; only the first four delimiters are used there.
		if(nsRecord != null){
			for (int i=0;i<cha.length;i++) {
				if (cha[i] == -1)	
					cha[i] = 0;
			}
			String delimiters = intToString(cha[0])+intToString(cha[1])+
			              intToString(cha[2])+intToString(cha[3]);
                        // Errors from the record conversion are collected in vt.
                        EDIConverter.fltToString(null,vin,nsr,sb,delimiters,new Values(),vt,sPad);
		}
                else{
			// For a schema that doesn't use a DelimiterParser, the record terminator is switched
			// off with -1.
			if (!delimiterParser)
				cha[0] = -1;
			// pad is 30 by default; "left" and "right" map to 20 and 10 when
			// Config.spacePadJustifies() is true, and to 10 and 20 when it is false.
			int pad = 30;
			if (Config.spacePadJustifies()) {	
				if("left".equalsIgnoreCase(sPad))
					pad = 20;	
				else if("right".equalsIgnoreCase(sPad))
					pad = 10;
			} else {
				if("left".equalsIgnoreCase(sPad))
					pad = 10;	
				else if("right".equalsIgnoreCase(sPad))
					pad = 20;
			} 
                        // cvtToString appends to sb and returns the number of records written,
                        // which is reported as segmentCount only when countSegments is "true" in
                        // any letter case.
                        int recWritten = EDIConverter.cvtToString(vin,onc,ri,sb,cha,
			     removeEmptyField,IDataFactory.create(), 
			     templateMgr.getEncoding(), 
			     formatInfo,dd.getRecordWithNoID(), pad, startAt,sort); 
                        String t  = (String)ValuesEmulator.get(pipeline,"countSegments");
                        if ("true".equalsIgnoreCase(t))
                           ValuesEmulator.put(pipeline,"segmentCount", String.valueOf(recWritten));
                }
                String sop = sb.toString();

                ValuesEmulator.put(pipeline,"string",sop);
                
                // errorArray is null rather than an empty array when no errors were collected.
                String sar[] = null;
                if(vt.size() > 0) {
                    sar = new String[vt.size()];
                    vt.copyInto(sar);
                }
                ValuesEmulator.put(pipeline,"errorArray",sar);

                // When outputFileName is set, the text is also written there, encoded with the
                // pipeline's encoding or else templateMgr's default.
                if (ofn != null && ofn.trim().length() > 0) {
                    FileOutputStream fos = new FileOutputStream(ofn);
                    String encoding = (String) ValuesEmulator.get(pipeline,"encoding");
                    if (encoding == null || encoding.trim().length() == 0)
                        encoding = templateMgr.getEncoding();
                    byte[] ba = sop.getBytes(encoding);
                    fos.write(ba);
                    fos.close();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                throw new ServiceException(e);
            }
            return;
        }


	/**
	 * Both arrays are ordered record, field, subfield, release, and -1 means no release character;
	 * callers share these arrays and must not modify them.
	 */
	public static final int[]  X12_DEFAULT_DELIMS = {'\n','*',':',-1};
	public static final int[]  UNEDIFACT_DEFAULT_DELIMS = {'\'','+',':','?'};

	/**
	 * The X12 set is returned unless the schema uses an EDIExtractor and the data has a top-level
	 * UNB entry, which selects the UN/EDIFACT set; with a null schema, as on the nsRecord path,
	 * the X12 set is returned.
	 */
	public static final int[] getDefaultDelims( DocumentDefinition def, IData data)
	{
            	int[] retval = X12_DEFAULT_DELIMS;
		if (def != null) {
			DelimiterExtractorContainer dec = def.getDelimiterExtractorContainer();
			if ((dec != null) &&
			    (dec instanceof EDIExtractor)) {
				IDataCursor cur = data.getCursor();
				if (cur.first("UNB"))
					retval = UNEDIFACT_DEFAULT_DELIMS;
			}
		}
		return retval;
	}
	
	/**
	 * -1 becomes the character '0', and any other value becomes the single character with that
	 * code, so 42 gives "*".
	 */
	public static final String intToString(int i) {
		String retval = "0";
		if (i == -1)
			retval = "0";
		else
			retval = "" + (char)i;
		return retval;
	}
	
	/**
	 * Returns the container's fixed delimiter of the given type, or defaultValue when the
	 * container is null or reports -1.
	 */
	public static final int getDelimInt(DelimiterExtractorContainer dec,
						int type, int defaultValue)
	{
		int retval = defaultValue;
		if (dec != null) {
			int tmp = dec.getFixedDelimiterChar(type);
	        	if (tmp != -1)
				retval = tmp;
		}
		return retval;
	}
}
