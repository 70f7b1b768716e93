/*
 * Java services that check EDI field values and convert them between an external form, such as
 * compact dates or digits with an implied decimal point, and an internal form, using per-service
 * settings read from format.xml in the WmEDI package config directory. The init service must run
 * first: Config.load rebuilds the static settings table, and until then, or when the file is
 * absent, every service counts as disabled. A disabled service passes the value through unchanged
 * and reports meetsFormat true. Each date, time and decimal service builds an internal and an
 * external Format from configured patterns or built-in defaults and hands them to _format. _format
 * reads value and direction from the pipeline, parses in one direction, optionally reformats, and
 * writes formattedValue, meetsFormat and, on failure, errorMessage; formatAN and formatN instead
 * throw on a bad character.
 */
package wm.b2b.edi.util;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import wm.b2b.edi.templateMgr;

public final class formatServices
{
    /* ----------------------------------------------------------------------------------------------------- */
    /* STATIC SECTION                                                                                        */
    /* ----------------------------------------------------------------------------------------------------- */
    static final formatServices _instance = new formatServices();
    static formatServices _newInstance() { return new formatServices(); }
    static formatServices _cast(Object o) { return (formatServices)o; }
    
    /**
     * Int-backed key for the settings table; equals and hashCode both use only _key, so two keys
     * built from the same int find the same HashMap entry.
     */
    public static class ConfigKey
    {
        protected int _key;
        public ConfigKey(int i) { _key = i; }
        public boolean equals(Object o) 
        {
            boolean retval = false;
            if(o instanceof ConfigKey && (((ConfigKey)o)._key == _key)) retval = true;
            return retval;
        }
        public int hashCode() { return _key; }
    }
    
    /** This class holds all of the configuration parameters for a service.
     * This class is immutable.  The create factory method loads a new 
     * element <br>
     */
    public static class ConfigElement
    {
        protected ConfigKey _key;
        protected boolean _isEnabled;
        protected boolean _applyFormat;
        protected String _internalFormatString;
        protected String _externalFormatString;
        /**
         * Static cursor over CONFIG_LOOKUP, created by the first create call and reused by every
         * later call rather than destroyed.
         */
        protected static IDataCursor _cur;
        
        /** Creates a new ConfigElement for the given Config. elem
         * @param src input document
         * @return the newly created ConfigElement, or null if the service name is unknown.
         */
        public static ConfigElement create(IData src)
        {
            ConfigElement retval = null;
            // The lookup cursor is created once here; only srcCur, the cursor over the entry being
            // read, is destroyed at the end.
            if(_cur == null) _cur = CONFIG_LOOKUP.getCursor();
            String svcName = null;
            ConfigKey key = null;
            boolean isEnabled = false, applyFormat = false;
            String internalFormatString = null, externalFormatString = null;
            IDataCursor srcCur = src.getCursor();
            if(srcCur.first("@name"))
                svcName = (String)srcCur.getValue();
            // Only names listed in CONFIG_LOOKUP, such as formatDate6, produce an element; any
            // other name leaves retval null, and Config.load skips that entry.
            if(_cur.first(svcName))
            {
                key = (ConfigKey)_cur.getValue();
                
                /* get/set the isEnabled flag */
                if(srcCur.first("@isEnabled"))
                {
                    String tmp = (String)srcCur.getValue();
                    // Accepts "true" or "yes" in any case; any other text or a missing attribute
                    // leaves the flag false.
                    if("true".equalsIgnoreCase(tmp) ||
                       "yes".equalsIgnoreCase(tmp))
                    isEnabled = true;
                }
                
                /* get/set the applyFormat flag */
                if(srcCur.first("@applyFormat"))
                {
                    String tmp = (String)srcCur.getValue();
                    if("true".equalsIgnoreCase(tmp) ||
                       "yes".equalsIgnoreCase(tmp))
                          applyFormat = true;
                }
                
                /* internal format */
                if(srcCur.first("@internalFormatString"))
                    internalFormatString = (String)srcCur.getValue();
                
                /* external format */
                if(srcCur.first("@externalFormatString"))
                    externalFormatString = (String)srcCur.getValue();
                
                retval = new ConfigElement(key, isEnabled, applyFormat, 
                                           internalFormatString, 
                                           externalFormatString);
            }
                        
            // Only the source cursor is released here; the shared lookup cursor stays open for the
            // next call.
            srcCur.destroy();
            return retval;
        } /* create */
        
