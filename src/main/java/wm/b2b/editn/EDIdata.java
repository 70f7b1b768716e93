/*
 * Splits EDI text into interchange, group and transaction records for X12, UN/EDIFACT and VDA.
 * Each interchange comes back as an IData with partner IDs, control numbers, errors and data.
 * buildEnvelope loops: init picks the standard and delimiters, getRecord cuts segments from the
 * _wrkStr window that getMore refills, and ICheader, GSheader and TXheader nest to consume each
 * envelope level. Every segment goes through append into in-memory or reservation-backed outputs,
 * which getStorage releases at each trailer. On unexpected input dumpBadData emits an error record
 * and resumes at the next plausible ISA, UNA or UNB. The cursor _idx, the delimiters and the UNA
 * text are shared by all steps.
 */
package wm.b2b.editn;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.edi.Util;
import com.wm.ff.parse.NodeUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Debug;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;


/**
 * Keeps all parsing state in unsynchronized instance fields that every method reads and moves, so
 * one instance serves one input on one thread, from construction through buildEnvelope.
 */
public class EDIdata {

	/**
	 * Standard codes returned by init and getStandard. VDA, X12 and UNEDIFACT share the values 3,
	 * 2 and 1 with the buffer codes TX, GS and IC below, so the two sets must not be mixed up in
	 * comparisons or switches.
	 */
	private final int VDA = 3; 
	
	private final int X12 = 2;
	
	private final int UNEDIFACT = 1;
	
	/**
	 * Buffer codes for append and getStorage: IC is the whole interchange, GS the current group
	 * rebuilt as its own interchange, and TX the current transaction written into a
	 * TransactionInfoSet.
	 */
	private final int IC = 1;
	
	private final int GS = 2;

	private final int TX = 3;
	
	/**
	 * Service that getTNID invokes to map a qualifier and identifier pair to a partner ID.
	 */
	private static final NSName GET_TNID = NSName.create("wm.b2b.editn:ediPartnerIDToTNPartnerID");
	
	/**
	 * Record, field, subfield and release characters start at the EDIFACT defaults. init and UNA
	 * segments replace them for each interchange, and getField, getRecord, append and pushback
	 * read them.
	 */
	private char _rDel = '\'';
	private char _fDel = '+';
	private char _sDel = ':';
	private char _relChar = '?';
	/**
	 * Starts as X12 and is overwritten by init before any record is read. When it is VDA,
	 * getRecord cuts fixed 128-character records instead of splitting on a delimiter.
	 */
	private int _stnd = X12;
	/**
	 * Standard name written into output records. ICheader sets it, and GSheader and TXheader
	 * refine it to UCS, VICS, EANCOM or ODETTE; a refinement stays until the next ICheader call.
	 */
	private String _standard = "X12";
	private String _versionString = "";
	/**
	 * Reservation agent of the thread that constructs the object, used by append for large
	 * outputs.
	 */
	private ReservationAgent ra = ReservationAgent.current();
	/**
	 * Reservations, their open output streams and running byte counts for the interchange and
	 * group outputs; the reservations stay null while output is buffered in ICsb and GSsb.
	 */
	private Reservation ICres = null;
	private OutputStream ICos = null;
	private int ICbc = 0;
	private Reservation GSres = null;
	private OutputStream GSos = null;
	private int GSbc = 0;
	/**
	 * Window of decoded input text, with _idx as the read cursor. getMore and pushback rebuild the
	 * string, so a saved index into it is only good until the next refill.
	 */
	private String _wrkStr = null;
	private InputStream _pis = null;
	private int _idx = 0;
	/**
	 * Set by getMore when the stream ends or fails, or when there is no stream and the window is
	 * used up; no read happens after that.
	 */
	private boolean _done = false;
	/**
	 * Validation errors for the current interchange. ICheader moves them into hasError at the
	 * trailer, and dumpBadData discards them in favour of its single error.
	 */
	private Vector errors = null;
	/**
	 * Characters appended so far plus one per segment; append compares three times this value with
	 * bigDocThreshold to decide when to switch to reservations. It is never reset during a parse.
	 */
	private long ttlCount = 0;
	/**
	 * Large-document threshold from the configuration; -1 keeps all output in memory.
	 */
	private long bigDocThreshold = Config.getLargeDocThreshold();
	private StringBuffer ICsb = new StringBuffer(5000);
	private StringBuffer GSsb = new StringBuffer(5000);
	/**
	 * Full UNA text including its terminator. It is put in front of each rebuilt interchange so
	 * its delimiters travel with it, and it is empty when the interchange has no UNA.
	 */
	private String UNAtext = "";

	/**
	 * Raw text of the current ISA or UNB, its control number and the current group header;
	 * GSheader and TXheader put these in front of the data to rebuild standalone envelopes.
	 */
	private String IC_header = null;
	private String IC_ctrl = null;
	private String GRP_header = null;
	/**
	 * Version from the current group, or for EDIFACT messages without a group from the first
	 * message; getVersion returns it.
	 */
	private String GRP_version = null;
	private String sdr_qual = null;
	private String rvr_qual = null;
	/**
	 * Partner IDs resolved by getTNID for the current interchange, or 24 zeros when unresolved;
	 * the UNB branch of buildEnvelope passes them to the agreement lookup.
	 */
	private String senderID, receiverID;
	/**
	 * Charset used to turn bytes into text and text back into bytes; it may change on the first
	 * read when detection is allowed.
	 */
	private String enc;
	/**
	 * groupOnly is set to false at the start of every buildEnvelope call and only ever assigned
	 * false afterwards, so group trailers always produce group output. needContent is its negation
	 * and controls whether edidata, _RID_ and transaction data are put into records.
	 */
	private boolean groupOnly = false;
	private boolean needContent = true;
	private long readCount = 0;
	private long writeCount = 0;
	/**
	 * Set when a UNA is read and cleared at its UNZ or when bad data is dumped. While it is set,
	 * init treats an ISA or a second UNA as an unknown envelope.
	 */
	private boolean hasUNA = false;
	/**
	 * True while an envelope is open and still needs its trailer. If input ends while it is set,
	 * the open record is turned into an "Unexpected end of data" error.
	 */
	private boolean expectMoreData = false;
	/**
	 * Whether the last delimited read ended at a record delimiter. append and pushback add _rDel
	 * only when it is true, and getRecord skips a delimiter only when it is true.
	 */
	private boolean foundDel = true;
	/**
	 * True when the caller gave no encoding. Only then may setEncoding replace the charset after
	 * inspecting the first read.
	 */
	private boolean useDefaultCS = true;

	private ResourceBundle resources = null;
	/**
	 * Two static lookups from UNB01 values to Java charset names: one by the encoding code in its
	 * fourth component, and one by the syntax identifier.
	 */
	private static Map<String,String> S00104toCharEncodingMap = new HashMap<String,String>();
	private static Map<String,String> SyntaxIdentifierCharEncodingMap = new HashMap<String,String>();
	static {
		// The syntax identifier table is consulted only when the encoding code yields no charset.
		SyntaxIdentifierCharEncodingMap.put("UNOC", "ISO-8859-1");
		SyntaxIdentifierCharEncodingMap.put("UNOD", "ISO-8859-2");
		SyntaxIdentifierCharEncodingMap.put("UNOE", "ISO-8859-5");
		SyntaxIdentifierCharEncodingMap.put("UNOF", "ISO-8859-7");
		SyntaxIdentifierCharEncodingMap.put("UNOG", "ISO-8859-3");
		SyntaxIdentifierCharEncodingMap.put("UNOH", "ISO-8859-4");
		SyntaxIdentifierCharEncodingMap.put("UNOI", "ISO-8859-6");
		SyntaxIdentifierCharEncodingMap.put("UNOJ", "ISO-8859-8");
		SyntaxIdentifierCharEncodingMap.put("UNOK", "ISO-8859-9");
		S00104toCharEncodingMap.put("1", "US-ASCII");
		S00104toCharEncodingMap.put("2", "US-ASCII");
		S00104toCharEncodingMap.put("3", "Cp500");
		S00104toCharEncodingMap.put("4", "Cp850");
		S00104toCharEncodingMap.put("5", "UTF-8");
		S00104toCharEncodingMap.put("6", "UTF-8");
		S00104toCharEncodingMap.put("7", "UTF-8");
		S00104toCharEncodingMap.put("8", "UTF-16");
	}

    /**
     * Uses the default encoding and allows charset detection on the first read.
     */
    public EDIdata(String str, InputStream is) {
    	this(str, is, null);
    }

    /**
     * str may hold text that is scanned before the stream is read; is may be null when str holds
     * the whole input.
     */
    public EDIdata(String str, InputStream is, String enc) {
    	
    	resources = ResourceBundle.getBundle("wm.b2b.editn.Resources");
        _wrkStr = str;
        _idx = 0;
        // Sixteen bytes of pushback room let getMore return the bytes of a character that was cut
        // off at the end of a read.
        _pis = (is == null) ? null : new PushbackInputStream(is, 16);
        ttlCount = 0;
        errors = new Vector(10);
        if (enc != null)
        	this.enc = enc;
        else 
        	this.enc = EDIDocTypeCommon.getEncoding();
        // Tests the parameter, not the field, so detection stays on exactly when the caller passed
        // no encoding.
        if (enc == null)
        	useDefaultCS = true;
        else
        	useDefaultCS = false;	
    }

	/**
	 * The order is record, field, subfield, release. A release character of ' ' turns escape
	 * handling off in getField.
	 */
	public void setDelimiters (char r, char f, char s, char rel) {
        _rDel = r;
        _fDel = f;
        _sDel = s;
        _relChar = rel;
    }

	public String getVersion () {
        return GRP_version;
    }

	public String getStandardString() {
        return _standard;
    }

	public int getStandard() {
        return _stnd;
    }

	public void setStandard(int stn) {
    	_stnd = stn;
	}
	
	public void setVersionString(String version) {
    	_versionString = version;
	}

	public String getVersionString() {
		return _versionString;
	}

	/**
	 * May differ from the constructor's value after detection in getMore or the UTF-8 fallback in
	 * buildEnvelope.
	 */
	public String getEncodingUsed() {
		return enc;
	}

	/**
	 * Returns null rather than an empty array when nothing is pending; the list itself is not
	 * cleared here.
	 */
	public IData[] getErrors () {

        if (errors.size() == 0)
            return null;
        IData[] id = new IData [errors.size()];
        errors.copyInto(id);
        return id;

    }

	public IData [] buildEnvelope () throws Exception {
		return buildEnvelope(false);
    }

	/**
	 * Matches a tag exactly or when it is followed by the field delimiter. With '*' as the
	 * delimiter, "GS" and "GS*X" match "GS" but "GSA*X" does not; null or empty input never
	 * matches.
	 */
	private boolean isRecord (String s, String str, char fDel) {
		if (s==null || s.length()==0 || str==null || str.length()==0)
			return false;
		if (str.equals(s))
			return true;
		if (s.startsWith(str + fDel))
			return true;
		return false;
	}
	
