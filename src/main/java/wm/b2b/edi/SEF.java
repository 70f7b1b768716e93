package wm.b2b.edi;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class SEF {
	
	private File SEFfile = null;								// SEF file to parse
	private InputStream fIS = null;							// SEF data stream

	private IData segs = null;									// .SEGS
																// {segment, {data element, type}}
	private IData elms = null;									// .ELMS
																// {type, {RO/COMPLEX, MINLEN, MAXLEN,
																// data element},{...}, ...} 
	private IData coms = null;									// .COMS
																// {type, {RO/COMPLEX, data element,type},
																// {...},...}
	private IData codes = null;									// .CODES
																// {type list, {code,code,...,type list,{...},
																// ...}
	private IData delimiter = IDataFactory.create();		// {[keyword,offset,fixed],[keyword,offset,fixed],	
	/**
	 * Stays open for the object's lifetime, and setHeader writes delimiter entries through it.
	 */
	private IDataCursor delCursor = delimiter.getCursor();						// [keyword,offset,fixed],[keyword,offset,fixed]}

	/**
	 * Set these through setHdrTlr before parseSEF, which applies them when wrapping the first
	 * definition.
	 */
	private String hdrStr = null;							// Header string
	private String tlrStr = null;						// Trailer string

	private IData elemType = null;							// {type, type, ...}
	private IData elemDef = null;							// {data elem, data elem, ...}

	private StringBuffer elmbfr = null;		// Schema definitions for simple data elements
	private StringBuffer compound = null;	// Schema definitions for composit data elements
	private final String progID = "SEF";				// Program identification
	/**
	 * Cursors on parsed sections stay null until parseSEF. vGet and vPut treat a null cursor as
	 * empty, so lookups before parsing find nothing.
	 */
	private IDataCursor comsCursor = null;				//IDataCursor for coms data
	private IDataCursor elmTypeCursor = null;			//IDataCursor for elementType data
	private IDataCursor elmsCursor = null;				//IDataCursor for elms data
	private IDataCursor codesCursor = null;				//IDataCursor for codes data
	private IDataCursor segsCursor = null;				//IDataCursor for segs data
	/**
	 * This class only appends to it and never clears it.
	 */
	public Vector errVT = new Vector();						// Error message vector; returns schema errors

	/**
	 * Constructor method containing a SEF file.
	 * 
	 * @param fn Name of the SEF file.
	 */
	public SEF ( String fn ) { this( (InputStream)null ); if (fn != null) setFileName( fn ); }	// Constructor from file

	/**
	 * Constructor method reading SEF data from a stream.
	 * 
	 * @param is Input stream containing SEF data.
	 */
	public SEF ( InputStream is ) {							// Constructor from input stream
		fIS = is;
		elemType = IDataFactory.create(); elmTypeCursor = elemType.getCursor(); elemDef = IDataFactory.create(); elmbfr = new StringBuffer(); compound = new StringBuffer();
	}		

	/**
	 * Set the name of the file to parse.
	 * 
	 * @param fn Name of the file.
	 */
	public void setFileName( String fn ) { SEFfile = new File( fn ); }

	/**
	 * Parse the entire SEF file; build cross reference structures
	 * for faster field lookup, in the event many segments are to
	 * be parsed using the same SEF object. 
	 * 
	 * @return A string array of transaction set definitions.  A null returned indicates an error condition.
	 * @throws FileNotFoundException File not found.
	 * @throws IOException IO error.
	 */
	public String[] parseSEF () throws FileNotFoundException, IOException { return( parseSEF ( (String[])null ) ); }
	
	/**
	 * Parse one specific transaction set; build cross reference structures
	 * for faster field lookup, in the event many segments are parsed using
	 * the same SEF object.
	 * 
	 * @param ts Transaction set to parse
	 * @return A string array of transaction set definitions.  A null returned indicates an error condition.
	 * @throws FileNotFoundException File not found.
	 * @throws IOException IO error.
	 */
	public String[] parseSEF( String ts ) throws FileNotFoundException, IOException {
		if (ts == null) return( parseSEF( (String[])null ) );
		String [] sa = {ts};
		return( parseSEF( sa ) );
	}

	
	/**
	 * Parse specific transaction sets; build cross reference structures
	 * for faster field lookup, in the event many segments are parsed using
	 * the same SEF object.

	 * 
	 * @param tSet Array of transactions sets to parse.
	 * @return A string array of transaction set definitions.  A null returned indicates an error condition.
	 * @throws FileNotFoundException File not found.
	 * @throws IOException IO error.
	 */
	public String[] parseSEF ( String[] tSet ) throws FileNotFoundException, IOException { return parseSEF( tSet , true ); }

	/**
	 * Parse specific transaction sets; build cross reference structures
	 * for faster field lookup, in the event many segments are parsed using
	 * the same SEF object. The envelope parameter specifies whether an 
	 * envelope definition is to be included or not.

	 * 
	 * @param tSet Array of transactions sets to parse.
	 * @param envelope Include start and end segments?  False excludes.
	 * @return A string array of transaction set definitions.  A null returned indicates an error condition.
	 * @throws FileNotFoundException File not found.
	 * @throws IOException IO error.
	 */
	public String[] parseSEF ( String[] tSet, boolean envelope ) throws FileNotFoundException, IOException {
		BufferedReader br = null;
		// A stream takes precedence over a file name.
		if ( SEFfile != null && fIS == null ) br = new BufferedReader( new FileReader( SEFfile ) );
		if ( fIS != null ) br = new BufferedReader( new InputStreamReader( fIS ) );

		IData out = IDataFactory.create(); IDataCursor outCursor = out.getCursor(); 
		String tp = br.readLine();
		IData v = null; String name = null;
		while ( tp != null ) {
			// Every non-empty line read here must be a section name starting with '.' and at least
			// 4 characters long.
			if ( tp.length() > 0 && (tp.charAt(0) != '.' || tp.length() < 4) ) {
				templateMgr.EDIlog( progID, "EDICOR.000020.000402", 4 ); return( null );
			}
			int x = 0; int y = 0;
			if ( (y = tp.indexOf( ' ' )) > 0 ) {
				name = tp.substring( 0, y ).toUpperCase();
			} else {
				name = tp.toUpperCase();
			}
			// The first section must be .VER or .INI, since v is null only before the first
			// section.
			if (v == null && name.compareTo( ".VER" ) != 0 && name.compareTo( ".INI" ) != 0) {
				templateMgr.EDIlog( progID, "EDICOR.000020.000402", 4 ); return( null );
			}
			tp = br.readLine(); v = IDataFactory.create(); IDataCursor vCursor = v.getCursor();
			x = 0;
			// A body ends at the next line starting with '.' or at an empty line. Lines after an
			// empty line are then collected under an empty section name.
			while (tp != null && tp.length() > 0 && tp.charAt(0) != '.') {
				// Splits at the first '='. Lines without '=', or starting with it, are skipped.
				if ( (x = tp.indexOf( '=' )) > 0 ) vPut( vCursor, tp.substring( 0, x ), tp.substring( x + 1 ) );
				tp = br.readLine();
			} 
			vCursor.destroy();
			// x holds the '=' position from the last body line only. A section with no body lines
			// leaves it 0 and is not stored, and a repeated section name replaces the earlier one.
			if (x != 0) vPut( outCursor, name, v );
		}
		br.close(); IData sets = (IData)vGet( outCursor, ".SETS" );
		if ( sets == null ) {
			templateMgr.EDIlog( progID, "EDICOR.000020.000404", 4 ); return( null );
		}
		IDataCursor setsCursor = sets.getCursor();
		
		String tst = null; String [] rtn = null; Vector vt = new Vector();
		if ( tSet != null ) {
			for (int k = 0; k < tSet.length; k++) {
				// Any unknown set name aborts the whole parse with null. The array holds
				// definitions, not names.
				if ( (tst = (String)vGet( setsCursor, tSet[k] )) == null ) {
					templateMgr.EDIlog( progID, "EDICOR.000020.000406", 4, tSet[k] ); return( null );
				}
				vt.addElement( tst );
			}
			rtn = new String[ vt.size() ]; vt.copyInto( rtn );
		} else {
			// Without a set list, all definitions are returned in .SETS key order.
			rtn = getKeys( sets );
			for (int q = 0; q < rtn.length; q++) rtn[q] = (String)vGet( setsCursor, rtn[q] );   // set transaction set definitions
		}
		
		segs = (IData)vGet( outCursor, ".SEGS" ); if ( segs != null ) segsCursor = segs.getCursor();	// {segment, {data element, type}}
		coms = (IData)vGet( outCursor, ".COMS" ); if ( coms != null ) comsCursor = coms.getCursor(); // {type, {RO/COMPLEX, data element,type},{...},...}	
		elms = (IData)vGet( outCursor, ".ELMS" ); if ( elms != null ) elmsCursor = elms.getCursor(); // {type, {RO/COMPLEX, MINLEN, MAXLEN, data element},{...}, ...}
		codes = (IData)vGet( outCursor, ".CODES" ); if ( codes != null ) codesCursor = codes.getCursor();	// {type list, {code,code,...,type list,{...},...}

		outCursor.destroy(); setsCursor.destroy();
		// Only the first definition gets the envelope. This must follow the cursor setup above,
		// because setHeader reads segsCursor and adds envelope definitions through segsCursor and
		// elmsCursor.
		rtn[0] = setHeader( rtn[0], envelope );   // inject segments into segment or functional group
		
		return( rtn );
	}

	
	/**
	 * Set the header and trailer strings.
	 * 
	 * @param hdr Header string; the characters up until the segment data is inserted. 
	 * @param tlr Trailer string; the characters following the segment data.
	 */
	public void setHdrTlr( String hdr, String tlr ) {  hdrStr = hdr; tlrStr = tlr; }


	/**
	 * Create a set of data objects that represent fields in the segment.
	 * 
 	 * @param segName Segment name.
	 * @return Array of data objects where each element represents a field in the segment.
	 */
	public IData[] getFieldObj( String segName ) {
		if ( segName == null || segName.trim().length() == 0 ) return( null );

		String ts = (String)synGet( segs, segName );
		if ( ts == null ) {
			templateMgr.EDIlog( progID, "EDICOR.000010.000410", 4, segName ); return( null ); 
		}
		Vector v = getField( segName, ts ); IData [] va = new IData[ v.size() ];
		v.copyInto( va );
		return( va );
	}

	/**
	 * Create a Vector of data objects from the specified segment definition.
	 * 
	 * @param segName Segment name.
	 * @param s Segment definition from the template file.
	 * @return Vector where each element represents a field (composite or data element) in the segment definition.
	 */
	public Vector getField ( String segName, String s ) { return getField( segName, s, new Vector(), 0 ); }

	/**
	 * fieldNum is 0 for a segment and the parent position when expanding a composite.
	 */
	public Vector getField ( String segName, String s, Vector o, int fieldNum ) {
		int x = 0; int y = 0; int k = 0; int ct = 0; String ts = null; String st = null;
		// One group is expanded per pass, leftmost first. Nested groups come back into s and are
		// expanded on later passes, so only bracketed items remain.
		while ((x = s.indexOf('{')) >= 0) {					// resolve segment
			String s1 = s.substring( 0, x );						// copy up to occurrence
			String s2 = s.substring( x );						// copy from occurrence
			if ( (y = getGroupIndex( s2 )) < 0 ) {
				templateMgr.EDIlog( progID, "EDICOR.000010.000414", 4, s ); s = s.substring(0, x) + s.substring(x + 1);
				break;
			}
			ts = s2.substring( 1, y ); String s3;
			// For an unclosed group y equals s2.length(), so the group runs to the end of s and
			// nothing follows it.
			if (y < s2.length()) s3 = s2.substring( y + 1 ); else s3 = "";
			if ((k = ts.indexOf('[')) >= 0 || (k = ts.indexOf('{')) >= 0) {
				// Text before the first '[' or '{' is the repeat count, e.g. "{2[C][D]}" expands
				// to "[C][D][C][D]". Non-numeric text makes Integer.parseInt throw. With neither
				// bracket, ct keeps its value from the previous group (0 before any).
				if (k == 0) ct = 1; else ct = Integer.parseInt( ts.substring( 0, k ) );
				ts = ts.substring( k );
			}
			String ss = "";											// jam this part in and repeat it ct times
			for (int i = 0; i < ct; i++) ss += ts;
			s = s1 + ss + s3;
		}
		// Each call, recursive ones included, opens its own cursor on coms and destroys it at the
		// end.
		x = 1; IData v = null; String ss1 = null; IDataCursor cc = ( coms == null ) ? null : coms.getCursor();
		while ((ts = getSqQo( s, x )) != null) {
			if ((y = ts.indexOf( ',' )) >= 0) ts = ts.substring( 0, y );
			// A type found in .COMS is a composite. Its items go into the same vector with @POS
			// set to this position and @SUBFIELD-POS to their own.
			st = ( coms == null ) ? null : (String)vGet( cc, ts );		// type reference ?
			if (st != null) {							// yes:  do complex
				getField( ts, st, o, x );
			} else {									// no:   do simple
				v = IDataFactory.create(); IDataCursor vc = v.getCursor();
				// Items missing from .ELMS are skipped but still use up a position number.
				if ( (ss1 = (String)vGet( elmsCursor, ts )) == null ) { x++; continue; }
				if ((k = ss1.indexOf( ',' )) > 0) ss1 = ss1.substring( 0, k );
				vPut( vc, "@type", ss1 ); ss1 =  ((x < 10) ? "0" + Integer.toString(x) : Integer.toString(x) );
				// The position is zero-padded to two digits: segment "N1" at position 3 gives
				// "N103", at 12 gives "N112".
				vPut( vc, "@NAME", ((x < 10) ? segName + "0" + x : segName + x ) );
				vPut( vc, "@elementID", ts );
				if (fieldNum > 0) {
					vPut( vc, "@POS", Integer.toString( fieldNum ) );
					vPut( vc, "@SUBFIELD-POS", Integer.toString( x ) );
				} else vPut( vc, "@POS", Integer.toString( x ) ); o.addElement( v ); vc.destroy();
			}
			x++;
		}
		if ( coms != null ) cc.destroy();
		return( o );
	}
	
	
	/**
	 * Build the XML schema element definitions for a segment.
	 * 
	 * @param segName Segment name.
	 * @return Schema element definitions, or null if the segment is unknown.
	 */
	public String getSchemaField( String segName ) { 
		String ss = (String)vGet( segsCursor, segName );
		if ( ss == null ) {
			templateMgr.EDIlog( progID, "EDICOR.000010.000420", 8, segName );
			return( null ); 
		} else return( getSchemaField( segName, ss ) );
	}


	/**
	 * One xsd:element per item goes into the returned string, while type definitions accumulate in
	 * compound and elmbfr for getElementType.
	 */
	public String getSchemaField(String segName, String s) {
		int x = 0; int y = 0; int k = 0; int ct = 1; String ts = null; String st = null; StringBuffer sb = new StringBuffer();

		while ((x = s.indexOf('{')) >= 0) {					// resolve segment
			String s1 = s.substring( 0, x );						// copy up to occurrence
			String s2 = s.substring( x );						// copy from occurrence
			if ( (y = getGroupIndex( s2 )) < 0 ) {
				templateMgr.EDIlog( progID, "EDICOR.000010.000422", 8, s ); s = s.substring(0, x) + s.substring(x + 1);
				break;
			}
			ts = s2.substring( 1, y ); String s3;
			if (y < s2.length()) s3 = s2.substring( y + 1 ); else s3 = "";
			if ((k = ts.indexOf('[')) >= 0 || (k = ts.indexOf('{')) >= 0) {
				// Same repeat rule as getField, except ct is 1 before any group.
				if (k == 0) ct = 1; else ct = Integer.parseInt( ts.substring( 0, k ) );
				ts = ts.substring( k );
			}
			String sj = "";											// jam this part in and repeat it ct times
			for (int i = 0; i < ct; i++) sj += ts;
			s = s1 + sj + s3;
		}
		x = 1; ct = 1; IData v = null; String ss = null; String min = null, max = null, eName = null;
		boolean required = false, subfield = false;
		while ((ts = getSqQo( s, x )) != null) {
			required = subfield = false;
			// After the first comma, a value starting with M or m marks the item required, giving
			// minOccurs 1.
			if ((y = ts.indexOf( ',' )) >= 0) { ss = ts.substring(y + 1); if (ss.charAt(0) == 'M' || ss.charAt(0) == 'm') required = true; ts = ts.substring( 0, y ); }	
			// Names count with ct, which skips items missing from .ELMS, while x counts every
			// bracketed item. getField numbers by x, so the two can differ after an unknown
			// element.
			eName = ( ct < 10 ) ? segName + "0" + ct : segName + ct;	  // element name
			st = ( coms == null ) ? null : (String)vGet( comsCursor, ts );	  // composite definition
			if (st != null) {		// composite
				// elemType records every type this object has emitted, so each complex or simple
				// type is written once across all calls.
				if ( !elmTypeCursor.first(ts) ) {	// element type not already defined
					// The nested getSchemaField call runs before this append, so types of
					// composites inside this composite land in compound ahead of the enclosing
					// type. Its element names are built from the composite ID, e.g. "C001" gives
					// C00101, C00102.
					compound.append( ( new StringBuilder() ).append("\t<xsd:complexType name=\"cType").append(ts).append("\" content=\"elementOnly\">\n").append("\t<xsd:sequence>\n").append( getSchemaField(ts, st) ).
									append("\t</xsd:sequence>\n").append("\t\t<xsd:attribute name=\"composite\" type=\"xsd:string\"/>\n").append("\t</xsd:complexType>\n").toString() );
					vPut( elmTypeCursor, ts, ts );
				}
				if (required)
					sb.append("\t\t<xsd:element name=\"" + eName + "\" type=\"cType" + ts + "\" minOccurs=\"1\"/>\n");
				else
					sb.append("\t\t<xsd:element name=\"" + eName + "\" type=\"cType" + ts + "\" minOccurs=\"0\"/>\n");
			} else {			
				v = IDataFactory.create();
				if ( (ss = (String)vGet( elmsCursor, ts )) == null ) { x++; continue; }
				// Expects the .ELMS value as type,min,max, e.g. "AN,1,35" leaves ss "AN", then min
				// "1" and max "35".
				if ((k = ss.indexOf( ',' )) > 0) { max = ss.substring( k + 1 ); ss = ss.substring( 0, k ); }
				// ID types get a complexType wrapper whose "code" child carries the code or length
				// type.
				boolean isID = ss.equals( "ID" );
				if ((k = max.indexOf( ',' )) > 0) { min = max.substring( 0, k ); max = max.substring( k + 1 ); }
				if (required)
					sb.append("\t\t<xsd:element name=\"" + eName + "\" type=\"Type" + ts + "\" minOccurs=\"1\"/>\n");
				else
					sb.append("\t\t<xsd:element name=\"" + eName + "\" type=\"Type" + ts + "\" minOccurs=\"0\"/>\n");

				if ( !elmTypeCursor.first(ts) ) {
					vPut( elmTypeCursor, ts, "Type" + ts );
					// A code list with '|' after its first character is dropped and reported in
					// errVT, and the type falls back to length restrictions.
					if ( (ss = (String)vGet( codesCursor, ts )) != null && ss.indexOf('|') > 0 ) {
						ss = null;
						errVT.addElement( "More than one code list is defined for element type '" + ts + "' (code list will not be used for this element type)" );
					}
					
					if (isID) {
						elmbfr.append( ( new StringBuilder() ).append("\t<xsd:complexType name=\"Type").append(ts).append("\" content=\"elementOnly\">\n").
										append("\t\t<xsd:element name=\"code\" type=\"TypeX").append(ts).append("\"/>\n").append("\t</xsd:complexType>\n").toString() );
						// The wrapper above refers to TypeX<id>, so the simple type below is
						// emitted under the X-prefixed name. elemType stays keyed by the plain ID,
						// since the vPut ran first.
						ts = "X" + ts;
					}

					int ix = 0; int jk = 0; String sab = null;
					boolean percent = false;	
					
					if ( ss != null ) {
						elmbfr.append("\t<xsd:simpleType name=\"Type" + ts + "\" base=\"xsd:string\">\n");  // codes
						// Codes are comma separated. A '%' after a code's first character cuts
						// that code and ends the list, e.g. "A,B%X,C" yields A and B.
						while ( (k = ss.indexOf(',', ix)) > 0 && !percent ) {
							sab = ss.substring(ix, k);
							if ( (jk = sab.indexOf('%')) > 0 ) {
								sab = sab.substring(0, jk);
								percent = true;
							}
							elmbfr.append("\t\t<xsd:enumeration value=\"" + sab + "\"/>\n");
							ix = k + 1;
						}
						if ( ix < ss.length() && !percent ) {
							sab = ss.substring(ix);
							if ( (jk = sab.indexOf('%')) > 0 ) sab = sab.substring(0, jk);
							elmbfr.append("\t\t<xsd:enumeration value=\"" + sab + "\"/>\n");
						}
						elmbfr.append("\t</xsd:simpleType>\n");
					} else {	// construct length restrictions
						int imin = Integer.parseInt(min); int imax = 0;
						// These two literal maxima are not parsed and become 0. With min 1 the
						// type then gets only minLength 1, and with min 0 it gets length 0.
						if ( (max.compareTo("1E+16") == 0) || (max.compareTo("1E+18") == 0) ) imax = 0; else imax = Integer.parseInt(max);
						if ( imin == imax ) {
							elmbfr.append( ( new StringBuilder() ).append("\t<xsd:simpleType name=\"Type").append(ts).append("\" base=\"xsd:string\">\n").
											append("\t\t<xsd:length value=\"").append(min).append("\"/>\n").append("\t</xsd:simpleType>\n").toString() );
						} else if ( imin > imax ) {
							elmbfr.append( ( new StringBuilder() ).append("\t<xsd:simpleType name=\"Type").append(ts).append("\" base=\"xsd:string\">\n").
											append("\t\t<xsd:minLength value=\"").append(min).append("\"/>\n").append("\t</xsd:simpleType>\n").toString() );
						} else {						
							elmbfr.append( ( new StringBuilder() ).append("\t<xsd:simpleType name=\"Type").append(ts).append("\" base=\"xsd:string\">\n").
											append("\t\t<xsd:minLength value=\"").append(min).append("\"/>\n").append("\t\t<xsd:maxLength value=\"").append(max).append("\"/>\n").
											append("\t</xsd:simpleType>\n").toString() );
						}
					}
				} // end if type not defined	
			} // end if simple data element
			x++; ct++;
		}
		return( sb.toString() );
	}
	
/////////////////////////////////////////////////////////////////
	
	
	public String getElementType() { return( compound.toString() + elmbfr.toString() ); }
	

	
/////////////////////////////////////////////////////////////////

	/**
	 * Get the contents of the n-th bracketed ([...]) item of a definition.
	 * 
	 * @param ins Definition string.
	 * @param n Position (1-based) of the bracketed item to extract.
	 * @return Contents between the brackets, or null if there is no such item.
	 */
	public String getSqQo( String ins, int n ) {
		int x = 0, i = 0, j = 0, k = 0;
		// Counts '[' characters regardless of nesting and returns the text up to the next ']',
		// e.g. "[A,M][B]" with n=2 gives "B".
		while ( i < n && j < ins.length() ) {
			if ( (x = ins.indexOf( '[', k )) >= 0 ) {
				i++; j = x; k = j + 1;
			}
			j++;
		}
		if ( i == n && (j = ins.indexOf( ']', x + 1 )) >= 0 ) {
			return( ins.substring( x + 1, j ) );
		}
		return( null );	
	}

	/**
	 * Returns the index of the '}' matching the '{' at position 0, e.g. "{2[C]{[D]}}[E]" gives 10.
	 * Returns -1 if ins does not start with '{', and ins.length() if the group is never closed.
	 */
	public int getGroupIndex( String ins ) {
		if ( ins == null || ins.length() == 0 || ins.charAt(0) != '{' ) return( -1 );
		int i = 1; int ct = 1;
		while ( i < ins.length() && ct > 0 ) {
			if ( ins.charAt(i) == '}' ) ct--;
			if ( ins.charAt(i) == '{' ) ct++;
			i++;
		}
		if ( ct == 0 ) return( i - 1 ); else return( i );
	}


	/**
	 * Construct/convert the header and trailer segments. If none are
	 * supplied, the standard EDI X12 envelope is constructed. It has
	 * the general format:

			[ISA,M]{[GS,M]{(transaction set data)}^[GE,M]}[IEA,M]
			
	 * The ISA segment (interchange control) is always the same length. EDI documents are composed
	 * of segments. Each segment starts with a unique identifier 
	 * followed by fields. Fields are separated by a common delimiter, and the segment 
	 * ends with a segment delimiter. Envelope segments are all designated as mandatory.
	 * 
	 * @param s Transaction set definitions.
	 * @return Envelope segment and transaction set combination.
	 */
	public String setHeader( String s ) { 
		return( setHeader( s, true ) );
	}

	/**
	 * Construct/convert the header and trailer segments. If none are
	 * supplied, the standard EDI X12 envelope is constructed. It has
	 * the general format:

			[ISA,M]{[GS,M]{(transaction set data)}^[GE,M]}[IEA,M]
			
	 * The ISA segment (interchange control) is always the same length. EDI documents are composed
	 * of segments. Each segment starts with a unique identifier 
	 * followed by fields. Fields are separated by a common delimiter, and the segment 
	 * ends with a segment delimiter. Envelope segments are all designated as mandatory.
	 * 
	 * @param s Transaction set definitions.
	 * @param envelope Include start and end segments?  False excludes.
	 * @return Envelope segment plus transaction set.
	 */
	public String setHeader( String s, boolean envelope ) {
		String ht = null;
		// With neither header nor trailer, ht stays null and a default envelope is built.
		// Otherwise ht is returned, wrapped around s as given.
		if (hdrStr != null) { ht = (tlrStr == null) ? hdrStr + s : hdrStr + s + tlrStr; }
		else { ht = (tlrStr == null ) ? null : s + tlrStr; }
		
		// Checked in the order UNB, BG, STX. If segs knows none of them, or knows ISA, the X12
		// defaults below apply and the ISA definition is replaced.
		if ( vGet( segsCursor, "ISA" ) == null ) {							// segs doesn't know ISA...
			if ( vGet( segsCursor, "UNB" ) != null ) {						// segs knows UNB...
				// Fixed delimiter characters are used here, with no keyword or offset.
				vPut( delCursor, "SEGMENT-DELIMITER", setDefDel( "", "", "'" ) );
				vPut( delCursor, "FIELD-DELIMITER", setDefDel( "", "", "+" ) );
				vPut( delCursor, "SUB-FIELD-DELIMITER", setDefDel( "", "", ":" ) );
				if ( !envelope ) return "{" + s + "}";
				else return( ( ( ht == null )? "{[UNB,M]{[UNG,,>1]{" + s.replaceFirst( "\\[", ":>1[" ) + "}^[UNE]}[UNZ,M]}" : ht ) );
			} else {
				if ( vGet( segsCursor, "BG" ) != null ) {						// segs knows BG...
					// These delimiters are located by keyword and offset rather than by fixed
					// characters.
					vPut( delCursor, "SEGMENT-DELIMITER", setDefDel( "GS", "-1","" ) );
					vPut( delCursor, "FIELD-DELIMITER", setDefDel( "BG", "0", "" ) );
					if ( !envelope ) return "{" + s + "}";
					else return( ( ( ht == null )? "{[BG,M]{[GS,M]{" + s + "}^[GE,M]}[EG,M]}" : ht ) );
				} else {
					if ( vGet( segsCursor, "STX" ) != null ) {					// segs knows STX...
						vPut( delCursor, "SEGMENT-DELIMITER", setDefDel( "", "", "'" ) );
						vPut( delCursor, "FIELD-DELIMITER", setDefDel( "", "", "+" ) );
						vPut( delCursor, "SUB-FIELD-DELIMITER", setDefDel( "", "", ":" ) );
						if ( !envelope ) return "{" + s + "}";
						else return( ( ( ht == null )? "{[STX]{" + s + "}^[END]}" : ht ) );
					}
				}
			}
		}

		// X12 default delimiters
		vPut( delCursor, "SEGMENT-DELIMITER", setDefDel( "", "105","" ) );
		vPut( delCursor, "FIELD-DELIMITER", setDefDel( "ISA", "0", "" ) );
		vPut( delCursor, "SUB-FIELD-DELIMITER", setDefDel( "", "104", "" ) );
		// Without an envelope the delimiters are still recorded, but no envelope segments are
		// defined.
		if ( !envelope ) return "{" + s + "}";

		// Define segment schema.
		// ISA
		vPut( segsCursor, "ISA", "[I01,M][I02,M][I03,M][I04,M][I05,M][I06,M][I05,M][I07,M][I08,M][I09,M][I10,M][I11,M][I12,M][I13,M][I14,M][I15,M]" );
		vPut( elmsCursor, "I01", "ID,2,2" );			vPut( elmsCursor, "I02", "AN,10,10" );
		vPut( elmsCursor, "I03", "ID,2,2" );			vPut( elmsCursor, "I04", "AN,10,10" );
		vPut( elmsCursor, "I05", "ID,2,2" );			vPut( elmsCursor, "I06", "AN,15,15" );
		vPut( elmsCursor, "I07", "AN,15,15" );			vPut( elmsCursor, "I08", "DT,6,6" );
		vPut( elmsCursor, "I09", "TM,4,4" );			vPut( elmsCursor, "I10", "ID,1,1" );
		vPut( elmsCursor, "I11", "ID,5,5" );			vPut( elmsCursor, "I12", "N0,9,9" );
		vPut( elmsCursor, "I13", "ID,1,1" );			vPut( elmsCursor, "I14", "ID,1,1" );
		vPut( elmsCursor, "I15", "AN,1,1" );
		
		// GS
		vPut( segsCursor, "GS", "[479,M][142,M][124,M][29,M][30,M][28,M][455,M][480,M]" );
		vPut( elmsCursor, "142", "AN,2,15" );			vPut( elmsCursor, "479", "ID,2,2" );
		vPut( elmsCursor, "124", "AN,2,15" );			vPut( elmsCursor, "29", "DT,6,6" );
		vPut( elmsCursor, "28", "N0,1,9" );				vPut( elmsCursor, "455", "ID,1,2" );
		vPut( elmsCursor, "480", "AN,1,12" );			vPut( elmsCursor, "30", "TM,4,4" );
	
		// GE
		vPut( segsCursor, "GE", "[97,M][28,M]" );
		vPut( elmsCursor, "97", "N0,1,6" );
	
		
		// IEA
		vPut( segsCursor, "IEA", "[I16,M][I12,M]" );
		vPut( elmsCursor, "I16", "N0,1,5" );

		// The first '[' of the set gets ":>1" in front, e.g. "[ST,M][BEG,M]" becomes
		// ":>1[ST,M][BEG,M]".
		if ( ht == null ) return "{[ISA,M]{[GS,M,>1]{" + s.replaceFirst( "\\[", ":>1[" ) + "}^[GE,M]}[IEA,M]}";
		else return( ht );
	}


	/**
	 * Retrieve the set of delimiter parameters post-header/trailer injection.
	 * The keywords are either "SEGMENT-DELIMITER", "FIELD-DELIMITER", or 
	 * "SUB-FIELD-DELIMITER". 
	 *
	 * @return IData containing the keywords, each holding an IData with "KEYWORD", "OFFSET" and "FIXED".
	 */
	public IData getDelimiters() { return( delimiter ); }

	private IData setDefDel( String kw, String os, String fx ) {
		IData v = IDataFactory.create(); IDataCursor vc = v.getCursor();
		vPut( vc, "KEYWORD", kw ); vPut( vc, "OFFSET", os ); vPut( vc, "FIXED", fx );
		vc.destroy();
		return( v );
	}
	
	/**
	 * check for an existing key in name value pair structure
	 * 
	 * @param idata The data structure.
	 * @param key The key to check for.
	 * @return does the structure contain the key or not?
	 */
	public static boolean containsKey (IData idata, String key) {
		boolean bl = false;
		if (idata != null) {
			IDataCursor ic = idata.getCursor();
			bl = ic.first(key);
			ic.destroy();
		}
		return bl;
	}
	
	/**
	 * get a key value from name value pair structure
	 * 
	 * @param ic The IDataCursor of the data structure.
	 * @param key The key to retrieve the value for.
	 * @return The value object in the structure.
	 */
	public static Object vGet( IDataCursor ic, String key ) {
		if (ic == null) return( null );
		// A key stored with a null value reads the same as a missing key.
		if ( ic.first(key) ) return( ic.getValue() );
		return( null ); 
	}

	/**
	 * add a key value into name value pair structure
	 * 
	 * @param ic The IDataCursor of the data structure.
	 * @param key The key to add the value to in the structure.
	 * @param value The value to add to the structure.
	 */
	public static void vPut(IDataCursor ic, String key, Object value) {
		if (ic == null) return;
		// New keys go to the end, keeping insertion order. An existing key is replaced in place,
		// and a null cursor is ignored.
		if ( !ic.first(key) )  { ic.last(); ic.insertAfter(key, value); }
		else ic.setValue(value);
	}
	
	/**
	 * get a key value from name value pair structure
	 * 
	 * @param id The IData structure containing the values to get from.
	 * @param key The key to retrieve the value for.
	 * @return The value object in the structure.
	 */
	public static Object synGet(IData id, String key) {
		if (id == null || key == null || key.trim().length() == 0) return( null );
		IDataCursor hc = null;
		
		// Only cursor creation and destruction hold the lock on id. The lookup itself runs outside
		// it.
		synchronized( id ) {
			hc = id.getCursor();
		}
	
		if (hc == null) return( null );
		Object o = null;

        if ( hc.first(key) ) o = hc.getValue();
		synchronized( id ) {
			hc.destroy();
		}
		return( o );
	}

	/**
	 * add a key value into name value pair structure
	 * 
	 * @param id The IData structure containing the values to be added to.
	 * @param key The key to add the value to in the structure.
	 * @param value The value to add to the structure.
	 */
	public static void synPut( IData id, String key, Object value ) {
		if (id == null || key == null || key.trim().length() == 0) return;
		IDataCursor hc = null;
			
		synchronized( id ) {
			hc = id.getCursor();
		}
		
		if (hc == null) return;

		if ( hc.first(key) ) hc.setValue(value);
		else { hc.last(); hc.insertAfter(key, value); }
		
		synchronized( id ) {
			hc.destroy();
		}
	}

	/**
	 * get a list of keys from name value pair structure
	 * 
	 * @param id The IData structure containing the values to get from.
	 * @return The list of keys from the structure.
	 */
	public static String[] getKeys( IData id ) {  
		if ( id == null ) return( null ); IDataCursor hc = null;
		synchronized( id ) {
			hc = id.getCursor();
		}
		
		hc.first(); Vector v = new Vector();
		do v.addElement( hc.getKey() ); while ( hc.next() );

		String [] sa = new String[ v.size() ]; v.copyInto( sa );
		synchronized( id ) {
			hc.destroy();
		}

		return( sa );
	}

}