        /** constructs a new immutable ConfigElement
         * @param key the service key for this element
         * @param isEnabled is this service enabled
         * @param applyFormat should this service apply a certain format
         * @param internalFormatString the internal format string
         * @param externalFormatString the external format string
         */
        protected ConfigElement(ConfigKey key, boolean isEnabled, boolean applyFormat, 
                                 String internalFormatString, 
                                 String externalFormatString)
        {
            _key = key;
            _isEnabled = isEnabled;
            _applyFormat = applyFormat;
            _internalFormatString = internalFormatString;
            _externalFormatString = externalFormatString;
        }
        
        public ConfigKey getConfigKey() { return _key; }
        
        public boolean isEnabled() { return _isEnabled; }
        
        public boolean applyFormat() { return _applyFormat; }
        
        public String getInternalFormatString() { return _internalFormatString; }
        /** returns the "external" format string.
         * 
         * @return the external format string
         */
        public String getExternalFormatString() { return _externalFormatString; }
    } /* ConfigElement */
        
	/** configuration keys of the format services
    */
    public static final ConfigKey FORMAT_DATE_8 = new ConfigKey(0);
    public static final ConfigKey FORMAT_DATE_6 = new ConfigKey(1);
    public static final ConfigKey FORMAT_TIME = new ConfigKey(2);
    public static final ConfigKey FORMAT_DEC = new ConfigKey(3);
    public static final ConfigKey FORMAT_TIME4_4 = new ConfigKey(4);
    public static final ConfigKey FORMAT_TIME4_6 = new ConfigKey(5);
    public static final ConfigKey FORMAT_TIME4_8 = new ConfigKey(6);
    public static final ConfigKey FORMAT_TIME6_6 = new ConfigKey(7);
    /**
     * All ten formatN0 to formatN9 services share this key, so one FormatService entry governs all
     * of them, while each service supplies its own digit count.
     */
    public static final ConfigKey FORMAT_IMPLIED_DEC = new ConfigKey(8); /* for N0-N9 */

    public static final boolean ENABLED_DEFAULT = false;
    public static final boolean APPLY_FORMAT_DEFAULT = false;
    public static final IData CONFIG_LOOKUP = IDataFactory.create(new Object[][] {
        {"formatDate6", FORMAT_DATE_6},
        {"formatDate8", FORMAT_DATE_8},
        {"formatTime4_4", FORMAT_TIME4_4},
        {"formatTime4_6", FORMAT_TIME4_6},
        {"formatTime4_8", FORMAT_TIME4_8},
        {"formatTime6_6", FORMAT_TIME6_6},
        {"formatDecimal", FORMAT_DEC},
        {"formatImpliedDecimal", FORMAT_IMPLIED_DEC},
    });

	/* in pipeline keys */
    public static final String IN_VALUE_KEY = "value";
	public static final String DIRECTION_KEY = "direction";
	public static final String VALIDATE_KEY = "validate";
    
	/* out pipeline keys */
	public static final String MEETS_FORMAT_KEY = "meetsFormat";
	/**
	 * _format always writes formattedValue and meetsFormat, and writes errorMessage only when
	 * parsing fails.
	 */
	public static final String OUT_VALUE_KEY = "formattedValue";
	public static final String ERR_MSG_KEY = "errorMessage";
	public static final String TO_VALIDATE_KEY = "valueToValidate";
    