	/**
	 * Returns the interchange records in input order, including error records for data that could
	 * not be placed, or null when nothing was found.
	 */
	public IData [] buildEnvelope (boolean grpOnly) throws Exception {

    	// The argument is overwritten here, so groupOnly starts false and needContent true on
    	// every call.
    	grpOnly = false;
		groupOnly = grpOnly;
    	needContent = !groupOnly;
        Vector ic = new Vector(4);
        IData icdata = null;
		IData gsdata = null;
        IData[] ida = null;
        String str = "";
        int standardType = UNEDIFACT;
        int len = 0;
        int x = 0;
        int lp = 0;
		boolean badData = false;
		
		// Encoding two fixed bytes checks that enc names a supported charset; if it does not,
		// UTF-8 is used for all later conversions.
		byte[] tba = {67, 68};
		try {
			str = new String(tba, enc);
		} catch (UnsupportedEncodingException ue) {
			enc = "UTF-8";
		}
		
		// First read, which may use a larger buffer and lets setEncoding choose a charset.
		getMore(true);

		// Loops until the window is used up or until a VDA interchange sets lp to 25.
		do {

            // Each pass handles one envelope start. init returns 0 for text that starts no known
            // envelope, and getRecord returns an empty string when the window holds no record
            // delimiter.
            standardType = init();
            if (standardType == 0) {
				badData = true;
				str = ""; 
			}
			else {
				badData = false;
				str = getRecord();
			}
			
            // Both cases go through dumpBadData, which adds an error record to ic and leaves the
            // cursor at the next plausible envelope; lp is reset so the loop continues.
            if (badData || str.length() == 0) {
				String err = null;
				if (badData) {
					err = "Unknown Envelope";
				}
				else {
					err = "Unexpected large segment";
				}
				icdata = dumpBadData(null, ic, getStandard(), false, err);
				UNAtext = "";
				lp = 0;
				continue;
			}
            // ICheader takes the whole window as one VDA interchange, so an lp of 25 ends the loop
            // afterwards.
            if (standardType == VDA) {
				icdata = ICheader(str, ic, VDA);
                expectMoreData = false;
                lp = 25;
            }
            else if (isRecord(str, "ISA", _fDel)) {
                // X12 interchanges have no UNA, so leftover UNA text must not be put in front of
                // them.
                UNAtext = "";
                icdata = ICheader(str, ic, X12);
                lp = 0;

            } else if (isRecord(str, "UNB", _fDel)) {

                // Works out a charset name for the interchange. A code of ZZZ reads
                // mutuallyDefinedCharSet from the partners' agreement, and other codes go through
                // S00104toCharEncodingMap. When neither gives a name, the syntax identifier table
                // is tried.
                icdata = ICheader(str, ic, UNEDIFACT);
                String unbString = ValuesEmulator.getString(icdata, "edidata");
                String syntaxIdentifierComp = getField(unbString, 0, _fDel, 1);
                String characterEncoding = getField(syntaxIdentifierComp, 0, _sDel, 3);
               
                String encTemp = null;
        		if("ZZZ".equals(characterEncoding)){
        			IData tpaData = EDIDocTypeCommon.getTPAData(senderID, receiverID, null);	
        			String mutuallyDefinedEnc = (String)ValuesEmulator.get(tpaData, "mutuallyDefinedCharSet");
        			if (mutuallyDefinedEnc!=null){
        				encTemp = mutuallyDefinedEnc;
        			}
        		} else {
        			encTemp = S00104toCharEncodingMap.get(characterEncoding);
        		}
        		
        		if (encTemp==null){
        			String syntaxIdentifier = getField(syntaxIdentifierComp, 0, _sDel, 1);
        			encTemp = SyntaxIdentifierCharEncodingMap.get(syntaxIdentifier);
        		}

                lp = 0;

            } else if (str.startsWith("UNA")) {
            	// Locates the start of the UNA record so its terminator, the character after the
            	// eight returned by getRecord, can be read from the window. For a UNA at window
            	// position 3, _idx is 12 after the read, so offset is 12 - 8 - 1 = 3 and
            	// charAt(11) is the terminator.
            	int offset = (_idx > (str.length() + 1)) ? (_idx - str.length() - 1) : 0;
				// Sets the delimiters from the UNA again and stores it with its terminator in
				// UNAtext so rebuilt envelopes carry it; expectMoreData then requires a UNB to
				// follow.
				setDelimiters(_wrkStr.charAt(8 + offset), str.charAt(4), str.charAt(3), str.charAt(6));
				UNAtext = str + _wrkStr.charAt(8+offset);
				lp = 0;
				hasUNA = true;
				expectMoreData = true;
            }

        } while ((_wrkStr.length() - _idx) > 0 && lp < 25);

		// A UNA with no interchange after it is emitted as bad data together with its text.
		if (expectMoreData) {
			append(UNAtext, IC, false);
			dumpBadData(null, ic, getStandard(), true, "Unexpected end of data");
		}
		
        if (ic.size() > 0) {
            ida = new IData [ic.size()];
            ic.copyInto(ida);
        }

        return ida;
    }

	/**
	 * Returns null for a null id. A failing service call is only logged, after which the method
	 * returns whatever id the pipeline holds.
	 */
	public static String getTNID (String qualifier , String id ) {
    	IData pipe = IDataFactory.create();
		if (id==null) {
			return null;
		}

    	ValuesEmulator.put(pipe, "identifier" , id.trim());
    	ValuesEmulator.put(pipe, "qualifier" , qualifier );

    	try {
        	Service.doInvoke(GET_TNID, pipe);
		}
		catch (Exception e) {
			doLog("EDIFTN.000010.000704", new String[] {qualifier, id.trim(), e.toString()}, 1);
		}
	
    	String ret =  (String)ValuesEmulator.get(pipe, "id" );
		doLog("EDIFTN.000010.000725", new String[] {ret, qualifier, id.trim()}, 10);
    	return ret;

	}
	
	/**
	 * Gives the position of the next occurrence of test at or after _idx, or Integer.MAX_VALUE so
	 * callers can take the smallest of several searches. A match at window position 0 is also
	 * reported as Integer.MAX_VALUE.
	 */
	private int findValidEnv(String test) {
		if(_wrkStr == null || _wrkStr.length() == 0 || test == null || test.length() == 0)
			return Integer.MAX_VALUE;
		if ((_wrkStr.length() - _idx) < test.length())
			return Integer.MAX_VALUE;
		int index;
		if((index = _wrkStr.indexOf(test, _idx)) > 0)
			return index;
		else
			return Integer.MAX_VALUE;
	}
	
	/**
	 * Writes a chunk of skipped text into the interchange output without a delimiter and returns
	 * whether any bad data has been written so far. Until something has been written,
	 * whitespace-only chunks are dropped, so blanks between envelopes do not create an error
	 * record. addUNA puts pending UNA text in front once and then clears it.
	 */
	private boolean appendBadData(boolean hasData, String data, boolean addUNA) throws Exception {
		String s;
		boolean b = hasData;
		s = "";
		if(addUNA && UNAtext != null && UNAtext.length() > 0) {
			s = UNAtext;
			UNAtext = "";
		}
		s += data;
		if(!b) {
			if(s.trim().length() > 0) {
				append(s, IC, false, false);
				b = true;
			}
		}
		else {
			if(s.length() > 0) {
				append(s, IC, false, false);
				b = true;
			}
		}
		return b;
	}
	
	/**
	 * Skips unusable text up to the next envelope that looks valid, collects the skipped text in
	 * the interchange output and turns id into an error record. A new record is added to vt only
	 * when icdata is null; a record passed in is already in vt and is overwritten in place.
	 * dumpanyway forces the record even when only whitespace was skipped, and it keeps UNA text
	 * out of the skipped data.
	 */
	private IData dumpBadData(IData icdata, Vector vt, int standard, boolean dumpanyway, String whatError) throws Exception {
	
		boolean hasData = false;
		IData id = (icdata == null) ? IDataFactory.create() : icdata;
		// Dropping the UNA state lets init accept the next ISA or UNA.
		hasUNA = false;
		getMore();
		boolean finish = false;
		boolean findGoodData = false;
		String goodData = null;
		
		// Each pass finds the nearest ISA, UNA or UNB in the window and tests whether it really
		// starts an envelope.
		while(!finish && ((_wrkStr.length() - _idx) > 0)) {
			int newIndex = findValidEnv("ISA");
			goodData = "X12";
			int newUNAIndex = findValidEnv("UNA");
			if(newUNAIndex < newIndex) {
				newIndex = newUNAIndex;
				goodData = "UNA";
			}
			int newUNBIndex = findValidEnv("UNB");
			if(newUNBIndex < newIndex) {
				newIndex = newUNBIndex;
				goodData = "UNB";
			}
			
			// A candidate ISA counts as real only if the window reaches past its 106 fixed
			// characters and, splitting on the character at offset 105, the record after the ISA
			// starts with GS.
			if(newIndex < Integer.MAX_VALUE && "X12".equals(goodData)) {
				// Text before the candidate is bad data. Cutting the window to start at the
				// candidate resets _idx to 0 before the test reads from it.
				String b = _wrkStr.substring(_idx,newIndex);
				hasData = appendBadData(hasData, b, !dumpanyway);
				_wrkStr = _wrkStr.substring(newIndex);
				_idx = 0;
				getMore();
				if(_wrkStr.length() > 105) {
					char recordDel = _wrkStr.charAt(105);
					int i;
					if((i = getTestRecord(_idx, new String[] {"ISA"}, recordDel)) > 0 && (getTestRecord(i, new String[] {"GS"}, recordDel) > 0))
						findGoodData = true;
				} else {
					findGoodData = false;
				}
			}
			else if(newIndex < Integer.MAX_VALUE && "UNA".equals(goodData)) {
				// A candidate UNA is checked the same way: its ninth character is the terminator,
				// and the next record must be a UNB.
				String b = _wrkStr.substring(_idx,newIndex);
				hasData = appendBadData(hasData, b, !dumpanyway);
				_wrkStr = _wrkStr.substring(newIndex);
				_idx = 0;
				getMore();
				if(_wrkStr.length() > 8) {
					char recordDel = _wrkStr.charAt(8);
					int i;
					if((i = getTestRecord(_idx, new String[] {"UNA"}, recordDel)) > 0 && (getTestRecord(i, new String[] {"UNB"}, recordDel) > 0))
						findGoodData = true;
				} else {
					findGoodData = false;
				}
			}
			else if(newIndex < Integer.MAX_VALUE && "UNB".equals(goodData)) {
				// A candidate UNB has no UNA of its own, so the default apostrophe terminator is
				// used and the next record must be UNG or UNH.
				String b = _wrkStr.substring(_idx,newIndex);
				hasData = appendBadData(hasData, b, !dumpanyway);
				_wrkStr = _wrkStr.substring(newIndex);
				_idx = 0;
				getMore();
				char recordDel = '\'';
				int i;
				if((i = getTestRecord(_idx, new String[] {"UNB"}, recordDel)) > 0 && (getTestRecord(i, new String[] {"UNG","UNH"}, recordDel) > 0))
					findGoodData = true;
				else 
					findGoodData = false;
			}
			
			// On a confirmed envelope the cursor stays at its start so buildEnvelope parses it
			// next.
			if(findGoodData) {
				finish = true;
			}
			else {
				// Otherwise the false tag, three characters, is consumed as bad data so the next
				// search moves past it. With no candidate, all but the last two characters are
				// consumed, so a tag split across two reads can still be found after the refill;
				// fewer than three remaining characters are consumed whole.
				int l = _wrkStr.length();
				String s;
				
				if(newIndex < Integer.MAX_VALUE)
					s = _wrkStr.substring(_idx, _idx+3);
				else {
					if (l - _idx < 3) 
						s = _wrkStr.substring(_idx);
					else 
						s = _wrkStr.substring(_idx, (l - 2));
				}
	
				hasData = appendBadData(hasData, s, !dumpanyway);
				_idx += s.length();
			}
			
			if(!finish)
				getMore();
		}
		// The interchange output becomes the error record's data, and the group output is
		// discarded.
		Object o = getStorage(IC);
		getStorage(GS);
		UNAtext = "";
		// Existing keys are removed so a partly built interchange record carries only the error
		// fields; the zero partner IDs match the fallback used in ICheader.
		if(hasData || dumpanyway) {
			String[] keys = ValuesEmulator.getKeys(id);
			for(int i=0; i < keys.length; i++) {
				ValuesEmulator.remove(id, keys[i]);
			}
			
			String error = "Invalid data - [" + whatError + "]";
			IData[] errs = 
				new IData[] { 
					createError("", "", error)
				};
			ValuesEmulator.put(id, "hasError", errs);
			// Errors gathered before the failure are dropped, so the record reports only the
			// invalid-data error.
			errors.setSize(0);
			ValuesEmulator.put(id, "standard", _standard);
			ValuesEmulator.put(id, "SenderID", "000000000000000000000000"); 
			ValuesEmulator.put(id, "ReceiverID", "000000000000000000000000"); 
			ValuesEmulator.put(id, "SenderIdentifier", ""); 
			ValuesEmulator.put(id, "SenderQualifier", ""); 
			ValuesEmulator.put(id, "ReceiverIdentifier", ""); 
			ValuesEmulator.put(id, "ReceiverQualifier", ""); 
			ValuesEmulator.put(id, "EnvelopeID", ""); 
			ValuesEmulator.put(id, "InvalidData", error);
			if (needContent) {
				if (o instanceof String) {
					ValuesEmulator.put(id, "edidata", o);
				} else {
					ValuesEmulator.put(id, "_RID_", o);
				}
			}			
			if(icdata == null)
				vt.addElement(id);
		}
		expectMoreData = false;
		return id;
	}
	/**
	 * Reports whether any key occurs anywhere in s.
	 */
	private static boolean findKey(String s, String []str) {
		return findKey(s, str, false, null);
	}

