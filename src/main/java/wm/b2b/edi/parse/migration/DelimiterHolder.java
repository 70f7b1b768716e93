/*
 * Turns three delimiter descriptions (segment, field, subfield) into a record type and a container
 * of delimiter extractors, then hands out the matching record parser and extractor container. The
 * constructor first checks the segment description for a record type; a recognised type replaces
 * the segment delimiter entirely, and the fixed type also reads its record length. Each remaining
 * description is decoded by getDelimiterExtractor into an extractor tagged 1, 2 or 3, and the
 * non-null results are packed into the container. getRecordParser and
 * getDelimiterExtractorContainer read the state the constructor leaves behind.
 */
package wm.b2b.edi.parse.migration;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.ff.parse.DelimiterExtractor;
import com.wm.ff.parse.DelimiterExtractorContainer;
import com.wm.ff.parse.DelimiterParser;
import com.wm.ff.parse.FixedLengthParser;
import com.wm.ff.parse.VariableLengthParser;
import com.wm.ff.parse.interfaces;

import java.util.Vector;

import wm.b2b.edi.parse.migration.resources.Resources;

public class DelimiterHolder  
  {
   // for Flat File type extractor
    public static final String RECORDTYPE_KEY = "@RECORDTYPE";
    public static final String KEYWORD_KEY = "KEYWORD";
    public static final String OFFSET_KEY = "OFFSET";
    public static final String FIXED_KEY = "FIXED";
    
    public static final String VAR_LENGTH_STRING = "Variable Length";
    public static final String FIXED_LENGTH_STRING = "Fix Length";
    
    public static final short DELIMITED_RECORD_TYPE = 10;
    public static final short FIXED_RECORD_TYPE = 20;
    public static final short VARIABLE_RECORD_TYPE = 30;
    
    /**
     * Stays delimited unless the segment description carries a variable or fixed record type.
     */
    short 		_recordType = DELIMITED_RECORD_TYPE;
    
    DelimiterExtractorContainer _container;
    /**
     * Set only for the fixed record type; otherwise left at 0.
     */
    int		_recordLength; // only makes sense for fixed record type
     
    static final boolean DEBUG = false;
    
    public DelimiterHolder (IData segmentDelimiter, IData fieldDelimiter, IData subFieldDelimiter) throws Exception
    {
      // record type
      if (segmentDelimiter == null) // error
      {
        throw new ServiceException (Resources.class, Resources.SEG_DELIM_CANNOT_BE_NULL, "", ""); 
      }
      
      IDataCursor segCur = segmentDelimiter.getCursor();
      if (segCur.first(DelimiterHolder.RECORDTYPE_KEY))
      {
        // get and drop the value
        String type = (String) segCur.getValue();
        // The cursor is released here, before getRecordLength opens a second cursor on the same
        // data.
        segCur.destroy();
        if (VAR_LENGTH_STRING.equals(type))
        {
          _recordType = VARIABLE_RECORD_TYPE;
        }
        else if (FIXED_LENGTH_STRING.equals(type))
        {
          // The length comes from the FIXED entry of the same segment description, e.g. FIXED =
          // "80" gives a record length of 80.
          _recordType = FIXED_RECORD_TYPE;
          // get length - the only thing left is the length string
          _recordLength = getRecordLength (segmentDelimiter);
          
          Vector tmp = new Vector();
        }
        else // error
        {
          // Unknown record type text is thrown before the try block below, so it is not rewrapped
          // with the delimiter name.
          throw new ServiceException (Resources.class, Resources.UNKNOWN_REC_TYPE, "", type);
        }
        
        // shortcut - record type is all, rest is ignored
        segmentDelimiter = null;
      } // end of decoding record type
      else
      {
        // No record type: the segment description is decoded as an ordinary delimiter below.
        segCur.destroy();
      }
      
      // decode stuff
      
      String err = I18nUtil.getMessage(Resources.MSG_SEG_DELIM);
      // err is updated before each delimiter is decoded, so any exception from this block is
      // rethrown with a message that names the delimiter being decoded, e.g. a field delimiter
      // whose KEYWORD has no OFFSET.
      try {
        Vector<DelimiterExtractor> tmp = new Vector<DelimiterExtractor>();
        DelimiterExtractor extractor = null;
        if (segmentDelimiter != null)
        {
          // 1 = segment delimiter
          extractor = getDelimiterExtractor(segmentDelimiter, 1);
          if (extractor != null)
            tmp.add(extractor);
        }  // end of segment
        
        if (fieldDelimiter != null)
        {
          err = I18nUtil.getMessage(Resources.MSG_FLD_DELIM);
          // 2 = field delimiter
          extractor = getDelimiterExtractor(fieldDelimiter, 2);
          if (extractor != null)
            tmp.add(extractor);
        }  // end of field
        
        if (subFieldDelimiter != null)
        {
          err = I18nUtil.getMessage(Resources.MSG_SUB_FLD_DELIM);
          // 3 = subfield delimiter
          extractor = getDelimiterExtractor(subFieldDelimiter, 3);
          if (extractor != null)
            tmp.add(extractor);
        }  // end of subfield
        
        DelimiterExtractor[] extract = null;
        // With no extractors at all, the container is built from null rather than from an empty
        // array.
        if (tmp.size()>0)
        {
          extract = new DelimiterExtractor[tmp.size()];
          tmp.copyInto(extract);
        }
        
        _container = new DelimiterExtractorContainer (extract);
       
      }
      catch (Exception e)
      {
       // Only the message of the caught exception is carried into the new one; its type and stack
       // are not.
       throw new Exception (
        "Error determining "+err+": "+e.getMessage());
      }
     return;
    }
    
    public String toString()
    {
      return "Delimiter Holder: "+_container;
    }
    
    /**
     * Gets the delimiter extractor from the delimiter info.
     * Format example: 
     * 
     *    <+>                   <------- Container for the actual parameter
     *    @type = String
     *    FIXED = +
     * Also can be:
     * KEYWORD = <some keyword>
     * OFFSET = <offset>  
     *   
     * FIXED is either an ascii code or a single character.
     * Returns null if neither FIXED nor OFFSET is set.
     */
    public static DelimiterExtractor 
    getDelimiterExtractor( IData delimInfo, int delimType) throws Exception
    {
      DelimiterExtractor retval = null;
      IDataCursor cur = delimInfo.getCursor();
      try 
      {
        // FIXED takes precedence over KEYWORD/OFFSET: a non-blank FIXED value always yields a
        // single-character extractor.
        if (cur.first(FIXED_KEY))
        {
          String fixedString = (String)cur.getValue();
          if (fixedString != null && fixedString.trim().length() > 0)
          {
            // The text is tried as a number first, so "5" means character code 5, not the digit
            // '5'; only non-numeric text such as "+" falls back to its first character. The value
            // is not trimmed, so " 5" fails to parse and its leading space becomes the delimiter.
            try {
              // this means ascii code
              int delim = Integer.parseInt(fixedString);
              retval = new DelimiterExtractor.ExtractorImpl((char)delim, delimType);
            } catch (NumberFormatException e)
            {
              // hmm, this means its single character
              char delim = fixedString.charAt(0);
              retval = new DelimiterExtractor.ExtractorImpl(delim, delimType);
            }
          }// text length > 0
        } // for FIXED string
       
       // Reached when FIXED is absent or blank; KEYWORD and OFFSET are then read independently of
       // each other.
       if (retval == null)
       {
         String keyword = null;
         int offset  = 0;
         
         boolean haveOffset = false;
         // Keyword String
         if (cur.first(KEYWORD_KEY))
         {
           keyword = (String)cur.getValue();
         }
        
         // Offset
         if (cur.first(OFFSET_KEY))
         {
           String offsetString = (String) cur.getValue();
           // A blank OFFSET counts as absent; a non-blank one that does not parse is an error.
           if (offsetString != null && offsetString.trim().length() > 0)
           {
             try 
             {
               offset  = Integer.parseInt(offsetString);
               haveOffset = true;
             } catch (NumberFormatException e)
             { // error
               throw new ServiceException (Resources.class, Resources.NOT_A_NUMBER, "", offsetString);
             }
           } 
         } // offset 
                
         // now make extractor depending on what we have STILL
         if (haveOffset)
         {
           // An offset alone is enough; the keyword passed along may be null.
           retval = new DelimiterExtractor.ExtractorImpl(keyword, offset, delimType);
         }
         else if (keyword != null && keyword.trim().length() > 0)
         {
           // A keyword without an offset is rejected; with neither one, the method returns null
           // and the constructor skips this delimiter.
           throw new ServiceException (Resources.class, Resources.KEYWORD_DELIM_NO_OFFSET, "", "");
         }
       }
      } finally {
        cur.destroy();
      } 
     
      return retval;
    }  
    
    /**
     * Reads the FIXED entry as an integer record length; a missing FIXED is an error, and a null
     * or non-numeric value fails Integer.parseInt and is reported as not a number.
     */
    public static int
    getRecordLength (IData delimInfo) throws Exception
    {
      IDataCursor cur = delimInfo.getCursor();
      int retval = -1;
      try 
      {
       if (cur.first(FIXED_KEY))
       {
        String fixedString = (String)cur.getValue();
        try 
        {
          retval = Integer.parseInt(fixedString);
        } catch (NumberFormatException e)
        {
          throw new ServiceException (Resources.class, Resources.FIXED_NOT_A_NUMBER, "", fixedString);
        }
       } 
       else 
       {
         throw new ServiceException (Resources.class, Resources.FIXED_REQUIRED, "", "");
       }
      } finally {
        cur.destroy();
      } 
     
      return retval;
    }  
    
    public short getRecordType()
    {
      return _recordType;
    }
    
    public int getRecordLength()
    {
      return _recordLength;
    }
    
    /**
     * Builds a new parser on each call from the record type; the fixed-length parser receives the
     * length read in the constructor. The default case is reached only if _recordType holds a
     * value other than the three constants.
     */
    public interfaces.RecordParser getRecordParser()
    {
     interfaces.RecordParser retval = null;
     Object parser = null;
      switch (_recordType)
      {
       case DELIMITED_RECORD_TYPE:
         parser = new DelimiterParser();
         break;
       case FIXED_RECORD_TYPE:
         parser = new FixedLengthParser(_recordLength);
         break;
       case VARIABLE_RECORD_TYPE:
         parser = new VariableLengthParser();
         break;
        default:
         throw new RuntimeException("Could not create Record Parser");
      }

     return (interfaces.RecordParser) parser;
    }
    
    // standard X12 and EDIFACT containers are replaced by the generic EDI extractor
    public DelimiterExtractorContainer getDelimiterExtractorContainer()
    {
      // If the built container equals the standard X12 or EDIFACT container, a generic EDI
      // container is returned instead, carrying over that standard's last valid record key; any
      // other container is returned as built, and a null container stays null.
      DelimiterExtractorContainer retval = _container;
      
      DelimiterExtractorContainer X12 = DelimiterExtractorContainer.getX12EDIExtractor();
      DelimiterExtractorContainer UNEDIFACT= DelimiterExtractorContainer.getEDIFACTExtractor();
      
      if (X12.equals(_container))
      {
        retval = DelimiterExtractorContainer.getEDIExtractor();
        retval.setLastValidRecordKey(X12.getLastValidRecordKey());
      }
      else if (UNEDIFACT.equals(_container))
      {
        retval = DelimiterExtractorContainer.getEDIExtractor();
        retval.setLastValidRecordKey(UNEDIFACT.getLastValidRecordKey());
      }
      else if (retval != null)
      {
        String tmp = retval.getLastValidRecordKey();
        retval.setLastValidRecordKey(tmp);
      }
      
      return retval;         
    }
  }