    /** services used to read the format configuration file
    */
    public static final NSName STRING_TO_NODE_SVC = NSName.create("pub.xml:xmlStringToXMLNode");
    public static final NSName NODE_TO_IDATA_SVC = NSName.create("pub.xml:xmlNodeToDocument");
    
    /**
     * Replaces the first entry with this key if there is one; otherwise it appends, so repeated
     * calls never add a second entry for the key.
     */
    public static void setValue( IDataCursor cur, String key, Object value ) {
        if (cur.first( key )) {
            cur.setValue( value );
        } else {
            cur.last();
            cur.insertAfter( key, value );
        }
    }

    /**
     * SimpleDateFormat wrapper that also accepts input shorter than its pattern by completing the
     * missing tail from the pattern before parsing.
     */
    public static class PadDateFormat extends Format {
        protected String _formatString;
        protected SimpleDateFormat _format;
        /**
         * Pattern length in characters; padding lines up input and pattern character by character,
         * which fits fixed-width patterns such as HHmmss.
         */
        protected int _formatLength;
        
        PadDateFormat( String formatString ) {
            _formatString = formatString;
            _format = new SimpleDateFormat( _formatString );
            _formatLength = _formatString.length();
        }
        
        public StringBuffer format( Object obj, StringBuffer appendTo, FieldPosition pos ) {
            return _format.format( obj, appendTo, pos );
        }

        /**
         * After a full parse of the padded text, the position is moved back to the end of the
         * original input, so _format's whole-input check passes: pattern HHmmss with "1230" parses
         * "123000", ends at 6, and reports 4.
         */
        public Object parseObject( String source, ParsePosition pos ) {
            String tmp = source;
            
            if (source.length() < _formatLength) tmp = padSource( source );
            Object retval = _format.parseObject( tmp, pos );
            
            if (pos.getIndex() == tmp.length()) pos.setIndex( source.length() );
            
            return retval;
        }

        /**
         * Worked example: pattern HH:mm:ss.SS with "12:30" continues from index 5, copying ':' and
         * '.', and turning each s and S into '0', giving "12:30:00.00". Any other pattern letter,
         * such as d, is copied as the letter itself.
         */
        public String padSource( String source ) {
            int sourceLength = source.length();
            StringBuffer retval = new StringBuffer( _formatLength );
            retval.append( source );
            
            for (int i = sourceLength ; i < _formatLength ; i++) {
                char charAt = _formatString.charAt( i );
                switch (charAt) {
                    case 'H' : 
                    case 's' :
                    case 'm' :
                    case 'S' :
                        retval.append( '0' );
                        break;
                    default :
                        retval.append( charAt );
                        break;
                }
            }
            return retval.toString();
        }
    }
    
    /**
     * External form for the N0 to N9 services: the digits of a number with no decimal point, the
     * last _scale digits being the implied fraction.
     */
    public static class ImpliedDecimalFormat extends Format {
        protected int _decimals = 1;
        protected int _scale;
        
        public ImpliedDecimalFormat( int decimals ) {
            _scale = decimals;
        }
        
        public StringBuffer format( Object obj, StringBuffer appendTo, FieldPosition pos ) {
            if (obj instanceof Number) {
                // Builds from toString so the value is taken as printed, and then moves the point
                // right; for example, 12.345 with scale 2 becomes 1234.5.
                BigDecimal bigD = new BigDecimal( obj.toString() );
                bigD = bigD.movePointRight( _scale );
                // ROUND_DOWN truncates toward zero, so 1234.5 becomes 1234 and -1234.5 becomes
                // -1234.
                bigD = bigD.setScale( 0, BigDecimal.ROUND_DOWN );
                appendTo.append( bigD.toString() );
                return appendTo;
            } else throw new IllegalArgumentException( "Not a number: " + obj );
        }
        