	/**
	 * When _fDel is given, each key is tested with the delimiter appended. onlyStartsWith limits
	 * the test to the start of s; otherwise any position counts, so "XXISA" contains ISA. Null
	 * input gives false.
	 */
	private static boolean findKey(String s, String []str, boolean onlyStartsWith, String _fDel) {
		if (s==null || str==null || !(str instanceof String[])) 
			return false;
		for(int i=0; i < str.length; i++) {
			String testKey = (_fDel==null) ? str[i] : str[i] + _fDel;
			if(onlyStartsWith && s.startsWith(testKey)) {
				return true;
			}
			if(!onlyStartsWith && s.indexOf(testKey) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses one interchange whose header is s and reads the rest of it from the window. The
	 * record is added to vt first, so even a failing interchange stays in the result. Fields are
	 * found by position: getField index n is element n of the segment, because index 0 is the tag.
	 */
	private IData ICheader(String s, Vector vt, int standard) throws Exception {

        String name = null;
        IData id = IDataFactory.create();
        IC_header = s;
        GRP_header = null;
        vt.addElement(id);
        Vector nvt = new Vector(4);
        IData[] grp = null;
        TransactionInfoSet transactionInfoSet = null;
        int vsz = 0;
        int type = IC;
        int GScnt = 0;
		expectMoreData = true;
        // VDA has no delimited header fields. The control number is read from fixed columns 28 to
        // 32, and the whole window becomes one transaction and the interchange data.
        if (standard == VDA) {

			_standard = "VDA";
			ValuesEmulator.put(id, "version", getVersionString());
			IC_ctrl = s.substring(28, 33);
			ValuesEmulator.put(id, "EnvelopeID", IC_ctrl);
        }
        else if (standard == X12) {
        	_standard = "X12";
           // ISA05 and ISA07 are the qualifiers and ISA06 and ISA08 the identifiers. Unresolved
           // IDs fall back to 24 zeros so later steps still get a value.
           sdr_qual = getField(s, 0, _fDel, 5);
           rvr_qual = getField(s, 0, _fDel, 7);
		   String ISA06 = getField(s, 0, _fDel, 6);
		   String ISA08 = getField(s, 0, _fDel, 8);

		   senderID = getTNID(sdr_qual, ISA06);
		   if(senderID == null)
           	senderID = "000000000000000000000000";
           receiverID = getTNID(rvr_qual, ISA08);
           if(receiverID == null)
           	receiverID = "000000000000000000000000";
           ValuesEmulator.put(id, "SenderID", senderID); 
           ValuesEmulator.put(id, "ReceiverID", receiverID); 
           ValuesEmulator.put(id, "SenderIdentifier", ISA06); 
           ValuesEmulator.put(id, "SenderQualifier", sdr_qual); 
           ValuesEmulator.put(id, "ReceiverIdentifier", ISA08); 
           ValuesEmulator.put(id, "ReceiverQualifier", rvr_qual); 
           // ISA13 is the control number that IEA02 must repeat.
           IC_ctrl = getField(s, 0, _fDel, 13);
           ValuesEmulator.put(id, "EnvelopeID", IC_ctrl); 
           ValuesEmulator.put(id, "date", getField(s, 0, _fDel, 9)); 
           ValuesEmulator.put(id, "time", getField(s, 0, _fDel, 10)); 
           ValuesEmulator.put(id, "version", getField(s, 0, _fDel, 12)); 

           ValuesEmulator.put(id, "ACKrequested", getField(s, 0, _fDel, 14)); 
           ValuesEmulator.put(id, "testIndicator", getField(s, 0, _fDel, 15)); 
           
        }
        else {

           _standard = "UNEDIFACT";

           // UNB01 components: syntax identifier and syntax version at 0 and 1, and the values
           // stored as directory version and release at 2 and 4.
           String comp = getField(s, 0, _fDel, 1);
         
           String syntaxIdentifier = getField(comp, 0, _sDel, 0);
           String syntaxVersionNumber = getField(comp, 0, _sDel, 1);
           String directoryVersionNumber = getField(comp, 0, _sDel, 2);
           String syntaxReleaseNumber = getField(comp, 0, _sDel, 4);


           // UNB02 holds the identifier, the qualifier and optional internal IDs at components 2
           // and 3. When component 3 exists, both internal IDs are kept. Otherwise component 2, or
           // the identifier when component 2 is blank, is kept as the reverse routing ID.
           comp = getField(s, 0, _fDel, 2);
           sdr_qual = getField(comp, 0, _sDel, 1);
           String sdr_id = getField(comp, 0, _sDel, 0);
		   String senderInternalSubIdentification = getField(comp, 0, _sDel, 3);
		   if (senderInternalSubIdentification!=null) {
				String senderInternalIdentification = getField(comp, 0, _sDel, 2);
				ValuesEmulator.put(id , "SenderInternalIdentification"  , senderInternalIdentification);
				ValuesEmulator.put(id , "SenderInternalSubIdentification"  , senderInternalSubIdentification);

			} else {
				String psdr  = getField(comp, 0, _sDel, 2);
				if (psdr==null || psdr.trim().length()==0)
					psdr  = sdr_id;
				ValuesEmulator.put(id , "ReverseRouteSID"  , psdr);
			}
           senderID = getTNID(sdr_qual, sdr_id);
           if(senderID == null)
            	senderID = "000000000000000000000000";

           // UNB03 is split the same way for the receiver.
           comp = getField(s, 0, _fDel, 3);
           rvr_qual = getField(comp, 0, _sDel, 1);
           String rvr_id = getField(comp, 0, _sDel, 0);
		   String receiverInternalSubIdentification = getField(comp, 0, _sDel, 3);
		   if (receiverInternalSubIdentification!=null) {
				String receiverInternalIdentification = getField(comp, 0, _sDel, 2);
				ValuesEmulator.put(id , "ReceiverInternalIdentification"  , receiverInternalIdentification);
				ValuesEmulator.put(id , "ReceiverInternalSubIdentification"  , receiverInternalSubIdentification);

			} else {
				String prvr  = getField(comp, 0, _sDel, 2);
				if (prvr==null || prvr.trim().length()==0)
					prvr  = rvr_id;
				ValuesEmulator.put(id , "ReverseRouteRID"  , prvr);
			}
           receiverID = getTNID(rvr_qual, rvr_id);
           if(receiverID == null)
            	receiverID = "000000000000000000000000";

           ValuesEmulator.put(id, "SenderID", senderID); 
           ValuesEmulator.put(id, "ReceiverID", receiverID); 
           ValuesEmulator.put(id, "SenderIdentifier", sdr_id); 
           ValuesEmulator.put(id, "SenderQualifier", sdr_qual); 
           ValuesEmulator.put(id, "ReceiverIdentifier", rvr_id); 
           ValuesEmulator.put(id, "ReceiverQualifier", rvr_qual);
           ValuesEmulator.put(id , "SyntaxIdentifier"  , syntaxIdentifier );
           ValuesEmulator.put(id , "DirectoryVersionNumber"  , directoryVersionNumber );
           ValuesEmulator.put(id , "SyntaxReleaseNumber"  , syntaxReleaseNumber );
           ValuesEmulator.put(id , "SyntaxVersionNumber"  , syntaxVersionNumber );
           
           // UNB05 is the control reference that UNZ02 must repeat; UNB04 holds the date and the
           // time as two components.
           IC_ctrl = getField(s, 0, _fDel, 5);
           ValuesEmulator.put(id, "EnvelopeID", IC_ctrl); 
           comp = getField(s, 0, _fDel, 4);
           ValuesEmulator.put(id, "date", getField(comp, 0, _sDel, 0)); 
           ValuesEmulator.put(id, "time", getField(comp, 0, _sDel, 1)); 

           // UNB07 is stored as GroupType; UNB09 and UNB11 are stored as the acknowledgement
           // request and the test indicator.
           String gt = getField(s, 0, _fDel, 7);
           ValuesEmulator.put(id, "GroupType", gt);
           if("CONTRL".equals(gt))
           	groupOnly = false;
           ValuesEmulator.put(id, "ACKrequested", getField(s, 0, _fDel, 9)); 
           ValuesEmulator.put(id, "testIndicator", getField(s, 0, _fDel, 11)); 
        }
		
		if (standard == VDA) {
			// One TransactionInfoSet describes the whole VDA data. start is the set's size before
			// writing and length the bytes written. A version starting with 4927 gets type 4927_1,
			// and any other version uses its first four characters, so "4905_4" gives "4905".
			transactionInfoSet = new TransactionInfoSet();
			TransactionInfo transInfo = new TransactionInfo();
			transInfo.start = transactionInfoSet.getDataSize();
			transInfo.standard = getStandardString();
			transInfo.version = getVersionString();
			if(transInfo.version.startsWith("4927")) transInfo.type = "4927_1";
			else {
				transInfo.type = getVersionString().substring(0,4);
			}
			transInfo.DocumentID = IC_ctrl;
			// TX with ownBufferOnly writes only to the transaction set, so the window is appended
			// again below for the interchange output.
			append(_wrkStr, TX, true, false, transactionInfoSet);
			transInfo.length = transactionInfoSet.getDataSize() - transInfo.start;
			transactionInfoSet.appendInfo(transInfo);
			transactionInfoSet.closeOutputStream();
			ValuesEmulator.put(id, "transaction", transactionInfoSet);
			
			append(_wrkStr, IC, true, false);
			if (needContent) {
				Object o1 = getStorage(IC);
				if (o1 instanceof String) {
					ValuesEmulator.put(id, "edidata", o1);
				} else {
					ValuesEmulator.put(id, "_RID_", o1);
				}
			}
			return id;
		}

        // The header is validated before its text, with any UNA in front, starts the interchange
        // output.
        checkError(s, id);
		append(UNAtext+s, IC, false);

		boolean gotGS = false;
        // Reads segments until the trailer. Groups, messages and unexpected segments are handled
        // by nested calls that consume their own segments from the same window.
        while ((_wrkStr.length() - _idx) > 0) {

            String rec = getRecord();
            if (rec == null) continue;

            // The trailer closes the interchange. Messages placed directly under UNB are stored as
            // one transaction set; otherwise the collected group records are stored.
            if (((standard == X12) && isRecord(rec, "IEA", _fDel))
			||  ((standard == UNEDIFACT) && isRecord(rec, "UNZ", _fDel))) {
			
				if(rec.startsWith("UNZ")) {
					hasUNA = false;
				}
                if (type == TX) {
					name = "transaction";
					if (transactionInfoSet != null) {
						transactionInfoSet.closeOutputStream();
					}
					if (needContent) {
						ValuesEmulator.put(id, name, transactionInfoSet);
					}
                } else if ((vsz = nvt.size()) > 0) {
                    grp = new IData [vsz];
                    nvt.copyInto(grp);
                    ValuesEmulator.put(id, "group", grp);
                }
				append(rec, IC, false);
                if (needContent) {
	                Object o = getStorage(IC);
		            if (o instanceof String) {
			            ValuesEmulator.put(id, "edidata", o);
				    } else {
					    ValuesEmulator.put(id, "_RID_", o);
	    	        }
                }
				expectMoreData = false;
                // Field 2 of IEA or UNZ must equal the header control number. Field 1 must equal
                // the number of GS, UNG or UNH segments seen, and an unparsable count is compared
                // as 0. For example, UNZ+2 after two UNH segments passes.
                String cntr = getField(rec, 0, _fDel, 2);
                if ((cntr == null) || (!cntr.equals(IC_ctrl))) {
                    if (standard == X12)
                        errors.addElement(createError("/Values/ISA/ISA13", "CC" + getStandardString() + "-0050", "IC control number ISA13 (" + IC_ctrl + ") <> IEA02(" + cntr + ")"));
                    else
                        errors.addElement(createError("/Values/UNB/UNB05", "CC" + getStandardString() + "-0050", "IC control number UNB05 (" + IC_ctrl + ") <> UNZ02(" + cntr + ")"));
                }
                cntr = getField(rec, 0, _fDel, 1);
                cntr = (cntr == null) ? null : cntr.trim();
                int c = 0;
                try {
                       c = Integer.parseInt(cntr);
                }
                catch (NumberFormatException nf) {
                }
                if (c != GScnt) {
                	if (standard == X12)
                		errors.addElement(createError("/Values/ISA/IEA/IEA01", "CC" + getStandardString() + "-0060", "Actual group count (" + GScnt + ") doesn't match with IEA01 (" + c + ")"));
	            	else
            		    errors.addElement(createError("/Values/UNB/UNZ/UNZ01", "CC" + getStandardString() + "-0060", "Actual group count (" + GScnt + ") doesn't match with UNZ01 (" + c + ")"));
                }
                // Pending errors move into hasError, and the list is cleared for the next
                // interchange.
                IData[] err = getErrors();
                if (err != null) {
                    errors.setSize(0);
                    ValuesEmulator.put(id, "hasError", err);
                }
                break;

            }
            else if ((standard == X12) &&  isRecord(rec, "GS", _fDel)) {
                // The X12 group count is raised before GSheader and the UNG count after it. A
                // false return means GSheader has already turned this record into an error record,
                // so it is returned as it is.
                type = IC;
                gotGS = true;
                GScnt++;
                if (!GSheader(rec, nvt, X12, id)) {
                	return id;
                }
            }
            else if ((standard == UNEDIFACT) && isRecord(rec, "UNG", _fDel)) {
                if (!GSheader(rec, nvt, UNEDIFACT, id)) {
                	return id;
                }
                GScnt++;
                type = GS;
            }
            else if ((standard == UNEDIFACT) && isRecord(rec, "UNH", _fDel)) {
				// Messages directly under UNB share one TransactionInfoSet. The group buffer that
				// their segments also fill is discarded, because there is no group to rebuild.
				if (transactionInfoSet == null) {
					transactionInfoSet = new TransactionInfoSet();
				}
                if (!TXheader(rec, nvt, UNEDIFACT, id, id, true, transactionInfoSet)) {
                	return id;
                }
				getStorage(GS);
                GScnt++;
                type = TX;
            }
            else if ((standard == X12) && isRecord(rec, "TA1", _fDel) && !gotGS) {
                // A TA1 before any group is skipped without being counted or copied to any output.
                continue;
            }
            else {
				// Any other segment ends the interchange as bad data. A segment containing ISA,
				// UNA or UNB is pushed back so dumpBadData can resume on it; other segments are
				// kept in the error data.
				boolean needpushback = findKey(rec, new String[] {"ISA", "UNA", "UNB"});
				if(needpushback) {
					pushback(rec);
				}
				else {
					append(rec, IC, false);
				}
				// An empty record means getRecord found no delimiter in the window.
				String err = (rec.length() == 0) ? "Unexpected large segment" : "Unexpected segment: " + rec;

				if (transactionInfoSet != null) {
					transactionInfoSet.closeOutputStream();
				}

				return dumpBadData(id, vt, getStandard(), true, err);
            }
        }

		// The window ran out before the trailer arrived.
		if (expectMoreData) {
			if (transactionInfoSet != null) {
				transactionInfoSet.closeOutputStream();
			}
			return dumpBadData(id, vt, getStandard(), true, "Unexpected end of data");
		}

		// EDIFACT interchanges report the version of the group or of the first message.
		UNAtext = "";
		ValuesEmulator.put(id, "standard", _standard);
        if (standard == UNEDIFACT) {
           ValuesEmulator.put(id, "version", GRP_version);
        }
        return id;
    }
    
    /**
     * Builds one entry for the errors list.
     */
    private IData createError(String path, String code, String msg) {    
    	IData er = IDataFactory.create();
	    ValuesEmulator.put(er, "pathName", path);
    	ValuesEmulator.put(er, "errorCode", code);
	    ValuesEmulator.put(er, "errorMessage", msg);	
		return er;
	}

    /**
     * Parses one group whose header is s, adds its record to vt and consumes segments up to its GE
     * or UNE. The group is also written out as a standalone interchange: the interchange header
     * goes into the group output only, and a synthetic IEA or UNZ with count 1 closes it. Returns
     * false after turning ICInfo into an error record, which tells ICheader to stop.
     */
    private boolean GSheader(String s, Vector vt, int standard, IData ICInfo) throws Exception {

        IData id = IDataFactory.create();
        GRP_header = s;
        vt.addElement(id);

        Vector nvt = new Vector(4);
        int vsz = 0;
        int type = IC;
        int GScnt = 0;
        String gCtrl = null;
		boolean needStartTransaction = true;
		TransactionInfoSet transactionInfoSet = null;
		
        if (standard == X12) {
            // GS02 and GS03 are stored as SenderID and ReceiverID without a partner lookup. GS06
            // is the control number, and GS04 and GS05 are the date and the time.
            ValuesEmulator.put(id, "SenderID", getField(s, 0, _fDel, 2)); 
            ValuesEmulator.put(id, "ReceiverID", getField(s, 0, _fDel, 3)); 
            gCtrl = getField(s, 0, _fDel, 6);
            ValuesEmulator.put(id, "date", getField(s, 0, _fDel, 4)); 
            ValuesEmulator.put(id, "time", getField(s, 0, _fDel, 5)); 

            GRP_version = getField(s, 0, _fDel, 8);
			if (GRP_version == null)
				GRP_version = "";

            // GS08 carries an optional UCS/VICS marker after the six-character version code
            if (GRP_version.length() > 6) {
            	// For example, "004010VICS" sets VICS and leaves "4010"; a plain "004010" also
            	// gives "4010" through the shorter branch.
            	if (GRP_version.charAt(6) == 'U' || GRP_version.charAt(6) == 'u') {
            		_standard = "UCS";
            	}
            	if (GRP_version.charAt(6) == 'V' || GRP_version.charAt(6) == 'v') {
            		_standard = "VICS";
            	}
                GRP_version = GRP_version.substring(2, 6);
            }
            else if (GRP_version.length() > 2)
                GRP_version = GRP_version.substring(2);
        } 
        else {

			 // UNG02 and UNG03 keep only their first component. UNG05 is the control reference,
			 // and UNG04 holds the date and the time.
			 String comp = getField(s, 0, _fDel, 2);
			 ValuesEmulator.put(id, "SenderID", getField(comp, 0, _sDel, 0) ); 
			 comp = getField(s, 0, _fDel, 3);
			 ValuesEmulator.put(id, "ReceiverID", getField(comp, 0, _sDel, 0) ); 

            gCtrl = getField(s, 0, _fDel, 5);
			comp = getField(s, 0, _fDel, 4);
            ValuesEmulator.put(id, "date", getField(comp, 0, _sDel, 0));
            ValuesEmulator.put(id, "time", getField(comp, 0, _sDel, 1)); 
           
			String std = getField(s, 0, _fDel, 6);


			// UNG07 gives the version. Component 1 is used alone when it has three or more
			// characters. Otherwise a component 0 of two or more characters that parses to 1
			// through 99 is put in front of it, or is used alone when UNG06 is OD. For example,
			// "12:1" gives "121", or "12" under OD, while "D:96A" stays "96A".
			comp = getField(s, 0 , _fDel, 7);
			String vr = getField(comp ,0 ,_sDel, 1);
			if (vr!=null && vr.length() < 3) {
				String rl = getField(comp ,0 ,_sDel, 0);
				if (rl!=null && rl.length() > 1) {
					int ri = 0;
					try {
						ri = Integer.parseInt(rl);
					}
					catch (NumberFormatException nf) {
					}
					if (ri > 0 && ri < 100 ) {
						if ("OD".equals(std))
							vr = rl;
						else
							vr = rl + vr;
					}
				}
			}
			GRP_version = vr;
        }
        	
        // GS01 or UNG01 is the group type; FA and CONTRL groups set groupOnly to false.
        String gt = getField(s, 0, _fDel, 1);
        ValuesEmulator.put(id, "GroupType", gt);
        if("FA".equals(gt) || "CONTRL".equals(gt))
            groupOnly = false;

        // The group record carries the interchange control number as EnvelopeID, which TXheader
        // copies into each transaction.
        ValuesEmulator.put(id, "EnvelopeID", IC_ctrl);
        ValuesEmulator.put(id, "GroupID", gCtrl);

        checkError(s, id);
		// The interchange header goes into the group output only, while the group header goes into
		// both the group and the interchange outputs.
		append(UNAtext+IC_header, GS, true);
		append(s, GS, false);
		  
        while ((_wrkStr.length() - _idx) > 0) {

            String rec = getRecord();
			// GE counts as a trailer only after at least one ST, so an X12 group without
			// transactions falls to the unexpected-segment branch; UNE is accepted at any point.
			if ((!needStartTransaction && ((standard == X12) && isRecord(rec, "GE", _fDel)))
			||  ((standard == UNEDIFACT) && isRecord(rec, "UNE", _fDel))) {
				
                if(!groupOnly) {
					// The group output gets its trailer plus a synthetic IEA or UNZ with count 1
					// and the outer control number, which makes it a complete interchange.
					append(rec, GS, false);
					if (standard == X12) {
						append("IEA"+_fDel+"1"+_fDel+IC_ctrl, GS, true);
					}
					else {
						append("UNZ"+_fDel+"1"+_fDel+IC_ctrl, GS, true);
					}
                    if (needContent) {
	                    Object o3 = getStorage(GS);
		                if (o3 instanceof String) {
			                ValuesEmulator.put(id, "edidata", o3);
				        } else {
					        ValuesEmulator.put(id, "_RID_", o3);
    	                }
                    }
					if (transactionInfoSet != null) {
						transactionInfoSet.closeOutputStream();
					}
                    if (needContent) {
	                    ValuesEmulator.put(id, "transaction", transactionInfoSet); 
                    }
					
	                // Trailer field 2 must equal the group control number. Field 1 must be 1 to 6
	                // digits and must equal the number of ST or UNH segments. A malformed count
	                // records its own error and is then compared as 0, so a group with
	                // transactions also reports a count mismatch.
	                String cntr = getField(rec, 0, _fDel, 2);
		            if ((cntr == null) || (!cntr.equals(gCtrl))) {
						if (standard == X12) {	
							errors.addElement(createError("/Values/ISA/GS/GS06", "CC" + getStandardString() + "-0030", "Function group control number not match. GS06(" + gCtrl + ") <> GE02(" + cntr + ")"));
						}
						else {
							errors.addElement(createError("/Values/UNB/UNG/UNG05", "CC" + getStandardString() + "-0030", "Function group control number not match. UNG05(" + gCtrl + ") <> UNE02(" + cntr + ")"));
						}
		            }

	                cntr = getField(rec, 0, _fDel, 1);
	                cntr = (cntr == null) ? null : cntr.trim();
					int c = 0;
	                try {
	                	c = checkPositiveNumber(cntr, 1, 6);
		            }
    	            catch (NumberFormatException nf) {
    	               if (standard == X12) {
			           		errors.addElement(createError("/Values/ISA/GS/GE/GE01", "CC" + getStandardString() + "-0040", "GE01 (" + cntr + ") " + nf.getMessage()));
        	           }
            	       else {
        		   		   errors.addElement(createError("/Values/UNB/UNG/UNE/UNE01", "CC" + getStandardString() + "-0040", "UNE01 (" + cntr + ") " + nf.getMessage()));
					   }
                    }
	                if (c != GScnt) {
						if (standard == X12) {	
		               		errors.addElement(createError("/Values/ISA/GS/GE/GE01", "CC" + getStandardString() + "-0040", "Actual document count (" + GScnt + ") doesn't match with GE01 (" + c + ")"));
	        	       }
		               else {
    	    	   			errors.addElement(createError("/Values/UNB/UNG/UNE/UNE01", "CC" + getStandardString() + "-0040", "Actual document count (" + GScnt + ") doesn't match with UNE01 (" + c + ")"));
	        	       }
                    }

                }
                break;
            }
            else if ((standard == X12) && isRecord(rec, "ST", _fDel)) {
				// Transactions in the group share one TransactionInfoSet, created on the first ST
				// or UNH.
				needStartTransaction = false;
				if (transactionInfoSet == null) {
					transactionInfoSet = new TransactionInfoSet();
				}
                if (!TXheader(rec, nvt, X12, id, ICInfo, false, transactionInfoSet)) {
                	return false;
                }
                GScnt++;
            }
            else if ((standard == UNEDIFACT) && isRecord(rec, "UNH", _fDel)) {
				needStartTransaction = false;
				if (transactionInfoSet == null) {
					transactionInfoSet = new TransactionInfoSet();
				}
                if (!TXheader(rec, nvt, UNEDIFACT, id, ICInfo, false, transactionInfoSet)) {
                	return false;
                }
                GScnt++;
            }
            else {

				// An unexpected segment ends the whole interchange: dumpBadData rewrites ICInfo
				// into an error record. A segment containing ISA, UNA or UNB is pushed back first
				// so scanning restarts on it.
				boolean needpushback = findKey(rec, new String[] {"ISA", "UNA", "UNB"});
				if(needpushback) {
					pushback(rec);
				}
				else {
					append(rec, GS, false);
				}
				String err = (rec.length() == 0) ? "Unexpected large segment" : "Unexpected segment: " + rec;

				dumpBadData(ICInfo, vt, getStandard(), true, err);
				if (transactionInfoSet != null) {
					transactionInfoSet.closeOutputStream();
				}
				return false;
            }

        }

        // Reached after the trailer and also when the window runs out first; in that case ICheader
        // reports the end of data.
        ValuesEmulator.put(id, "standard", _standard); 

        ValuesEmulator.put(id, "version", GRP_version); 

        return true;
    }

    /**
     * Consumes one transaction from header s to its SE or UNT and writes it into
     * transactionInfoSet as a standalone interchange. It then appends a TransactionInfo with the
     * transaction's offset and length in the set. info is the group record, or the interchange
     * record when fromICheader is true, and supplies the partner, envelope, date and time values.
     * Returns false after dumpBadData has turned ICInfo into an error record.
     */
    private boolean TXheader(String s, Vector vt, int standard, IData info, IData ICInfo, boolean fromICheader, TransactionInfoSet transactionInfoSet) throws Exception {

		TransactionInfo transInfo = new TransactionInfo();
		// start is the set's size before this transaction, so start and length later locate its
		// bytes among the other transactions.
		transInfo.start = transactionInfoSet.getDataSize();
		transInfo.SenderID = (String) ValuesEmulator.get(info , "SenderID");
		transInfo.ReceiverID = (String) ValuesEmulator.get(info , "ReceiverID");
		transInfo.EnvelopeID = (String) ValuesEmulator.get(info , "EnvelopeID");
		String gID = null;
		// Without a group, the interchange control number also serves as GroupID.
		if (fromICheader) {
			gID = (String) ValuesEmulator.get(info, "EnvelopeID");
		} else {
			gID = (String) ValuesEmulator.get(info, "GroupID");
		}
		transInfo.GroupID = gID;
		transInfo.date = (String) ValuesEmulator.get(info, "date");
		transInfo.time = (String) ValuesEmulator.get(info, "time");

		String num = null;

        if (standard == X12) {


            // ST01 is the transaction type and ST02 the control number that SE02 must repeat; the
            // version comes from the group's GS08.
            transInfo.type = getField(s, 0, _fDel, 1);
            transInfo.version = GRP_version;

            num = getField(s, 0, _fDel, 2);
            transInfo.DocumentID = num;

        }
        else {



			transInfo.ReverseRouteSID = (String) ValuesEmulator.get ( info , "ReverseRouteSID" );
			transInfo.ReverseRouteRID = (String) ValuesEmulator.get ( info , "ReverseRouteRID" );

			transInfo.SenderInternalIdentification= (String) ValuesEmulator.get ( info , "SenderInternalIdentification" );
			transInfo.SenderInternalSubIdentification= (String) ValuesEmulator.get ( info , "SenderInternalSubIdentification" );
			transInfo.ReceiverInternalIdentification = (String) ValuesEmulator.get ( info , "ReceiverInternalIdentification" );
			transInfo.ReceiverInternalSubIdentification = (String) ValuesEmulator.get ( info , "ReceiverInternalSubIdentification" );

			// UNH02 components: type at 0, version and release at 1 and 2, agency at 3 and
			// association code at 4. An association code starting with EAN or the agency EN marks
			// EANCOM, and the agency OD marks ODETTE; the agency check runs second and wins.
			String comp = getField(s, 0, _fDel, 2);
			transInfo.type = getField(comp,0,_sDel,0);

			String st = getField(comp,0,_sDel,4);
			if (st!=null && st.length() > 2 && st.substring(0,3).equalsIgnoreCase("EAN"))
				_standard = "EANCOM";
			st = getField(comp,0,_sDel,3);
			if (st!=null) {
				if (st.equals("EN"))
					_standard = "EANCOM";
				if (st.equals("OD"))
					_standard = "ODETTE";
			}

			String ver = null;
			// ODETTE uses component 1 alone. Otherwise a release of under three characters gets
			// the version put in front when the version parses to 1 through 99: version "10" with
			// release "1" gives "101", and "96A" is already long enough. A one-character numeric
			// version, as in "2:2" giving "22", is put in front only while the
			// EDIDisableCONTRLVersion property is not "true".
			if ("ODETTE".equals(_standard)) {
				ver = getField(comp,0,_sDel,1);
			}
			else {
				ver = getField(comp,0,_sDel,2);
				if (ver!=null && ver.length() < 3) {
					String rel = getField(comp,0,_sDel,1);
					if (rel!=null) {
						if (rel.length() > 1 ) {
							int ri = 0;
							try {
								ri = Integer.parseInt(rel);
							}
							catch (NumberFormatException nf) {
							}
							if (ri > 0 && ri < 100 ) {
								ver = rel + ver;
							}
						}
						if (!"true".equals(System.getProperty("EDIDisableCONTRLVersion")) && rel.length() == 1) {
							int ri = 0;
							try {
								ri = Integer.parseInt(rel);
							}
							catch (NumberFormatException nf) {
							}
							if (ri > 0 && ri < 100 ) {
								ver = rel + ver;
							}
						}
					}
				}
			}
			transInfo.version = ver;
			// Fills GRP_version only when it is still null.
			if (GRP_version == null)
				GRP_version = ver;
			num = getField(s, 0, _fDel, 1);
			transInfo.DocumentID = num;

        }
		transInfo.standard = _standard;

		// The transaction output starts with the UNA text, the interchange header and any group
		// header, joined by the record delimiter, followed by the transaction header.
		if (GRP_header==null) {
			append(UNAtext+IC_header, TX, true, transactionInfoSet);
		}
		else {
			append(UNAtext+IC_header+_rDel+GRP_header, TX, true, transactionInfoSet);
		}
		append(s, TX, false, transactionInfoSet);

        // counts includes the header and every segment read, the trailer too, to match SE01 or
        // UNT01; for example, ST, BEG and SE give 3.
        int counts = 1;
        int cnt = 0;
        while ((_wrkStr.length() - _idx) > 0) {

            String str = getRecord();
			counts++;

            // Checks SE02 against ST02 and SE01 against counts. It then closes the standalone copy
            // with GE and IEA, each with count 1, and records the transaction's length.
            if ((standard == X12) && isRecord(str, "SE", _fDel)) {
				append(str, TX, false, transactionInfoSet);
                String cntr = getField(str, 0, _fDel, 2);
                if ((num == null) || (cntr == null) || (!num.equals(cntr))) {
                    if (standard == X12) {
			           errors.addElement(createError("/Values/ISA/GS/ST/ST02", "CC" + getStandardString() + "-0020", "Document control number doesn't match. ST02(" + num + ") <> SE02(" + cntr + ")"));
                    }
                    else {
						String msgpath = (GRP_header == null) ? "/Values/UNB/UNH/UNH01" : "/Values/UNB/UNG/UNH/UNH01";
			           errors.addElement(createError(msgpath, "CC" + getStandardString() + "-0020", "Document control number doesn't match. UNH01(" + num + ") <> UNT02(" + cntr + ")"));
                    }
                }
        
                cntr = getField(str, 0, _fDel, 1);
				int c = 0;
                try {
                    c = Integer.parseInt(cntr);
                }
                catch (NumberFormatException nf) {
                }
                if (c != counts) {
                    if (standard == X12) {
                        errors.addElement(createError("/Values/ISA/GS/ST/SE/SE01", "CC" + getStandardString() + "-0010", "Document segment count error (actual count is: " + counts + " SE01=" + cntr + ").Control Number: " + num));
                    }
                    else {
						String msgpath = (GRP_header == null) ? "/Values/UNB/UNH/UNT/UNT01" : "/Values/UNB/UNG/UNH/UNT/UNT01";
                        errors.addElement(createError(msgpath, "CC" + getStandardString() + "-0010", "Document segment count error (actual count is: " + counts + " UNT01=" + cntr + ").Control Number: " + num));
                    }
                }

                // The trailers are built from the group ID and the outer control number; without a
                // group, only UNZ is added.
                if (standard == X12)
	                append("GE"+_fDel+"1"+_fDel+gID+_rDel+"IEA"+_fDel+"1"+_fDel+IC_ctrl, TX, true, transactionInfoSet);
                else if (fromICheader || (gID == null))
                	append("UNZ"+_fDel+"1"+_fDel+IC_ctrl, TX, true, transactionInfoSet);
                else
	                append("UNE"+_fDel+"1"+_fDel+gID+_rDel+"UNZ"+_fDel+"1"+_fDel+IC_ctrl, TX, true, transactionInfoSet);

				transInfo.length = transactionInfoSet.getDataSize() - transInfo.start;
				transactionInfoSet.appendInfo(transInfo);
				break;
            }
            else if ((standard == X12) && isRecord(str, "AK1", _fDel)) {
				// AK1 and AK9 capture the acknowledged group type, control number and status for
				// functional acknowledgements.
				append(str, TX, false, transactionInfoSet);
				transInfo.FGControlNumber = getField(str, 0, _fDel, 2);
				transInfo.FGGroupType = getField(str, 0, _fDel, 1);
            }
            else if ((standard == X12) && isRecord(str, "AK9", _fDel)) {
				append(str, TX, false, transactionInfoSet);
				transInfo.FGAckStatus = getField(str, 0, _fDel, 1);
            }

            else if ((standard == UNEDIFACT) && !_standard.equals ( "ODETTE" ) && isRecord(str, "UCI", _fDel)) {
				// In these messages UCI fields 1 and 4 are kept; ODETTE uses UNI fields 1 and 2
				// instead.
				append(str, TX, false, transactionInfoSet);
				transInfo.FGControlNumber = getField(str, 0, _fDel, 1);
				transInfo.FGAckStatus = getField(str, 0, _fDel, 4);
            }

            else if ( (standard == UNEDIFACT) && _standard.equals ( "ODETTE" ) && isRecord(str, "UNI", _fDel)) {
				append(str, TX, false, transactionInfoSet);
				transInfo.FGControlNumber = getField(str, 0, _fDel, 1);
				transInfo.FGAckStatus = getField(str, 0, _fDel, 2);
            }
           
            else if ((standard == UNEDIFACT) && isRecord(str, "UNT", _fDel)) {
				// Applies the same checks as the SE branch to UNH01 against UNT02 and to UNT01
				// against counts. Without a group header, the error paths leave out UNG.
				append(str, TX, false, transactionInfoSet);
                String cntr = getField(str, 0, _fDel, 2);
                if ((num == null) || (cntr == null) || (!num.equals(cntr))) {
                    if (standard == X12) {
						errors.addElement(createError("/Values/ISA/GS/ST/ST02", "CC" + getStandardString() + "-0020", "Document control number doesn't match. ST02(" + num + ") <> SE02(" + cntr + ")"));
                    }
                    else {
						String msgpath = (GRP_header == null) ? "/Values/UNB/UNH/UNH01" : "/Values/UNB/UNG/UNH/UNH01";
                        errors.addElement(createError(msgpath, "CC" + getStandardString() + "-0020", "Document control number doesn't match. UNH01(" + num + ") <> UNT02(" + cntr + ")"));
                    }
                }
        
                cntr = getField(str, 0, _fDel, 1);
                int c = 0;
                try {
                        c = Integer.parseInt(cntr);
                }
                catch (NumberFormatException nf) {
                }
                if(c != counts) {
                    if (standard == X12) {
                        errors.addElement(createError("/Values/ISA/GS/ST/SE/SE01", "CC" + getStandardString() + "-0010", "Document segment count error (actual count is: " + counts + " SE01=" + cntr + ").Control Number: " + num));
                    }
                    else {
						String msgpath = (GRP_header == null) ? "/Values/UNB/UNH/UNT/UNT01" : "/Values/UNB/UNG/UNH/UNT/UNT01";
                        errors.addElement(createError(msgpath, "CC" + getStandardString() + "-0010", "Document segment count error (actual count is: " + counts + " UNT01=" + cntr + ").Control Number: " + num));
                    }
                }

                if (standard == X12)
					append("GE"+_fDel+"1"+_fDel+gID+_rDel+"IEA"+_fDel+"1"+_fDel+IC_ctrl, TX, true, transactionInfoSet);
                else if (fromICheader || (gID == null))
                	append("UNZ"+_fDel+"1"+_fDel+IC_ctrl, TX, true, transactionInfoSet);
                else
	                append("UNE"+_fDel+"1"+_fDel+gID+_rDel+"UNZ"+_fDel+"1"+_fDel+IC_ctrl, TX, true, transactionInfoSet);

				transInfo.length = transactionInfoSet.getDataSize() - transInfo.start;
				transactionInfoSet.appendInfo(transInfo);
				break;
            }
            else {
            	// An empty record, meaning no delimiter was found, or one starting with an
            	// envelope tag and the field delimiter ends the transaction as bad data; anything
            	// else is body text.
            	boolean error = false;
		        if (str.length() > 0) {
					if(standard == X12)
		                error = findKey(str, new String[] {"ISA", "IEA", "GE", "GS", "ST"}, true, new String((new char[] {_fDel})));
					else
						error = findKey(str, new String[] {"UNA", "UNB", "UNZ", "UNG", "UNE", "UNH"}, true, new String((new char[] {_fDel})));
				}
				else {
					error = true;
				}
				if (error) {
					boolean needpushback = findKey(str, new String[] {"ISA", "UNA", "UNB"});
					if(needpushback) {
						pushback(str);
					}
					else {
						append(str, TX, false, transactionInfoSet);
					}
					String err = (str.length() == 0) ? "Unexpected large segment" : "Unexpected segment: " + str;

					dumpBadData(ICInfo, vt, getStandard(), true, err);
					transactionInfoSet.closeOutputStream();
					return false;
				}
				append(str, TX, false, transactionInfoSet);
            }
        }
        return true;
    }

    /**
     * Shortest form: the record delimiter is added and no transaction set is used.
     */
    private void append(String s, int type, boolean ownBufferOnly) throws IOException, ReservationException {
    	append(s, type, ownBufferOnly, null);
    }

    /**
     * Adds the delimiter; the set is written only when type is TX.
     */
    private void append(String s, int type, boolean ownBufferOnly, TransactionInfoSet transactionInfoSet) throws IOException, ReservationException {
    	append(s, type, ownBufferOnly, true, transactionInfoSet);
    }

    /**
     * Lets callers leave out the delimiter for IC and GS writes.
     */
    private void append(String s, int type, boolean ownBufferOnly, boolean addDel) throws IOException, ReservationException {
    	append(s, type, ownBufferOnly, addDel, null);
    }

	/**
	 * Copies one segment into the outputs selected by type. TX writes to the transaction set and,
	 * unless ownBufferOnly, also to the group and interchange outputs. GS writes to the group and,
	 * unless ownBufferOnly, to the interchange. IC writes to the interchange only. The record
	 * delimiter follows only when addDel is set and the last read found one.
	 */
	private void append(String s, int type, boolean ownBufferOnly, boolean addDel, TransactionInfoSet transactionInfoSet) throws IOException, ReservationException {

        // Counts one extra character per segment for its delimiter, whether it is written or not.
        ttlCount += (s.length() + 1);
		if (type == TX) {
			if (addDel && foundDel) {
				transactionInfoSet.appendData( (s + _rDel).getBytes(enc));
			} else {
				transactionInfoSet.appendData( s.getBytes(enc) );
			}
		}
        // small documents are buffered in memory, large ones go to reservations
        if((ICres == null) &&
            (bigDocThreshold == -1 || bigDocThreshold > (ttlCount * 3))) {

            // Memory mode applies while no interchange reservation exists and the threshold is -1
            // or more than three times ttlCount; with a threshold of 3,000,000, the switch happens
            // once ttlCount reaches 1,000,000. TX falls through to GS and GS to the interchange
            // append below, which is how one call fills several outputs.
            switch (type) {
            case IC:
            	break;
			case TX:
                if(ownBufferOnly) return;
            case GS:
                GSsb.append(s);
				if (addDel && foundDel) {
					GSsb.append(_rDel);
				}
                if(ownBufferOnly) return;
                break;
            default: return;
            }

            ICsb.append(s);
			if (addDel && foundDel) {
				ICsb.append(_rDel);
			}
            return;
        }

        // In reservation mode, the first write creates the reservation and flushes what the
        // StringBuffer held. Every write then grows the reservation by its byte count plus one.
        byte[] ba = null;
        try {

            switch (type) {
                case IC: break;
                case TX: if(ownBufferOnly) return;
                case GS:
                    if (GSres == null) {

                        GSres = ra.createReservation(10);
                        GSos = GSres.getOutputStream();
                        GSbc = 0;
                        if(GSsb.length() > 0) {
                            ba = (GSsb.toString() + s).getBytes(enc);
                            GSsb.setLength(0);
                        }
                        else
                            ba = s.getBytes(enc);
                    }
					else {
						ba = s.getBytes(enc);
					}

                    GSbc += ba.length + 1;
                    ra.resizeReservation(GSres, GSbc);
                    GSos.write(ba);
					if (addDel && foundDel) {
						GSos.write(_rDel);
					}

                    if(ownBufferOnly) return;
                    break;
                default: return;
            }

            // Once ICres exists, later appends skip memory buffering until getStorage clears it.
            if (ICres == null) {
                ICres = ra.createReservation(10);
                ICos = ICres.getOutputStream();
                ICbc = 0;
                if(ICsb.length() > 0) {
                    ba = (ICsb.toString() + s).getBytes(enc);
                    ICsb.setLength(0);
                }
                else
                    ba = s.getBytes(enc);
            }
			else {
				ba = s.getBytes(enc);
			}

            ICbc += ba.length + 1;
            ra.resizeReservation(ICres, ICbc);
            ICos.write(ba);
			if (addDel && foundDel) {
				ICos.write(_rDel);
			}

        } catch (IOException io) {
            // Failures are logged and rethrown, ending the parse.
            doLog("EDIFTN.000010.000710", new String[] {io.toString()}, 1); 
            throw io;
        } catch (ReservationException re) {
			doLog("EDIFTN.000010.000712", new String[] {re.toString()}, 1);
            throw re;
        }

    }

    /**
     * Hands back an output and resets it: a String when it stayed in memory, otherwise the
     * Reservation after its stream is closed. Callers store Strings as edidata and Reservations as
     * _RID_.
     */
    private Object getStorage(int type) throws IOException {

        Object o = null;

        try {
            switch (type) {
                case IC:
                        if (ICres == null) {
                            o = ICsb.toString();
                            ICsb.setLength(0);
                        }
                        else {
                            ICos.close();
                            o = ICres;
                        }
                        ICres = null;
						break;
                case GS:
                        if (GSres == null) {
                            o = GSsb.toString();
                            GSsb.setLength(0);
                        }
                        else {
                            GSos.close();
                            o = GSres;
                        }
                        GSres = null;
            }
        } catch (IOException io) {
            doLog("EDIFTN.000010.000711", new String[] {io.toString()}, 1); 
            throw io;
        }
	    return o;
    }

	/**
	 * Detects the envelope at the cursor, sets the standard and delimiters, and returns the
	 * standard code, or 0 for unknown or unusable data. The VDA prefix is checked against the
	 * start of the window, before leading non-letters are skipped.
	 */
	private int init() {

        getMore();

		int i = _idx;
		for (int j=0; j < VDAHeaders.length; j++) {
			// The first column of each VDAHeaders row is the prefix, and its third column becomes
			// the version string.
			if (_wrkStr.startsWith(VDAHeaders[j][0])) {
				setStandard(VDA);
				setVersionString(VDAHeaders[j][2]);
				return getStandard();
			}
		}

        // Skips to the first letter, passing over blanks and stray characters between envelopes.
        for (; i < _wrkStr.length(); i++)
        {
            if (Character.isLetter(_wrkStr.charAt(i)))
               break;
        }
        _idx = i;

		String s = null;
		if (_wrkStr.startsWith("ISA", i)) {
			// An ISA after an unfinished UNA is rejected so that the UNA gets dumped as bad data.
			if(hasUNA) {
				hasUNA = false;
				return 0;
			}
			setStandard(X12);
			// Fewer than 106 characters cannot hold a whole ISA.
			if (_wrkStr.length() <= (105 + i))
				return 0;
			// ISA is fixed length, so its delimiters sit at fixed offsets
			setDelimiters(_wrkStr.charAt(105 + i), _wrkStr.charAt(i + 3), _wrkStr.charAt(i + 104), ' ');
        }
		else if (_wrkStr.startsWith("UNB", i)) {
			// Without an earlier UNA, the EDIFACT defaults apply and old UNA text is dropped.
			setStandard(UNEDIFACT);
			if(!hasUNA) {
				UNAtext = "";
				setDelimiters('\'', '+', ':', '?');
			}
		}
		else if (_wrkStr.startsWith("UNA", i)) {
			if(hasUNA) {
				hasUNA = false;
				return 0;
			}
			// A UNA needs nine characters: subfield delimiter at 3, field delimiter at 4, release
			// at 6 and record delimiter at 8.
			if (_wrkStr.length() <= (8 + i))
	            return 0;
			setDelimiters(_wrkStr.charAt(i+8), _wrkStr.charAt(i+4), _wrkStr.charAt(i+3), _wrkStr.charAt(i+6));
			hasUNA = true;
		}
        else {
            return 0;
        }

        return getStandard();
    }

	/**
	 * Re-inserts a record at the cursor, followed by its delimiter when the last read found one,
	 * so the next getRecord returns it again.
	 */
	private void pushback(String data) {
        if(data == null || data.length() <= 0) return;

		String s;
		if (foundDel) {
			s = data + _rDel;
		} else {
			s = data;
		}
        if(_wrkStr == null)
            _wrkStr = s;
        else {
            StringBuffer sb = new StringBuffer(_wrkStr);
            sb.insert(_idx, s);
            _wrkStr = sb.toString();
        }
    }

    /**
     * Refills without charset detection.
     */
    private void getMore() {
		getMore(false);
    }

	/**
	 * Keeps at least 1024 characters ahead of the cursor while a stream remains. It reads up to at
	 * least 20480 bytes, decodes them, and replaces the window with its unread tail plus the new
	 * text, resetting _idx to 0.
	 */
	private void getMore(boolean checkEncoding) {

        if (_pis == null && (_wrkStr != null && _wrkStr.length() <= _idx)) {
			_done = true;
		}

        if(!_done && _pis != null && (_wrkStr == null || (_wrkStr.length() - _idx) < 1024)) {

			int length = 20480;
			// the first read may be enlarged; the size accepts a K or M suffix
			if (checkEncoding) {
				// For example, "64K" reads 65536 bytes and "2M" reads 2097152; an unparsable value
				// or one under 20480 leaves 20480.
				int mult = 1;
				String lengthStr = System.getProperty("EDICheckEncodingLength");
				if (lengthStr != null) {
					try {
						if (lengthStr.endsWith("K") || lengthStr.endsWith("k")) {
							mult = 1024;
							length = mult * Integer.parseInt(lengthStr.substring(0, lengthStr.length() - 1));
						}
						else if (lengthStr.endsWith("M") || lengthStr.endsWith("m")) {
							mult = 1048576;
							length = mult * Integer.parseInt(lengthStr.substring(0, lengthStr.length() - 1));
						}
						else {
							length = Integer.parseInt(lengthStr);
						}
					}
					catch (NumberFormatException nfe) {
					}
				}
			}
			if (length < 20480)
				length = 20480;

    	    byte[] ba = new byte [length];
            int rsz = 0;

            try {
                rsz = _pis.read(ba);
            } catch (IOException ioe) {
                _done = true;
            }
	
    	    readCount += rsz;
        	if (rsz < 0) {
                _done = true;
	        }
			else {
				boolean retry = false;
				String tmpStr = null;
				// a character cut by the end of the read is left for the next read
				try {
					// Decoding with endOfInput false leaves the bytes of a trailing partial
					// character in bb. They go back to the stream and rsz shrinks, so the string
					// below is built only from complete characters.
					ByteBuffer bb = ByteBuffer.wrap(ba, 0, rsz);
					CharsetDecoder cd = Charset.forName(enc).newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
						.onUnmappableCharacter(CodingErrorAction.REPLACE);
					cd.decode(bb, CharBuffer.allocate((int)(rsz * cd.maxCharsPerByte()) + 1), false);
					if (bb.hasRemaining() && bb.position() > 0) {
						((PushbackInputStream)_pis).unread(ba, bb.position(), bb.remaining());
						rsz = bb.position();
					}
				} catch (IOException ioe) {
				} catch (IllegalArgumentException iae) { // an encoding Java doesn't know: logged below
				}
				// Detection runs before the bytes become text, so the chosen charset decodes this
				// first read too.
				if(checkEncoding)
					retry = setEncoding(ba, rsz, enc);
        	    try {
            	    if (_wrkStr == null) {
		    			tmpStr = new String(ba, 0, rsz, enc);
					}
					else {
						// The unread text is carried over, so a record that spans two reads stays
						// whole.
						tmpStr = _wrkStr.substring(_idx) + new String(ba, 0, rsz, enc);
					}
        		} catch (UnsupportedEncodingException e) {
					doLog("EDIFTN.000010.000716", new String[] {e.toString()}, 4);
        	    }
                _wrkStr = tmpStr;
            	_idx = 0;
    	    }
		}
	}

	/**
	 * Picks a charset for the first read when the caller gave none, and returns true whenever it
	 * assigns enc. If Util.canEncode accepts the bytes for the current charset, nothing changes.
	 * Otherwise the first other name in EDIEncodingsToTry (comma-separated, default UTF-8) that it
	 * accepts is used. Failing all of them, the file.encoding default is used, with a UTF-8
	 * default replaced by ISO8859-1.
	 */
	private boolean setEncoding(byte[] bytes, int length, String encoding) {

		if(!useDefaultCS)
			return false;
		
		String encodingsToTry = System.getProperty("EDIEncodingsToTry", "UTF-8");
		String[] encodingsToTryList = encodingsToTry.split(",");
		boolean encFoundInList = false;
		for(int i=0; i < encodingsToTryList.length; i++) {
			encodingsToTryList[i] = encodingsToTryList[i].trim();
			if(enc.equalsIgnoreCase(encodingsToTryList[i]))
				encFoundInList = true;
		}
		
		int x = 0;
		String def = System.getProperty("file.encoding");
		if(def.equalsIgnoreCase("UTF-8") || def.equalsIgnoreCase("UTF8"))
			def = "ISO8859-1";
		
		if(Util.canEncode(bytes, length, encoding))
			return false;
		
		for(int i=0; i < encodingsToTryList.length; i++) {
			if(encodingsToTryList[i].equalsIgnoreCase(encoding))
				continue;
			if(Util.canEncode(bytes, length, encodingsToTryList[i])) {
				enc = encodingsToTryList[i];
				return true;
			}
		}
    	enc = def;
		return true;
	}

    /**
     * Returns the next segment and advances past it and its delimiter. Leading whitespace, such as
     * a line break after the previous terminator, is cut off, and records of only whitespace are
     * skipped. Returns an empty string when the window holds no further record delimiter; VDA
     * records are fixed 128-character slices.
     */
    private String getRecord() {

        String rec = null;
        int i = 0;

        getMore();

        while (_idx <= _wrkStr.length()) {
    		if (getStandard() == VDA) {
            	rec = _wrkStr.substring(_idx, (_idx + 128));
        	}
			else {
	            rec = getField(_wrkStr, _idx, _rDel, 0, true);
			}

			if (rec == null)
				return "";

            // _idx moves over the untrimmed text, so the removed whitespace is consumed too.
            _idx += rec.length();
			if (foundDel)
           		_idx++;

            for (i = 0; i < rec.length(); i++) {
                if (!Character.isWhitespace(rec.charAt(i)))
					break;
            }
			if (i >= rec.length())
    	        continue;

            if (i > 0) {
                rec = rec.substring(i);
        	}

            break;
        }

		doLog("EDIFTN.000010.000718", new String[] {rec}, 10);
        return rec;

    }

    /**
     * Public form: release characters are removed from the result.
     */
    public String getField(String s, int idx, char sep, int num) {
        return getField(s, idx, sep, num, false, true);
    }

    /**
     * Keeps release characters so raw segments can be written back unchanged. checkDel stores in
     * foundDel whether a separator ended the field, and returns null if none did.
     */
    private String getField(String s, int idx, char sep, int num, boolean checkDel) {
		return getField(s, idx, sep, num, checkDel, false);
	}

    /**
     * Returns field num counted from idx, or null when there are fewer fields. For "A+B?+C+D" with
     * '+' and '?', field 1 is "B?+C", or "B+C" with removeRelease; for "A+B", field 1 is "B" and
     * field 2 is null. A doubled release character escapes itself, so "??" before a separator
     * still lets it split, and removal turns "??" into "?".
     */
    private String getField(String s, int idx, char sep, int num, boolean checkDel, boolean removeRelease) {

        String rtn = null;

        if (s == null) return null;
        if (num < 0) return null;

        int j = 0;
        int k = idx;
        int x = 0;
        int sx = idx;
        while (x <= num && (j = s.indexOf(sep, k)) >= 0) {
            // a separator preceded by an unescaped release character does not count
            if(j > 0 && _relChar != ' ' && s.charAt(j-1) == _relChar && ((j-2 < 0) || s.charAt(j-2) != _relChar))
                x--;
            else {
                if(x == num)
                    break;
                sx = j + 1;
            }
            k = j + 1;
            x++;
        }

        // With no separator after it, the last field runs to the end of the string.
        if (j >= 0) rtn = s.substring(sx, j);
        else if (x == num) rtn = s.substring(sx);

		if (checkDel) {
			foundDel = (j >= 0);
			if (!foundDel) {
				return null;
			}
		}

        if (removeRelease && _relChar != ' ' && rtn != null) {
            int index = 0;
            while((index = rtn.indexOf(_relChar, index)) >= 0) {
                rtn = rtn.substring(0, index) + rtn.substring(index + 1);
                index++;
            }
        }

        return rtn;

    }

    /**
     * Looks ahead without moving _idx or changing foundDel. It finds the first non-blank record
     * from index, split on recordDel, and returns the position after that record when it starts
     * with one of testRec, else -1.
     */
    private int getTestRecord(int index, String[] testRec, char recordDel) {

        String rec = null;
        int i = 0;
        while (index <= _wrkStr.length()) {

            rec = getField(_wrkStr, index, recordDel, 0);
            index += rec.length() + 1;

            for (i = 0; i < rec.length(); i++) {
                if (!Character.isWhitespace(rec.charAt(i)))
					break;
            }
			if (i >= rec.length())
    	        continue;

            if (i > 0) {
                rec = rec.substring(i);
        	}

            break;
        }

        if(rec != null && testRec != null && testRec instanceof String[]) {
			for(i=0; i < testRec.length; i++) {
				if(rec.startsWith(testRec[i])) {
					return index;
				}
			}
				
		}
		return -1;
    }

    /**
     * Validates a header segment. Its fields become a nested IData keyed TAG01, TAG02 and so on,
     * with composites keyed TAG020, TAG021 and so on, and any errors from a schema or flat-file
     * validation are added to errors. Empty simple fields are left out, and service failures are
     * only logged.
     */
    private void checkError(String rec, IData icData) {

        if (rec == null || rec.trim().length() < 3)
            return;

        IData root = IDataFactory.create();
        IData seg = IDataFactory.create();
        String name = getField(rec, 0, _fDel, 0);
        ValuesEmulator.put(root, name, seg);
        Vector vt = new Vector(10);
        int i = 0;
        String s = null;
        String sfn = null;
        String r = null;
        while ((s = getField(rec, 0, _fDel, ++i)) != null) {
            vt.addElement(s);
        }

        for (i = 1; i < vt.size() + 1; i++) {

			// Field numbers have two digits, so field 2 of UNB gives UNB02.
			if (i < 10)
            	sfn = "0" + Integer.toString(i);
			else
            	sfn = Integer.toString(i);
            s = (String)vt.elementAt(i - 1);
            String fieldName = name + sfn;

			// These EDIFACT fields always take the composite shape. A value without a subfield
			// separator gets one appended, so "ABC" becomes "ABC:" and then yields only UNB020 =
			// "ABC".
			if (("UNEDIFACT".equals(_standard) || "EANCOM".equals(_standard) || "ODETTE".equals(_standard) ) 
				&& ("UNB02".equals(fieldName) || "UNB03".equals(fieldName) || "UNB06".equals(fieldName)
				||    "UNG02".equals(fieldName) || "UNG03".equals(fieldName)) && s != null && s.length() > 0 && s.indexOf(_sDel) < 0) {
                s += _sDel;
			}

            if (s.indexOf(_sDel) >= 0) {

                IData sf = IDataFactory.create();
                int p = 0;
                int q = 0;
                // Walks the components by length, counting one separator each. A null component
                // advances one character, and every component, null included, gets a key.
                while (p < s.length()) {
                    r = getField(s, 0, _sDel, q);
					if (r == null) {
                        p++;
                	}
					else {
		                p += r.length() + 1;
					}
                    ValuesEmulator.put(sf, fieldName + Integer.toString(q), r);
                    q++;
                }

                ValuesEmulator.put(seg, fieldName, sf);

            } else if ((s == null) || (s.length() == 0)){
                continue;
            }
			else {
                ValuesEmulator.put(seg, fieldName, s);
            }

        }

        IData pipeline = IDataFactory.create();
        ValuesEmulator.put(pipeline, "object", root);
        String schema = "wm.b2b.editn.rec:EDIHEADERS";
		
        // Only plain UNEDIFACT looks for a version-specific flat-file schema, which is also
        // published in EDIEnvelopeDocType.envelopeSchemaUsed; otherwise the IData is validated
        // against EDIHEADERS.
        if ("UNEDIFACT".equals(_standard)) {
        	String syntaxVersionNumber = ValuesEmulator.getString(icData, "SyntaxVersionNumber");
        	String syntaxReleaseNumber = ValuesEmulator.getString(icData, "SyntaxReleaseNumber");
        	String directoryVersionNumber = ValuesEmulator.getString(icData, "DirectoryVersionNumber");
        	String tempSchema = getMatchingSchema(_standard, syntaxVersionNumber, syntaxReleaseNumber, directoryVersionNumber);
        	if (tempSchema!=null) {
        		EDIEnvelopeDocType.envelopeSchemaUsed = tempSchema;
        		schema = tempSchema;
        	}
        } 
        
        if ("wm.b2b.editn.rec:EDIHEADERS".equals(schema)) {

            ValuesEmulator.put(pipeline, "conformsTo", schema);
            NSName val = NSName.create("pub.schema:validate");
            try {
				Service.doInvoke(val, pipeline);
            }
            catch (Exception e) {
				doLog("EDIFTN.000010.000720", new String[] {e.toString()}, 4);
			}

        } else {

            // The flat-file path parses and validates the raw segment text instead of the built
            // IData.
            ValuesEmulator.put(pipeline, "ffSchema", schema);

            ValuesEmulator.put(pipeline, "ffData", rec);

            ValuesEmulator.put(pipeline, "validate", "true");

            ValuesEmulator.put(pipeline, "keepResults", "false");

            ValuesEmulator.put(pipeline, "returnErrors", "asArray");

            NSName val = NSName.create("pub.flatFile:convertToValues");
            try {
                Service.doInvoke(val, pipeline);
            }
            catch (Exception e) {
				doLog("EDIFTN.000010.000720", new String[] {e.toString()}, 4);
            }
			
        }

        // Errors from either service join the interchange's pending errors.
        IData[] err = (IData[]) ValuesEmulator.get(pipeline, "errors");
        if (err != null && err.length > 0) {
            for (int j=0; j<err.length; j++)
            	errors.addElement(err[j]);
        }
        
    }
	
	/**
	 * Returns the most specific envelope schema that exists, or null. With syntax version 4,
	 * directory version 1 and release 2, it tries names ending V4_1_2, then V4_1, then V4; a
	 * lookup failure also gives null.
	 */
	private String getMatchingSchema(String _standard, String syntaxVersionNumber, String syntaxReleaseNumber, String directoryVersionNumber) {
    	
    	String returnString = "EDIFFSchema." + _standard + ".envelope:V" + syntaxVersionNumber + "_" + directoryVersionNumber + "_" + syntaxReleaseNumber;
    	try {
    		if(NodeUtil.getNode(returnString) != null) {
    			return returnString;
    		}
    		else {
    			returnString = "EDIFFSchema." + _standard + ".envelope:V" + syntaxVersionNumber + "_" + directoryVersionNumber;
    			if(NodeUtil.getNode(returnString) != null) {
        			return returnString;
    			}
    			else {
    				returnString = "EDIFFSchema." + _standard + ".envelope:V" + syntaxVersionNumber;
    				if(NodeUtil.getNode(returnString) != null) {
    					return returnString;
    				} 
    				else
    					return null;
    			}
    		}
    	} catch (Exception e) {
    		return null;
    	}
	}
    /**
     * Levels above 10 are logged at 8; the message text is built from the key and the parameters.
     */
    private static void doLog(String key, String[] parms, int msgLevel ) {
		int lvl = msgLevel;
		if ( msgLevel > 10 ) lvl = 8;
        Debug.log(lvl, "EDIFTN", EDIDocTypeCommon.formatMessage(key, parms));
	}

	/**
	 * Accepts only ASCII digits with a length from minLen to maxLen. For example, "000012" with
	 * limits 1 to 6 gives 12, while "1234567" and "-5" throw NumberFormatException with the reason
	 * as message.
	 */
	private static int checkPositiveNumber(String sNum, int minLen, int maxLen) throws NumberFormatException {
		
		if(sNum == null || sNum.length() < minLen || sNum.length() > maxLen) 
			throw new NumberFormatException("length out of range " + minLen + "-" + maxLen);
		
		for(int i=0; i < sNum.length(); i++) {
			char c = sNum.charAt(i);
			if(c < '0' || c > '9')
				throw new NumberFormatException("contains non-numeric characters");
		}

		return Integer.parseInt(sNum);
	}

	/**
	 * Read only by setEncoding during the first read in buildEnvelope, so changing it later has no
	 * effect.
	 */
	public boolean isUseDefaultCS() {
		return useDefaultCS;
	}

	public void setUseDefaultCS(boolean useDefaultCS) {
		this.useDefaultCS = useDefaultCS;
	}

	/**
	 * One row per VDA variant. init matches the first column against the start of the data and
	 * uses the third column as the version string, from which ICheader derives the transaction
	 * type; the other columns are not read here.
	 */
	public static final String[][] VDAHeaders = {
		{"511", "519", "4905_4"}, 
		{"811", "819", "4906_2"}, 
		{"911", "919", "4907_2"}, 
		{"821", "829", "4908_3"}, 
		{"411", "419", "4911_1"},
		{"711", "719", "4913_4", "4913_5"},
		{"551", "559", "4915_2"},
		{"661", "669", "4916_1"},
		{"611", "619", "4918_1"},
		{"631", "639", "4919_1"},
		{"731", "739", "4920_1"},
		{"751", "759", "4921_1"},
		{"721", "729", "4927_3"}
	};

}
