/*
 * Handles one MHD message inside a TRADACOMS file for TradacomsFileTemplate. As records arrive, it
 * can validate each one against a flat-file schema named from the standard, version, file name and
 * message type. It also counts the records and copies raw data to an optional writer. It takes the
 * control number from MHD and end info from MTR, and passes the FIL record's second field to the
 * parent as the file's control number. close checks the counted segments against the reported
 * count and the MHD control number, then closes the parser and logs its errors as path: message
 * lines.
 */
package com.wm.edi.standard.tradacoms;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.edi.base.standard.framework.util.NSUtil;
import com.wm.edi.base.standard.tradacoms.LogTradacoms;
import com.wm.edi.base.standard.tradacoms.Resources;
import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.Template;
import com.wm.edi.standard.framework.util.BuildResult;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.ErrorTracker;
import com.wm.ff.parse.ExistanceCheck;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.OrderedNodeContainer;
import com.wm.ff.parse.ParseError;
import com.wm.ff.parse.ParseStatus;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.Parser;
import com.wm.ff.parse.StorageException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class TradacomsMHDTemplate extends BaseTradacomsTemplate {
	
   protected TradacomsFileTemplate _parent;
   protected boolean _isDoubleStop;
   protected String _contentPartName;
   private boolean _parentValidate;
   private MHDTypeVersion _verInfo;
   private MHDCounter _mhdCounter;
   private Writer _contents;
	
   private String _ffSchemaName;
   private Parser _parser;
   
   public TradacomsMHDTemplate(OrderedNodeContainer children, boolean undefDataAllowed, boolean isDoubleStop,
                               TradacomsFileTemplate parent, MHDTypeVersion verInfo, String contentPartName,
                               MHDCounter mhdCounter, Writer contents, FileMessageStructure info) {
	  super(children, undefDataAllowed, false);
	  _verInfo = verInfo;
	  // Without a message structure no schema name is built, and a failure to build one is only
	  // logged; in both cases schema validation is skipped.
	  if (info != null) {
		try {
			this._ffSchemaName = NSUtil.buildFFSchemaName("TRADACOMS", _verInfo.getVersion(), info.getFileName(), _verInfo.getType());
		} catch (IOException e) {
			LogTradacoms.logError(e);
		}
	  }
	  _isDoubleStop = isDoubleStop;
	  _parent = parent;
	  _contentPartName = contentPartName;
	  _mhdCounter = mhdCounter;
	  _contents = contents;
   }
	
   public BuildResult[] getBuildResults(String id, ParsedElement record) {
	  BuildResult[] retval = super.getBuildResults(id, record);
	  // After the trailer, or in an unknown file, the double-stop flag is set: an end-envelope
	  // result then gets a second end result appended, so ending this message also ends the file.
	  if (this._isDoubleStop && retval[0].equals(BuildResult.END_ENVELOPE_RESULT)) {
        retval = new BuildResult[] { retval[0], BuildResult.getEndResult(null)};
	  }
	  return retval;
   }
	
       /**
        * Throws because an MHD message is not expected to open a nested template.
        */
       public Template createChildTemplate(String id, OrderedNodeContainer children, boolean undefDataAllowed) {
	  throw new RuntimeException("Assertion failed: should never get call createChildTemplate for MHDTemplate");
   }
   
   public String toString() {
	  return super.toString();
   }
	
	public void setDocumentInfo(String id, ParsedElement record, DocumentInfo info, ParseStatus status, NodeUsage usage) throws StorageException {
		// The parser is created on the first record. If the schema can't be found, a log entry is
		// written and the name is cleared, so later records skip both the lookup and validation.
		if (this._validate && this._ffSchemaName != null) {
			if (this._parser == null) {
				DocumentDefinition def = NodeUtil.getDocument(this._ffSchemaName);
				if (def != null) {
					this._parser = new Parser(null, def);
	         this._parser.setValidation(true);
	         this._parser.setErrorsInArray(true);
	         this._parser.setErrorsInStruct(false);
	         this._parser.setKeepResults(false);
	         parseRecord(record, new ExistanceCheck(), id, info);
				} else {
					info.addActivityLogEntries(0, Resources.getMessage(Resources.CANT_FIND_SCHEMA, this._ffSchemaName), Resources.getMessage(Resources.CANT_FIND_SCHEMA, this._ffSchemaName)); 
					this._ffSchemaName = null;
				}
			} else {
	     parseRecord(record, new ExistanceCheck(), id, info);
			}
		}
		// Counts every record, validated or not, for the segment count check in close.
		info.incrementChildCountForValidation();
		if (this._contents != null) {
	     try {
           this._contents.write(record.getRawData());
	     } catch (IOException io) {
	        throw new StorageException(io.getMessage());
		  }
		}
		// MTR is parsed into IData so its MTR01 field can feed the end info; FIL's second field,
		// when present, becomes the parent file's control number.
		if ("MTR".equals(id)) {
			// Need to parse the info so we can bust out the end information
			IData data = this.parseRecord(usage, id, record, info, status);
			if (data != null) {
				TradacomsTransmissionTemplate.extractEndInfo(data, info, "MTR01");
			}
		} else if ("FIL".equals(id)){
			if (record.getChildCount() >= 2) {
				String flgn = record.getFieldString(1, false);
             this._parent.setControlNumber(flgn);
			}
		}
   }
	   
	public void setDocumentStartInfo(String id, ParsedElement record, DocumentInfo info, ParseStatus status, NodeUsage usage) throws StorageException {
		if ("MHD".equals(id)) {
			// The MHD's second field is taken as the message control number only when the record
			// has more than two fields.
			if (record.getChildCount() > 2) {
				info.setControlNumber(record.getFieldString(1, false));
			}
		}
	}
	
	/**
	 * Feeds one record to the validating parser; any exception is logged with its stack trace
	 * instead of stopping the parse.
	 */
	private void parseRecord(ParsedElement record, ExistanceCheck check, String id, DocumentInfo info) {
		try {
			this._parser.handleRecord(record, check, id);
		} catch (Exception e) {
		  StringWriter sw = new StringWriter();
		  PrintWriter pw = new PrintWriter(sw);
		  e.printStackTrace(pw);
			info.addActivityLogEntries(0, 
					Resources.getMessage(Resources.ERROR_VALIDATING_SHORT),
					Resources.getMessage(Resources.ERROR_VALIDATING_LONG,
											sw.toString()));
		}
	}
   
   /**
    * Overrides the type and version with this message's own MHD values when they are known, and
    * sets the content part name chosen by the parent.
    */
   public DocumentInfo createDocumentInfo() {
	  DocumentInfo retval = super.createDocumentInfo();
	  if (this._verInfo != null) {
		 retval.setVersion(this._verInfo.getVersion());
       retval.setDocumentType(this._verInfo.getType());
	  }
	  retval.setContentPartName(this._contentPartName);
	  return retval;
   }
	
   /**
    * With parent validation, a mismatch between counted and reported segments (for example 12
    * reported but 11 counted) adds a structural error, and MHDCounter then checks the control
    * number.
    */
   public void close(DocumentInfo info) {
	  super.close(info);
	  info.setStoreChildrenAsContentPart(true);
	  if (this._parentValidate) {
		if (info.getChildCountForValidation() != info.getReportedChildCount()) {
			String value = Resources.getMessage(Resources.INVALID_SEGMENT_COUNT_LONG,
					String.valueOf(info.getReportedChildCount()),
					String.valueOf(info.getChildCountForValidation()));
			info.addStructuralError(value);
	     }
		
		this._mhdCounter.validate(info.getControlNumber(), info);
	  }
	  // Closing the parser yields its collected errors, which are logged as one entry under the
	  // content part name; an IOException is logged instead.
	  if (this._parser != null) {
		  try {
             this._parser.close();
             IData[] errors = this._parser.getErrorsAsIData();
		     if (errors != null) {
                StringWriter list = new StringWriter();
                recurseErrors(errors, list);
            info.addActivityLogEntries(0, 
                                       Resources.getMessage(Resources.VALIDATION_ERROR,
                                       this._contentPartName),
                                       Resources.getMessage(Resources.VALIDATION_ERROR_LONG,
                                       this._contentPartName,
                                       list.toString()));
		     }
		  } catch (IOException io) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            io.printStackTrace(pw);
			   info.addActivityLogEntries(0, 
									Resources.getMessage(Resources.ERROR_VALIDATING_SHORT),
									Resources.getMessage(Resources.ERROR_VALIDATING_LONG,
 	   		     							            sw.toString()));
			   }
	  }
   }
   
   /**
    * Flattens the tracker's running errors into path: message lines, or returns null when there
    * are none.
    */
   public static String getErrorString(ErrorTracker tracker) {
	   String retval = null;
	   ParseError[] errors = tracker.getRunningErrors();
	   if (errors != null && errors.length > 0) {
		   IData[] data = new IData[errors.length];
		   for (int i=0; i < errors.length; i++) {
			   data[i] = errors[i].getIData();
		   }
         StringWriter errorList = new StringWriter();
		   recurseErrors(data, errorList);
		   retval = errorList.toString();
	   }
	   return retval;
   }
   
   /**
    * Works depth-first: an entry with childErrors contributes only its children's lines, and a
    * leaf writes errorPath: errorMessage. Write failures are ignored.
    */
   public static void recurseErrors(IData[] errors, Writer errorList) {
	   for (int i=0; i < errors.length; i++) {
		   IDataCursor cur = errors[i].getCursor();
		   IData[] childErrors = (IData[])IDataUtil.get(cur, "childErrors");
		   if (childErrors != null) {
			   cur.destroy();
			   recurseErrors(childErrors, errorList);
		   } else {
			   String path = IDataUtil.getString(cur, "errorPath");
			   String msg = IDataUtil.getString(cur, "errorMessage");
			   cur.destroy();
			   try {
                errorList.write(path + ": " + msg + "\n");
			   } catch (IOException io) {
				   // Nothing to do
			   }
		   }
	   }
   }
   
   public void addChildDocument(DocumentInfo childInfo, Template childTemplate) {
	  
   }
	
   public void setParentValidate(boolean validate) {
      this._parentValidate = validate;
   }
}