        /**
         * Single-argument parse throws a ParseException when the positional parse returns null.
         */
        public Object parseObject( String source ) throws ParseException {
            Object obj = parseObject( source, new ParsePosition( 0 ) );
            if (obj == null) throw new ParseException( "",0 );
            return obj;
        }
        
        /**
         * Worked example with scale 2: "1234" moves to 12.34, and "12345.6" moves to 123.456 and
         * is truncated to 123.45. On success the whole source counts as consumed; text that
         * BigDecimal rejects returns null and leaves pos unchanged.
         */
        public Object parseObject( String source, ParsePosition pos ) {
            Object retval = null;
            
            try {
                BigDecimal bigD = new BigDecimal( source );
                if (bigD != null) {
                    bigD = bigD.movePointLeft( _scale );
                    retval = bigD.setScale( _scale, BigDecimal.ROUND_DOWN );
                    pos.setIndex( source.length() );
                }
            } catch (Exception e) {} // a null result signals the parse failure
            return retval;
        }
    }
    
    
    /**
     * Static settings table keyed by ConfigKey. _table is null before the first load, and getElem
     * and putElem treat that as an empty table, so services called before init see every key as
     * disabled.
     */
    public static class Config
    {
        protected static HashMap _table;
        
        /**
         * Each call starts from a fresh empty table, so a missing file clears any earlier settings
         * and returns null. Otherwise it returns the pipeline produced by the two XML services.
         */
        public static IData load()
        throws IOException, Exception
        {
            IData retval = null;
            _table = new HashMap();
    
            File configFile = new File(Server.getResources().getPackageConfigDir("WmEDI"),
                                       "format.xml");
            if(configFile.exists())
            {
                FileInputStream fin =
                    new FileInputStream(configFile);
                // The XML string-to-node service reads the file through the $filestream input; the
                // second service then turns the node into the IData read back from "document".
                IData data = IDataFactory.create(new Object[][]
                        {{"$filestream", fin}});
                try
                {
                    Service.doInvoke(STRING_TO_NODE_SVC, data);
                    Service.doInvoke(NODE_TO_IDATA_SVC, data);
                }
                finally
                {
                    // The stream is closed even when either service throws; the exception then
                    // propagates out of load to init.
                    fin.close();
                }
    
                /* now fill the table */
                IData doc = (IData)ValuesEmulator.get(data, "document");
                if(doc != null)
                {
                    IData formatInfo = (IData)ValuesEmulator.get(doc,
                                              "FormatConfig");
                    if(formatInfo != null)
                    {
                        IData[] params =
                            (IData[])ValuesEmulator.get(formatInfo,
                                              "FormatService");
                        if(params != null)
                        {
                            // Entries without a known name are skipped; when two entries share a
                            // name, the later one replaces the earlier in the HashMap.
                            for(int i = 0; i < params.length; i++)
                            {
                                ConfigElement elem =
                                    ConfigElement.create(params[i]);
                                if(elem != null)
                                {
                                    ConfigKey key = elem.getConfigKey();
                                    putElem(key, elem);
                                }                            
                            } /* for params */
                        
                        } /* has params */
                    } /* has formatInfo */
                } /* has document */

                retval = data;
            } /* config file exists */
            
            return retval;
        } /* load */
        

        /**
         * Returns false when the key has no entry; applyFormat below behaves the same way.
         */
        public static boolean isEnabled(ConfigKey key)
        {
            boolean retval = false;
            ConfigElement elem = getElem(key);
            if(elem != null)
                retval = elem.isEnabled();
            return retval;
        } /* isEnabled */
        
        public static boolean applyFormat(ConfigKey key)
        {
            boolean retval = false;
            ConfigElement elem = getElem(key);
            if(elem != null)
                retval = elem.applyFormat();
            return retval;
        } /* applyFormat */
        
        /**
         * Falls back to defaultValue when there is no entry or the entry lacks this attribute, so
         * an entry may override only one of the two patterns.
         */
        public static String getInternalFormat(ConfigKey key, String defaultValue)
        {
            String retval = defaultValue;
            ConfigElement elem = getElem(key);
            if(elem != null && elem.getInternalFormatString() != null)
                retval = elem.getInternalFormatString();
            return retval;
        } /* getInternalFormat */

        public static String getExternalFormat(ConfigKey key, String defaultValue)
        {
            String retval = defaultValue;
            ConfigElement elem = getElem(key);
            if(elem != null && elem.getExternalFormatString() != null)
                retval = elem.getExternalFormatString();
            return retval;
        } /* getExternalFormat */

        protected static ConfigElement getElem(ConfigKey key)
        {
            if(_table != null)
                return (ConfigElement)(_table.get(key));
            else
                return null;
        } /* getElem */
        
        protected static void putElem(ConfigKey key, ConfigElement elem)
        {
            if(_table != null)
                _table.put(key, elem);
        }
    } /* Config */

  	/**
  	 * Both date formats are non-lenient, so an impossible field such as month 13 fails the parse
  	 * instead of rolling over into the next year.
  	 */
  	public static final void formatDate6(IData pipeline) throws ServiceException {
		String outString = Config.getExternalFormat(FORMAT_DATE_6, "yyMMdd");
		String inString = Config.getInternalFormat(FORMAT_DATE_6, "MM/dd/yy");
		DateFormat externalFormat = new SimpleDateFormat(outString);
		externalFormat.setLenient(false);
		DateFormat internalFormat = new SimpleDateFormat(inString);
		internalFormat.setLenient(false);	
		_format(pipeline, FORMAT_DATE_6, internalFormat, externalFormat);
  	}

  	public static final void formatDate8(IData pipeline)
  	throws ServiceException 
  	{
		// Same as formatDate6 except for the four-digit-year external default; the internal
		// default still uses a two-digit year.
		String outString = Config.getExternalFormat(FORMAT_DATE_8, "yyyyMMdd");
		String inString = Config.getInternalFormat(FORMAT_DATE_8, "MM/dd/yy");
		DateFormat externalFormat = new SimpleDateFormat(outString);
		externalFormat.setLenient(false);
		DateFormat internalFormat = new SimpleDateFormat(inString);
		internalFormat.setLenient(false);	
		_format(pipeline, FORMAT_DATE_8, internalFormat, externalFormat);
  	}

  	/**
  	 * Both sides share one DecimalFormatSymbols, so a DecimalCharacter from FormatInfo changes the
  	 * separator for parsing and formatting alike.
  	 */
  	public static final void formatDecimal(IData pipeline)
  	throws ServiceException 
  	{
		String externalFormatString = Config.getExternalFormat(FORMAT_DEC, 
			                                                   "#.#####E0");
		String internalFormatString = Config.getInternalFormat(FORMAT_DEC, 
			                                                   "#.##########");
	    DecimalFormatSymbols sym = new DecimalFormatSymbols();
		int dec = getDecimalChar( pipeline );
		if (dec != -1) sym.setDecimalSeparator( (char) dec );
		DecimalFormat externalFormat = new DecimalFormat(externalFormatString, sym);
		Format internalFormat = new DecimalFormat(internalFormatString, sym);
		// Example: with convertToString, applyFormat and value "1234.5", the value parses to
		// 1234.5 and is formatted externally as "1.2345E3". valueToValidate is then "12345".
		Object obj = _format(pipeline, FORMAT_DEC, internalFormat, externalFormat);	

		if (Config.isEnabled(FORMAT_DEC) && obj != null) {
			ValuesEmulator.put( pipeline, "valueToValidate", getValueForValidate( obj ) );
		}
  	}

  	/**
  	 * Returns the first character of FormatInfo/DecimalCharacter as an int, or -1 when FormatInfo
  	 * or the field is missing or empty, so callers keep the locale's default separator.
  	 */
  	public static int getDecimalChar( IData pipeline ) {
  		int retval = -1;
  		
  		IData formatInfo = (IData)ValuesEmulator.get(pipeline, "FormatInfo");
  		
  		if (formatInfo != null) {
  			String decFormatString = (String)ValuesEmulator.get(formatInfo, "DecimalCharacter");
  			if (decFormatString != null && decFormatString.length() > 0) {
  				retval = decFormatString.charAt( 0 );
			}
		}
		return retval;
	}

  	/**
  	 * The N0 to N9 services differ only in the implied digit count they pass to _formatNX.
  	 */
  	public static final void formatN0(IData pipeline)
  	throws ServiceException 
  	{
  		_formatNX( pipeline, 0 );		
  	}

  	public static final void formatN1(IData pipeline)
  	throws ServiceException 
  	{
  		_formatNX( pipeline, 1 );
  	}

  	public static final void formatN2(IData pipeline)
  	throws ServiceException 
  	{
  		_formatNX( pipeline, 2 );		
  	}

  	public static final void formatN3(IData pipeline)
  	throws ServiceException 
  	{
  		_formatNX( pipeline, 3 );
  	}

  	public static final void formatN4(IData pipeline)
  	throws ServiceException
  	{
  		_formatNX( pipeline, 4 );
  	}

  	public static final void formatN5(IData pipeline)
  	throws ServiceException
  	{
  		_formatNX( pipeline, 5 );		
  	}

  	public static final void formatN6(IData pipeline)
  	throws ServiceException
  	{
  		_formatNX( pipeline, 6 );
  	}

  	public static final void formatN7(IData pipeline)
  	throws ServiceException
  	{
  		_formatNX( pipeline, 7 );		
  	}

  	public static final void formatN8(IData pipeline)
  	throws ServiceException
  	{
  		_formatNX( pipeline, 8 );		
  	}

  	public static final void formatN9(IData pipeline)
  	throws ServiceException 
  	{
  		_formatNX( pipeline, 9 );		
  	}
  
  	/**
  	 * Example for formatN2 in the default direction: "12345" parses to 123.45 and is written
  	 * internally as "123.45". With convertToString, "123.456" parses to 123.456 and is written as
  	 * "12345".
  	 */
  	public static void _formatNX( IData pipeline, int dec ) {
	    DecimalFormatSymbols sym = new DecimalFormatSymbols();
		int sep = getDecimalChar( pipeline );
		if (sep != -1) sym.setDecimalSeparator( (char) sep );
		    
		Format internalFormat = new DecimalFormat( Config.getInternalFormat(FORMAT_IMPLIED_DEC, "#.##########"), sym);
		
  		Object obj = _format(pipeline, FORMAT_IMPLIED_DEC, internalFormat, new ImpliedDecimalFormat( dec ));		
		if (Config.isEnabled(FORMAT_IMPLIED_DEC) && obj != null) {
			ValuesEmulator.put( pipeline, "valueToValidate", getValueForValidate( obj ) );
		}
	}
	
	/**
	 * Keeps every character except 'E', '.' and '-': for example, "-1.2345E3" gives "12345". Other
	 * characters, such as a ',' decimal separator, are kept.
	 */
	public static String getValueForValidate( Object obj ) {
		String tmp = obj.toString();
		int len = tmp.length();
		StringBuffer buf = new StringBuffer( len );
		char charAt;
			
		for (int i = 0 ; i < len ; i++) {
			charAt = tmp.charAt( i );
				
			if (charAt != 'E' && charAt != '.' && charAt != '-')
				buf.append( charAt );
		} 
			
		return buf.toString();
	}
	
  	/**
  	 * Uses Character.isLetterOrDigit after trimming, so inner spaces or punctuation fail, while
  	 * letters from any script pass. Unlike _format, failure throws a ServiceException instead of
  	 * writing meetsFormat.
  	 */
  	public static final void formatAN(IData pipeline)
  	throws ServiceException 
  	{
		String data = ValuesEmulator.getString(pipeline, "value");
		
		// Nothing is written to the pipeline on success or on an empty value.
		if (data == null || data.trim().length() == 0) return; // an empty value is accepted
			
		data = data.trim();
		int length = data.length();
			
		for (int i = 0 ; i < length ; i++) {
			if (!Character.isLetterOrDigit( data.charAt( i ) )) 
				throw new ServiceException( data + " is not a valid alpha numeric value" );
		}
  	}

  	public static final void formatN(IData pipeline)
  	throws ServiceException 
  	{
		String data = ValuesEmulator.getString(pipeline, "value");
		if (data == null || data.trim().length() == 0) return; // an empty value is accepted
		
		data = data.trim();
		int length = data.length();
		
		for (int i = 0 ; i < length ; i++) {
			// A '-' is allowed only as the first character, so "-12" passes, "-" alone passes, and
			// "12.5" or "1-2" fail.
			if (!Character.isDigit( data.charAt( i ) ) && !(i == 0 && data.charAt( i ) == '-'))
				throw new ServiceException( data + " is not a valid number" );
		}
  	}
  
  	/**
  	 * These SimpleDateFormats keep the default lenient setting, unlike the date services, so
  	 * out-of-range hours or minutes roll over instead of failing.
  	 */
  	public static final void formatTime4_4(IData pipeline)
  	throws ServiceException 
  	{
		String inString = Config.getInternalFormat(FORMAT_TIME4_4, "HH:mm");
		String outString = Config.getExternalFormat(FORMAT_TIME4_4, "HHmm");
	
		Format externalFormat = new SimpleDateFormat(outString);
		Format internalFormat = new SimpleDateFormat(inString);
	
		_format(pipeline, FORMAT_TIME4_4, internalFormat, externalFormat);
  	}

  	public static final void formatTime4_6(IData pipeline)
  	throws ServiceException 
  	{
  		Format internalFormat = null;
  		Format externalFormat = null;
		String inStr = Config.getInternalFormat(FORMAT_TIME4_6, "HH:mm:ss");
		String outStr = Config.getExternalFormat(FORMAT_TIME4_6, "HHmmss");
    // PadDateFormat on both sides lets four-digit input pass: in the default direction "1230" is
    // parsed as "123000".
    externalFormat = new PadDateFormat( outStr );
    internalFormat = new PadDateFormat( inStr );
	
		_format(pipeline, FORMAT_TIME4_6, internalFormat, externalFormat);
  	}

  	public static final void formatTime4_8(IData pipeline)
  	throws ServiceException 
  	{
		  Format internalFormat = null;
  		Format externalFormat = null;
    internalFormat = new PadDateFormat( Config.getInternalFormat(FORMAT_TIME4_8, "HH:mm:ss.SS") );
    // With the default external pattern HHmmssSS, input "1230" is padded to "12300000" before
    // parsing.
    externalFormat = new PadDateFormat( Config.getExternalFormat(FORMAT_TIME4_8, "HHmmssSS") );

		_format(pipeline, FORMAT_TIME4_8, internalFormat, externalFormat);
  	}

  	public static final void formatTime6_6(IData pipeline)
  	throws ServiceException 
  	{
		// Plain SimpleDateFormat here, so external input must give all six digits; shorter input
		// fails the whole-input check in _format.
		Format externalFormat = new SimpleDateFormat(Config.getExternalFormat(FORMAT_TIME6_6, "HHmmss"));
		Format internalFormat = new SimpleDateFormat(Config.getInternalFormat(FORMAT_TIME6_6, "HH:mm:ss"));
		_format(pipeline, FORMAT_TIME6_6, internalFormat, externalFormat);
  	}
  
  	/**
  	 * Loads format.xml into the static table and stores the loaded data, or null when the file is
  	 * missing, under "data". Exceptions other than ServiceException are wrapped in one.
  	 */
  	public static final void init(IData pipeline)
  	throws ServiceException
  	{
  		try
  		{
  			ValuesEmulator.put(pipeline, "data", Config.load());
  		}
  		catch(ServiceException se)
  		{
  			throw se;
  		}
  		catch(Exception e)
  		{
  			throw new ServiceException(e);
  		}
  	}

	
	/**
	 * Returns the text that valueToValidate is built from: the original value in the default
	 * direction, or the external text with convertToString. It stays null when the service is
	 * disabled or the value is missing.
	 */
	public static Object _format( IData pipeline, ConfigKey key, Format internalFormat, Format externalFormat) {
		IDataCursor cur = pipeline.getCursor();
		Object toValidate = null;
		boolean isEnabled = Config.isEnabled(key);
		boolean applyFormat = Config.applyFormat(key);
		String value = null, formattedValue = null;
		Object obj = null;
		
		try {
			String tmp;
			boolean validate = false;
			boolean isValid = true;
			boolean isConvertToString = false;
			
			// Without a value the conversion is skipped, and formattedValue is written as null
			// with meetsFormat true.
			if (cur.first(IN_VALUE_KEY)) {
				value = (String)cur.getValue();
				formattedValue = value;
			}
			
			// Only "convertToString" in any case selects internal-to-external; any other value, or
			// none, parses external text and writes the internal form.
			if (cur.first(DIRECTION_KEY)) { // default converts external -> internal
				tmp = (String)cur.getValue();
				if ("convertToString".equalsIgnoreCase( tmp )) {
					isConvertToString = true;
				}
			}
			
			if (cur.first(VALIDATE_KEY)) { 
				tmp = (String)cur.getValue();
				if ("true".equalsIgnoreCase(tmp)) {
					validate = true;
				}
			}

			// When the service is disabled, the value passes through unchanged and meetsFormat is
			// "true".
			if (isEnabled && value != null) {
                ParsePosition pos = new ParsePosition( 0 );
				if (isConvertToString) {  // internal -> external
					// The positional parse returns null on failure instead of throwing, so the
					// null check turns that into a ParseException with a localized message.
					obj = internalFormat.parseObject(value, pos);
					if (obj == null) {
						String msg = templateMgr.getLogMsg( "EDICOR.000010.001000", value);
						throw new ParseException( msg, 0 );
					}
					// Without applyFormat, formattedValue keeps the original text, and the parse
					// only checks it.
					if (applyFormat) formattedValue = externalFormat.format( obj );
					toValidate = formattedValue;
				} else { // external -> internal
					toValidate = value;
					obj = externalFormat.parseObject(value, pos);
					if (obj == null) {
						String msg = templateMgr.getLogMsg( "EDICOR.000010.001000", value);
						throw new ParseException( msg, 0 );
					}
					if (applyFormat) formattedValue = internalFormat.format( obj );
				}
				
				// The parse must consume the whole value: with pattern HHmm, "1230x" stops at
				// index 4, and the message gets the value and position 5, the 1-based index of the
				// first unused character.
				if (value.length() != pos.getIndex()) {
					String[] args = { value, String.valueOf( pos.getIndex() +1 ) };
					String msg = templateMgr.getLogMsg( "EDICOR.000010.001001", args);
					throw new ParseException( msg, 0 );
				}
			}
			setValue( cur, OUT_VALUE_KEY, formattedValue );
			setValue( cur, MEETS_FORMAT_KEY, "true");
		} catch (ParseException e) {
			setValue( cur, OUT_VALUE_KEY, value );
			setValue( cur, MEETS_FORMAT_KEY, "false" );
			setValue( cur, ERR_MSG_KEY, e.getLocalizedMessage() );
		} finally {
			cur.destroy();
		}
		return toValidate;
	}


	protected static void log(String msg) 
	{
	}
}
