/*
 * Turns IData trees into EDI text for X12 and EDIFACT, along two independent paths. fltToString
 * walks an NSRecord schema and gathers each segment's simple fields before sgmtEnd writes them
 * with the delimiters in a four-character string (segment terminator, element, composite,
 * release). cvtToString and changeToString walk a NodeUsageContainer tree and let a Composer build
 * each segment, while updateCounters fills blank envelope trailer fields first. On both paths,
 * envelope headers generate missing control numbers and reset counters kept in a caller-supplied
 * IData, and trailers read those counters back. StandardTracker or Info remembers which standard's
 * envelope is open, so the other standard's envelope names are handled only as ordinary segments.
 */
package wm.b2b.edi;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.Composer;
import com.wm.ff.parse.Converter;
import com.wm.ff.parse.DupHash;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.interfaces;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.tspace.Reservation;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class EDIConverter 
{	
	final static String progID = "EDIConverter";
	
	/**
	 * Hash codes of the envelope segment names, compared with the segment name's hashCode in
	 * changeToString and updateCounters instead of comparing the strings.
	 */
	static int ISA = "ISA".hashCode();
	static int GS = "GS".hashCode();
	static int ST = "ST".hashCode();
	static int SE = "SE".hashCode();
	static int GE = "GE".hashCode();
	static int IEA = "IEA".hashCode();
	static int UNB = "UNB".hashCode();
	static int UNG = "UNG".hashCode();
	static int UNH = "UNH".hashCode();
	static int UNT = "UNT".hashCode();
	static int UNE = "UNE".hashCode();
	static int UNZ = "UNZ".hashCode();

	/**
	 * Fixed widths for ISA01 through ISA16, indexed by element number, so index 0 is unused;
	 * sgmtEnd pads each ISA element to isaLen[i].
	 */
	static final int[] isaLen = {0,2,10,2,10,2,15,2,15,6,4,1,5,9,1,1,1};
	
	
	/**
	 * These codes are joined with EDIPKG and a message suffix to form the keys passed to
	 * templateMgr.getLogMsg and templateMgr.EDIlog.
	 */
	static final String GENERAL_ERROR 		= "000010";
	static final String PARSING_ERROR 		= "000020";
	static final String VALIDATION_ERROR 	= "000030";
	static final String TRANSPORT_ERROR 	= "000040";
	static final String MISC_ERROR 			= "000090";
	static final String EDIPKG 				= "EDICOR";
	
	public static java.util.ResourceBundle resources = java.util.ResourceBundle.getBundle("wm.b2b.edi.Resources");

	
	/***
	 * Retrieve Control Number = 2 digit Day + 2 digit Hour + 2 digit Minute + counter
	 */
	private static String controlNumber()
	{
		// The kk pattern gives the hour as 1 to 24, so the prefix is always six digits.
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("ddkkmm");
		java.util.Date t = new java.util.Date();
		int copy=0;
		// The shared counter lives in templateMgr; locking on the progID constant serialises the
		// increment across threads that build control numbers.
		synchronized(progID)
		{
			// Pre-increments and wraps past 999 back to 100, so the sequence runs 998, 999, 100,
			// 101 and so on. With a three-digit counter the result has nine digits, for example
			// 051430 plus 101, which matches the nine-character width of ISA13.
			templateMgr.ctlCount = ++templateMgr.ctlCount > 999?100:templateMgr.ctlCount;
			copy = templateMgr.ctlCount;
		}
		return f.format(t) + copy;
	}
	
	/**
	 * The first character of sPad picks the mode: null, empty or 'n' returns s untouched; 'l'
	 * trims and left-justifies; 'd' left-justifies without trimming; any other character trims and
	 * right-justifies. pad("AB",5,"l") gives "AB   ", and pad("ABCDEFG",5,"r") gives "CDEFG".
	 */
	public static String pad(String s, int len, String sPad)
	{
		int ll=0;
		if (sPad == null || sPad.length() == 0 || sPad.charAt(0) == 'n')
			return s; // unchanged.
		if (s != null)
		{
			if (sPad.charAt(0) != 'd')
				s=s.trim();
			// An overlong value is cut to len: left and 'd' modes keep the leading characters, and
			// right mode keeps the trailing ones.
			if (s.length() >= len)
			{
				if (sPad.charAt(0) == 'l' || sPad.charAt(0) == 'd')
					s=s.substring(0,len);
				else
					s=s.substring(s.length() - len);
				return s;
			}
			ll=s.length();
		}
		else
			s = "";
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<len - ll; i++)
			sb.append(" ");
		if (sPad.charAt(0) == 'l' || sPad.charAt(0) == 'd')
			s=s+sb.toString();
		else
			s=sb.toString()+s;
		return s;
	}

	
	/**
	 * Entry point for schema-driven output; each call starts with a fresh StandardTracker, so
	 * envelope state does not carry over from one call to the next.
	 */
	public static StringBuffer fltToString(String sgName, IData vin,
			NSRecord nsr, StringBuffer sb, java.lang.String del, IData count, Vector errMsg, String sPad)
	
	{
		return _fltToString(sgName, vin, nsr, sb, del, count, errMsg, sPad, new StandardTracker());
	}

	/**
	 * Recurses through the schema. With sgName null the level only holds records, and each child
	 * record is recursed into under its own name. Otherwise simple values are collected into vlu
	 * until the first nested record or record array, at which point the segment is written once
	 * through sgmtEnd. Simple fields that follow a nested record in the schema are therefore not
	 * written.
	 */
	private static StringBuffer _fltToString(String sgName, IData vin,
			NSRecord nsr, StringBuffer sb, java.lang.String del, IData count, Vector errMsg, String sPad, StandardTracker tracker)
	{
		NSField[] children = nsr.getFields();
		String childName = null;
		IData[] va = null;
		IData v = null;
		boolean sgEnded=false;
		IData vlu = IDataFactory.create();
		// Defaults to the element delimiter (index 1 of del); an @composite marker at this level
		// switches it to the composite delimiter.
		int delX = 1;  // normal delimiter index
		for (int i=0; i< children.length; i++)
		{
			childName = children[i].getName();
			if (childName.charAt(0) == '@')
			{
				if (childName.equals("@composite"))
					delX = 2;  // composite delimiter goes with composite level
				continue;
			}
			if (childName.equals("segmentCount"))
				continue; // skip segmentCount
			Object o = SEF.synGet(vin, childName);			
			if (sgName != null)
			{
				boolean isTSpace = false;
				// unDefData may be held in a tspace reservation instead of inline
				if (childName.equals("unDefData"))
				{
					isTSpace = true;
					if (o == null)
					{
						// unDefData that is not present inline is read from the reservation stored
						// under _RID_.
						Reservation r = (Reservation)SEF.synGet(vin, "_RID_");
						o = getTspace(r);
					}
				}

				if (o == null || (o instanceof String))
				{
					if (vlu == null)
						vlu = IDataFactory.create();
					if (o != null)
					{
						String s = (String)o;
						// unDefData is raw text and gets no release characters; every other value
						// has its delimiter characters escaped.
						if (!isTSpace)
							s=addRelChar(s,del);
						ValuesEmulator.put(vlu, childName, s);
					}
					else
						ValuesEmulator.put(vlu, childName, null);
					continue;
				}
				if (o instanceof IData)
				{
					v=(IData)o;
					// A record that holds only a "code" entry counts as a plain value of this
					// segment.
					if (ValuesEmulator.size(v) == 1 && SEF.containsKey(v, "code"))
					{
						if (vlu == null)
							continue;
						String s = (String)SEF.synGet(v, "code");
						if (!isTSpace)
							s=addRelChar(s,del);
						ValuesEmulator.put(vlu, childName, s);
						continue;
					}
					NSField[] ch = ((NSRecord)children[i]).getFieldNodes();
					boolean composite=false;
					for (int ix=0; ix<ch.length; ix++)
					{
						String cName = ch[ix].getName();
						if (cName.equals("@composite"))
						{
							composite = true;
							// A composite is built into its own buffer and stored as a single
							// field value, so sgmtEnd later places it as one element.
							StringBuffer compsb = new StringBuffer();
							_fltToString(childName, v, (NSRecord)children[i], compsb, del, count, errMsg, sPad, tracker);
							ValuesEmulator.put(vlu, childName, compsb.toString());
							break;
						}
					}
					if (composite)
						continue;
					// The pending segment must be written before the nested records are appended,
					// so the output keeps the segment before its children.
					if (!sgEnded)
					{
						sb.append(sgmtEnd(sgName, vlu,del,count,delX, sPad, tracker));
						sgEnded=true;
					}
					vlu=null;
					va = new IData[1];
					va[0] = (IData)o;

				}
				else if (o instanceof IData[])
				{
					if (!sgEnded)
					{
						sb.append(sgmtEnd(sgName, vlu,del, count,delX, sPad, tracker));
						sgEnded=true;
					}
					vlu=null;
					va = (IData[])o;
				}
				else
				{
					errMsg.addElement(templateMgr.getLogMsg(EDIPKG+"."+PARSING_ERROR+".000050",childName));
					continue;
				}

				// record or record reference
				if (children[i].getType() == 2 || children[i].getType() == 4)
					for (int q=0; q<va.length; q++)
						_fltToString(childName, va[q], 
								(NSRecord)children[i], sb, del, count, errMsg, sPad, tracker);
			}
			else // top-level record, not expanded
			{
				if (o instanceof String)
				{
					errMsg.addElement(templateMgr.getLogMsg(EDIPKG+"."+PARSING_ERROR+".000052","'"+o+"'"));
					continue;
				}
				else if (o instanceof IData)
				{
					va = new IData[1];
					va[0] = (IData)o;
				}
				else if (o instanceof IData[])
				{
					va = (IData[])o;
				}
				else
				{
					errMsg.addElement(templateMgr.getLogMsg(EDIPKG+"."+PARSING_ERROR+".000050",childName));
					continue;
				}
				if (o instanceof IData)
				{
					v= (IData)o;
				}
				else
				{
					// Both branches assume the value is an IData or a non-empty IData[]; the
					// earlier checks have already skipped every other type.
					v=((IData[])o)[0];
				}
				for (int q=0; q<va.length; q++)
					_fltToString(childName, va[q],			
							(NSRecord)children[i], sb, del, count, errMsg, sPad, tracker);
			}
		}
		if (!sgEnded)
		{
			sb.append(sgmtEnd(sgName, vlu,del,count,delX, sPad, tracker));
		}
		return sb;

	}
	
	/**
	 * del.charAt(3) is the release character, and the char value 0 means there is none. Each
	 * character that equals any of the four delimiters, including the release character itself,
	 * gets the release character put in front of it. With del "~*:?", "A*B" becomes "A?*B".
	 */
	private static String addRelChar(String s, String del)
	{
		if (del.charAt(3) == 0)
			return s; // not an escape char
		if (s == null || s.trim().length() == 0)
			return s;
		int ll=s.length();
		for (int i=0; i<ll; i++)
			for (int j=3; j>=0; j--)
			{
				if (s.charAt(i) == del.charAt(j) && del.charAt(j) != 0)
				{
					// After the insertion, i++ and ll++ move past the character just escaped, so
					// it is not escaped a second time.
					s = (i == 0) ? del.charAt(3)+s : s.substring(0,i) + del.charAt(3) + s.substring(i); 
					ll++;
					i++;
				}
			}
		return s;
	}
	
	/**
	 * Headers set these flags and their matching trailers clear them. While any X12 flag is set,
	 * sgmtEnd skips EDIFACT envelope handling, and while any EDIFACT flag is set it skips X12
	 * envelope handling.
	 */
	static class StandardTracker
	{
		boolean inISA;
		boolean inGS;
		boolean inST;
		boolean inUNB;
		boolean inUNG;
		boolean inUNH;
		public boolean isX12() {return inISA || inGS || inST;}
		public boolean isEDIFACT() {return inUNB || inUNG || inUNH;}
	}
	
	/**
	 * Writes one segment from the values in vlu. idx is the delimiter index: 1 for a normal
	 * segment and 2 for a composite. ISA and the trailers return early with their own formatting.
	 * ST, GS, UNB, UNH and UNG only update the counters and then fall through to the generic
	 * formatting below. Returns an empty string when there is nothing to write.
	 */
	private static String sgmtEnd(String sgName, IData vlu, String del,
			IData count, int idx, String sPad, StandardTracker tracker) 
	{
		StringBuffer sb = new StringBuffer();
		if (sgName == null || vlu == null)
			return "";
		
		if (!tracker.isEDIFACT())
		{
			if (sgName.equals("ISA")) // X12
			{
				String ename=null;
				String vs=null;
				// ISAcount counts the GS groups in this interchange; GS increments it and IEA
				// reads it.
				ValuesEmulator.put(count, "ISAcount", 0);
				sb.append("ISA");
				for (int i=1; i<=16; i++)
				{
					ename = i<10?"ISA0"+i:"ISA"+i;
					vs=(String)SEF.synGet(vlu, ename);
					if (vs != null)
						vs=vs.trim();
					// A blank ISA13 gets a generated control number, which is saved as ISActl for
					// the IEA trailer.
					if (i==13)
					{
						if (vs == null || vs.trim().length() == 0)
						{
							vs=controlNumber();
						}
						ValuesEmulator.put(count, "ISActl",vs);
					}
					// The ISA16 value in the data is ignored: the composite delimiter itself is
					// written as the last element.
					if (i==16)
					{
						sb.append(del.charAt(1));
						sb.append(del.charAt(2));
						break;
					}
					sb.append(del.charAt(1)+pad(vs,isaLen[i],sPad));
				}

				sb.append(del.charAt(0));
				// ISA returns before the generic path, so it is not counted in STcount.
				tracker.inISA=true;
				return sb.toString();
			}
			if (sgName.equals("ST")) // X12
			{
				// STcount restarts for each transaction set; every segment written through the
				// generic path adds one to it.
				ValuesEmulator.put(count, "STcount", 0);
				String ss=(String)SEF.synGet(vlu, "ST02");
				if (ss == null || ss.trim().length() == 0)
				{
					ss = controlNumber();
					ValuesEmulator.put(vlu, "ST02",ss);
				}
				ValuesEmulator.put(count, "STctl",ss);
				// GScount counts the transaction sets in the current group, and GE reads it.
				ValuesEmulator.put(count, "GScount", ValuesEmulator.getInt(count, "GScount") + 1);
				tracker.inST=true;
			}
			if (sgName.equals("GS")) // X12
			{
				ValuesEmulator.put(count, "GScount", 0);
				String ss=(String)SEF.synGet(vlu, "GS06");
				if (ss == null || ss.trim().length() == 0)
				{
					ss=controlNumber();
					ValuesEmulator.put(vlu, "GS06",ss);
				}
				ValuesEmulator.put(count, "GSctl",ss);
				ValuesEmulator.put(count, "ISAcount",ValuesEmulator.getInt(count,"ISAcount") + 1);
				tracker.inGS=true;
			} 
			if (sgName.equals("SE")) // X12
			{
				String se1=(String)SEF.synGet(vlu, "SE01");
				String se2=(String)SEF.synGet(vlu, "SE02");
				// The +1 includes SE itself. After ST, BEG and N1 STcount is 3, so SE01 becomes 4.
				int stc=ValuesEmulator.getInt(count, "STcount")+1; // account for this last segment
				if (se1 == null || se1.trim().length() == 0)
					se1 = Integer.toString(stc);
				if (se2 == null || se2.trim().length() == 0)
					se2 = ValuesEmulator.getString(count, "STctl");        
				sb.append("SE"+del.charAt(1)+se1+del.charAt(1)+se2+del.charAt(0));
				tracker.inST=false;
				return sb.toString();
			}
			if (sgName.equals("GE")) // X12
			{
				String ge1=(String)SEF.synGet(vlu, "GE01");
				String ge2=(String)SEF.synGet(vlu, "GE02");
				// GE01 defaults to the number of ST segments seen since the last GS.
				int gec=ValuesEmulator.getInt(count, "GScount");
				if (ge1 == null || ge1.trim().length() == 0)
					ge1 = Integer.toString(gec);
				if (ge2 == null || ge2.trim().length() == 0)
					ge2 = ValuesEmulator.getString(count, "GSctl");        
				sb.append("GE"+del.charAt(1)+ge1+del.charAt(1)+ge2+del.charAt(0));
				tracker.inGS=false;
				return sb.toString();
			}

			if (sgName.equals("IEA")) // X12
			{
				String iea1=(String)SEF.synGet(vlu, "IEA01");
				String iea2=(String)SEF.synGet(vlu, "IEA02");
				// IEA01 defaults to the number of GS groups seen since ISA.
				int ieac=ValuesEmulator.getInt(count, "ISAcount");
				if (iea1 == null || iea1.trim().length() == 0)
					iea1 = Integer.toString(ieac);
				if (iea2 == null || iea2.trim().length() == 0)
					iea2 = ValuesEmulator.getString(count, "ISActl");        
				sb.append("IEA"+del.charAt(1)+iea1+del.charAt(1)+iea2+del.charAt(0));
				tracker.inISA=false;
				return sb.toString();
			}
		}	
		
		if (!tracker.isX12())
		{
			// Unlike ISA, UNB is not fixed-width; it only sets up its control number and counters
			// and is then written generically.
			if (sgName.equals("UNB")) // EDIFACT
			{
				String ename=null;
				String vs=null;
				ValuesEmulator.put(count, "ISAcount", 0);
				vs=(String)SEF.synGet(vlu, "UNB05");
				if (vs == null || vs.trim().length() == 0)
				{
					vs=controlNumber();
					ValuesEmulator.put(vlu, "UNB05",vs);
				}
				tracker.inUNB=true;
				ValuesEmulator.put(count, "ISActl",vs);
			}
			if (sgName.equals("UNH")) // EDIFACT
			{
				ValuesEmulator.put(count, "STcount", 0);
				String ss=(String)SEF.synGet(vlu, "UNH01");
				if (ss == null || ss.trim().length() == 0)
				{
					ss = controlNumber();
					ValuesEmulator.put(vlu, "UNH01",ss);
				}
				tracker.inUNH=true;
				ValuesEmulator.put(count, "STctl",ss);
				ValuesEmulator.put(count, "GScount", ValuesEmulator.getInt(count, "GScount") + 1);
			}
			if (sgName.equals("UNG")) // EDIFACT
			{
				ValuesEmulator.put(count, "GScount", 0);
				String ss=(String)SEF.synGet(vlu, "UNG05");
				if (ss == null || ss.trim().length() == 0)
				{
					ss=controlNumber();
					ValuesEmulator.put(vlu, "UNG05",ss);
				}
				tracker.inUNG=true;
				ValuesEmulator.put(count, "GSctl",ss);
				ValuesEmulator.put(count, "ISAcount",ValuesEmulator.getInt(count,"ISAcount") + 1);
			}
			if (sgName.equals("UNT")) // EDIFACT
			{
				String se1=(String)SEF.synGet(vlu, "UNT01");
				String se2=(String)SEF.synGet(vlu, "UNT02");
				// Like SE, this adds one to include the UNT segment itself.
				int stc=ValuesEmulator.getInt(count, "STcount")+1; // account for this last segment
				if (se1 == null || se1.trim().length() == 0)
					se1 = Integer.toString(stc);
				tracker.inUNH=false;
				if (se2 == null || se2.trim().length() == 0)
					se2 = ValuesEmulator.getString(count, "STctl");        
				sb.append("UNT"+del.charAt(1)+se1+del.charAt(1)+se2+del.charAt(0));
				return sb.toString();
			}
			if (sgName.equals("UNE")) // EDIFACT
			{
				String ge1=(String)SEF.synGet(vlu, "UNE01");
				String ge2=(String)SEF.synGet(vlu, "UNE02");
				int gec=ValuesEmulator.getInt(count, "GScount");
				if (ge1 == null || ge1.trim().length() == 0)
					ge1 = Integer.toString(gec);
				if (ge2 == null || ge2.trim().length() == 0)
					ge2 = ValuesEmulator.getString(count, "GSctl");        
				sb.append("UNE"+del.charAt(1)+ge1+del.charAt(1)+ge2+del.charAt(0));
				tracker.inUNG = false;
				return sb.toString();
			}

			if (sgName.equals("UNZ")) //EDIFACT
			{
				String iea1=(String)SEF.synGet(vlu, "UNZ01");
				String iea2=(String)SEF.synGet(vlu, "UNZ02");
				// UNZ01 defaults to the number of UNG groups counted since UNB.
				int ieac=ValuesEmulator.getInt(count, "ISAcount");
				if (iea1 == null || iea1.trim().length() == 0)
					iea1 = Integer.toString(ieac);
				if (iea2 == null || iea2.trim().length() == 0)
					iea2 = ValuesEmulator.getString(count, "ISActl");        
				sb.append("UNZ"+del.charAt(1)+iea1+del.charAt(1)+iea2+del.charAt(0));
				tracker.inUNB = false;
				return sb.toString();
			}
		}	
		
		// default handling for other segments
		String[] vk = SEF.getKeys(vlu);
		String ts = null;
		Object o = null;
		boolean dontTrim=false;
		boolean isnull=true;
		// 'd' padding keeps values untrimmed, so whitespace-only values count as present.
		if (sPad != null && sPad.length() > 0 && sPad.charAt(0) == 'd')
				dontTrim=true;
		
		// The keys are walked from last to first and each value is put at the front with a
		// delimiter. Trailing empty fields are dropped because isnull stays true until the first
		// non-empty value is found. After that, empty fields become bare delimiters so the later
		// values keep their positions. With values X, empty, Y, empty and delimiter '*', the
		// result is "*X**Y".
		for (int i=vk.length; i> 0; i--)
		{
			ts=(String)SEF.synGet(vlu, vk[i-1]);
			if (ts != null && ts.length() != 0 && (dontTrim || ts.trim().length() != 0) || !isnull)
			{
				isnull=false;
				if (vk[i-1].equals("unDefData"))
				{
					// unDefData is preceded by the segment terminator, and a trailing terminator
					// is removed because one is appended at the end.
					sb.insert(0,del.charAt(0)+ts );
					int ln=sb.length();
					if (sb.charAt(ln-1) == del.charAt(0))
						sb.setLength(ln-1);
				}
				else if (ts != null && (ts.trim().length() != 0 || dontTrim))
					if (dontTrim && sPad.length() > 0)
						sb.insert(0,del.charAt(idx) + ts);
					else
						sb.insert(0,del.charAt(idx)+ ts.trim());
				else	
					sb.insert(0,del.charAt(idx));
			}
		}
		if (sb.length()>0)
		{
			// A composite has trailing composite delimiters stripped unless the release character
			// escapes them. Its leading delimiter is then dropped, so ":A:B" becomes "A:B". It
			// gets no segment name or terminator and is not counted.
			if (idx == 2) // composite level 
			{
				int k;
				for (k=sb.length()-1; k>=0; k--)
				{
					if (sb.charAt(k) == del.charAt(2) &&
							( (k > 0 && sb.charAt(k-1) != del.charAt(3))  || k==0) )
						{
							sb.setLength(k);
						}
					else
						break;
				}
				if (sb.length() == 0)
					return "";
				return sb.toString().substring(1); // get rid of leading delimiter and send back
			}
			// prefix the segment name and count the segment
			sb.insert(0,sgName);
			ValuesEmulator.put(count, "STcount", ValuesEmulator.getInt(count, "STcount") + 1);
			return sb.toString()+del.charAt(0);
		}
		return "";
	}

	/**
	 * Starts conversion from the node chosen by startAt and returns the segment count held by Info
	 * at the end. Because ST and UNH reset that count, the result covers only segments from the
	 * last ST or UNH onward. del holds the segment terminator (or -1 for none), the element,
	 * composite and release delimiters.
	 */
	public static int cvtToString(IData vin, interfaces.NodeUsageContainer nci, interfaces.RecordIdentifier ri,
		StringBuffer sb, int[] del, boolean removeEmptyField, IData counters,
		String encoding, IData formatInfo, NodeUsage defaultNode, int padOpt, String startAt, boolean sort)
			throws java.io.IOException
	{
		Info info = new Info();
		nci = skipToNewStart(nci, startAt);

		cvtToString(vin, nci, ri, sb, del, removeEmptyField,counters,
			encoding, formatInfo, defaultNode,padOpt, info,startAt, sort);
		return info.getSegCount();
	}

	// converts the children held by nuc
	public static void cvtToString(IData vin, interfaces.NodeUsageContainer nuc, interfaces.RecordIdentifier ri,
		StringBuffer sb, int[] del, boolean removeEmptyField, IData counters, 
		String encoding, IData formatInfo, NodeUsage defaultNode, int padOpt, Info info,
		String startAt, boolean sort)
		throws java.io.IOException
	{
		NodeUsage nu = null;
		String un = null;
		interfaces.NodeContainerIterator nc = null;
		IDataCursor cur = vin.getCursor();
		try
		{
			// With sort, output follows schema order: each schema node takes the matching values
			// by alternate name out of a DupHash copy of the input. If a defaultNode is given,
			// whatever remains is written with it afterwards.
			if (sort)
			{
				DupHash hash = new DupHash(vin);
				interfaces.NodeContainerIterator nci = nuc.getContainerIterator();
				while (nci.next())
				{
					interfaces.NodeUsageContainer children = nci.getChildContainer();
					nu = nci.getNodeUsage();
					un = nu.getName();
					String alternateName = nu.getAlternateName();
					Object o = hash.getAndRemove(alternateName);
					changeToString(un, nu, o, children, ri, sb, del, removeEmptyField, counters, encoding, formatInfo, defaultNode, padOpt, info, sort);
				}
				if (defaultNode != null)
				{
					DupHash.DupIterator it = hash.iterator();
					while(it.hasNext())
					{
						un = it.nextKey();
						Object o = it.next();
						changeToString(un, defaultNode, o, null, ri, sb, del, removeEmptyField, counters, encoding, formatInfo, defaultNode, padOpt, info, sort);
					}
				}
			}
			else
			{
				// Without sort, output follows the order of the input keys. Keys the container
				// does not allow go to defaultNode, or are skipped when there is none.
				interfaces.NodeUsageIterator nci = nuc.getAlternateNameIterator();
				while (cur.next())
				{
					interfaces.NodeUsageContainer children = null;
					String keyName = cur.getKey();
					Object o = cur.getValue();
					nu = null;
					if (nci.isAllowed(keyName))
					{
						nu = nci.getNodeUsage();
						children = nci.getChildContainer();
					}
					if (nu == null)
					{
						if (defaultNode == null)
							continue;
						nu = defaultNode;
						keyName = "recordWithNoID";
					}
					keyName = nu.getName();
					changeToString(keyName, nu, o, children, ri, sb, del, removeEmptyField, counters, encoding, formatInfo, defaultNode, padOpt, info, sort);
				}
			}
		}
		finally
		{
			cur.destroy();
		}
	}

	/**
	 * Handles only IData or IData[] values, writing each record as one segment and then recursing
	 * into its children. Before composing, updateCounters fills in blank trailer fields using the
	 * running segment count.
	 */
	public static void changeToString(String un, NodeUsage nu, Object o, interfaces.NodeUsageContainer children, interfaces.RecordIdentifier ri, StringBuffer sb, int[] del, boolean removeEmptyField, IData counters, String encoding, IData formatInfo, NodeUsage defaultNode, int padOpt, Info info, boolean sort)
		throws java.io.IOException
	{
		IData[] ida;
		IData id1 = null;
		IData[] arrayOfOne = new IData[1];

		ida = null;
		if (o instanceof IData[])
			ida = (IData[]) o;
		else if (o instanceof IData)
		{
			ida = arrayOfOne;
			ida[0] = (IData) o;
		}
		else
			return; // o was a string, ignore it

		NodeDefinition nd = null;
		try
		{
			nd = nu.getRelatedNode();
		}
		catch (Exception e)
		{
			templateMgr.EDIlog(progID, EDIPKG + "." + GENERAL_ERROR + ".000070", 5, e.toString());
		}
		if (nd == null)
		{
			templateMgr.EDIlog(progID, EDIPKG + "." + GENERAL_ERROR + ".000072", 5, un);
			return;
		}
		int hc = un.hashCode();
		Composer cp = null;
		// Delimiter table passed to the Composer, built from the element and composite delimiters
		// of del.
		int[] cha =
		{
			-1, del[1], del[2]
		};

		for (int q = 0; q < ida.length; q++)
		{
			// Each ST or UNH restarts the segment count. Counting ST, BEG, REF and SE gives 4 at
			// SE, and updateCounters puts that 4 into SE01.
			if (hc == ST || hc == UNH)
				info.clearSegCount();
			if (ida[q] == null)
				continue; // empty segment
			info.incSegCount();
			updateCounters(un, ida[q], counters, info.getSegCount(), info);
			try
			{
				cp = nu.compose(ida[q], formatInfo, true);
				ri.addIDToComposer(un, cp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				templateMgr.EDIlog(progID, EDIPKG + "." + GENERAL_ERROR + ".000074", 5, e.toString());
				// A compose failure stops the whole conversion as an IOException that keeps the
				// cause.
				throw new java.io.IOException(e.toString(), e);
			}
			String str = cp.getComposedString(cha, padOpt, ' ', del, del[3], -1, removeEmptyField);
			// a segment that composes to just its name is empty: skip it and do not count it
			if (hc == str.hashCode())
				info.addSegCount(-1);
			else
			{
				sb.append(str);
				if (del[0] != -1)
					sb.append((char) del[0]);
				String udata = (String) ValuesEmulator.get(ida[q], "unDefData");
				if (udata != null)
					sb.append(udata);
				Reservation res = (Reservation)ValuesEmulator.get(ida[q], "_RID_");
				if (res != null)
				{
					// Reservation content is decoded with the caller's encoding and copied into
					// the output in 2048-character chunks.
					java.io.Reader resStream = new java.io.InputStreamReader(res.getInputStream(), encoding);
					char[] buf = new char[2048];
					int read = resStream.read(buf);
					int tot = 0;
					while (read >= 0)
					{
						String s = new String(buf, 0, read);
						sb.append(s);
						tot += read;
						read = resStream.read(buf);
					}
				}
				// A numeric segmentCount adds the segments held in the raw data to the count; a
				// value that is not a number is ignored.
				String count = (String) ValuesEmulator.get(ida[q], "segmentCount");
				if (count != null)
				{
					try { info.addSegCount(Integer.parseInt(count)); } catch ( NumberFormatException n ) { }
				}
			}
			if (children != null)
				cvtToString(ida[q], children, ri, sb, del, removeEmptyField, counters, encoding, formatInfo, defaultNode, padOpt, info, null, sort);
		}
	}

	/**
	 * Holds the running segment count and which standard's envelope has been seen. ISA, GS, ST,
	 * SE, GE, IEA and UNB set these flags in updateCounters. Once a flag is set, envelope segments
	 * of the other standard are no longer given counters.
	 */
	static class Info
	{
		protected int _segCount;

		protected boolean _isX12;
		protected boolean _isEDIFACT;

		public int getSegCount() { return _segCount; }
		public void incSegCount() { _segCount++; }
		public void addSegCount(int toAdd) { _segCount += toAdd; }
		public void clearSegCount() { _segCount = 0; }

		public void setIsX12() { _isX12 = true; }
		public void setIsEDIFACT() { _isEDIFACT = true; }

		public boolean isX12() { return _isX12; }
		public boolean isEDIFACT() { return _isEDIFACT; }


	}
	// fills in a control number under srcKey if missing and copies it to the counter
	private static void controlNumSet(String srcKey, IData src, IData counter, String counterKey)
	{
		String tmp = ValuesEmulator.getString(src, srcKey);
        if (tmp == null || tmp.trim().length() == 0)
        {
            tmp=controlNumber();
            ValuesEmulator.put(src, srcKey, tmp);
        }
        ValuesEmulator.put(counter, counterKey, tmp);
	}
	
	/**
	 * Keeps the string counters in cnt: GPcnt counts groups per interchange, TXcnt counts
	 * transactions per group, and ICctl, GPctl and TXctl hold control numbers. Headers reset and
	 * increment these. Trailers copy them into blank fields of the record before it is composed.
	 */
	private static void updateCounters(String sn, IData id, IData cnt, int value, Info info)
	{
		String ws = null;
		if (sn == null || id == null)
			return;
		int x=0;
		int segHash = sn.hashCode();
		if (cnt == null)
			cnt = IDataFactory.create();
		
		if (!info.isEDIFACT())
		{
	        if (segHash == ISA) 
	        {
	            ValuesEmulator.put(cnt, "GPcnt", "0");
				controlNumSet("ISA13",id,cnt,"ICctl");
				info.setIsX12();
				return;
			}
	
	        if (segHash == GS) 
	        {
	            ValuesEmulator.put(cnt, "TXcnt", "0");
				controlNumSet("GS06",id,cnt,"GPctl");
	            // A missing counter, or one that is not a number, restarts at 0 before being
	            // incremented.
	            try { x=Integer.parseInt((String)ValuesEmulator.get(cnt, "GPcnt")); } catch (NumberFormatException n) { x=0; }
				x++;
	            ValuesEmulator.put(cnt, "GPcnt", ""+x);
				info.setIsX12();
				return;
	        }
	        if (segHash == ST) 
	        {
				controlNumSet("ST02",id,cnt,"TXctl");
	            try { x=Integer.parseInt((String)ValuesEmulator.get(cnt, "TXcnt")); } catch (NumberFormatException n) { x=0; }
	            x++;
	            ValuesEmulator.put(cnt, "TXcnt", ""+x);
				info.setIsX12();
				return;
	        }
	        if (segHash == IEA) 
	        {
	            ws = (String)ValuesEmulator.get(id, "IEA01");
	            if (ws == null || ws.trim().length() == 0)
	                ValuesEmulator.put(id, "IEA01", ValuesEmulator.get(cnt, "GPcnt"));
	            ws=(String)ValuesEmulator.get(id, "IEA02");
	            if (ws == null || ws.trim().length() == 0)
	                ValuesEmulator.put(id, "IEA02", ValuesEmulator.get(cnt, "ICctl"));
				info.setIsX12();
				return;
	        }
	        if (segHash == GE) 
	        {
	            ws = (String)ValuesEmulator.get(id, "GE01");
	            if (ws == null || ws.trim().length() == 0)
	                ValuesEmulator.put(id, "GE01", ValuesEmulator.get(cnt, "TXcnt"));
	            
	            ws=(String)ValuesEmulator.get(id, "GE02");
	            if (ws == null || ws.trim().length() == 0)
	                ValuesEmulator.put(id, "GE02", ValuesEmulator.get(cnt, "GPctl"));
	            
				info.setIsX12();
			    return;
	        }
	        if (segHash == SE) 
	        {
	            ws=(String)ValuesEmulator.get(id, "SE01");
	            if (ws == null || ws.trim().length() == 0)
	                ValuesEmulator.put(id, "SE01",""+value);
	            
	            ws=(String)ValuesEmulator.get(id, "SE02");
	            if (ws == null || ws.trim().length() == 0)
	                ValuesEmulator.put(id, "SE02", ValuesEmulator.get(cnt, "TXctl"));
				info.setIsX12();
				return;
	        }
		}
	    // EDIFACT envelopes are only handled when no X12 envelope has been seen.
		if (!info.isX12())
		{
	        if (segHash == UNB) 
	        {
	            ValuesEmulator.put(cnt, "GPcnt", "0");
	            controlNumSet("UNB05",id,cnt,"ICctl");
				info.setIsEDIFACT();
				return;
			}

	        if (segHash == UNG) 
	        {
	            ValuesEmulator.put(cnt, "TXcnt", "0");
	            controlNumSet("UNG05",id,cnt,"GPctl");
	            
	            try { x=Integer.parseInt((String)ValuesEmulator.get(cnt, "GPcnt")); } catch (NumberFormatException n) { x=0; }
			    x++;
			    ValuesEmulator.put(cnt, "GPcnt", ""+x);
				return;
	        }
	        if (segHash == UNH) 
	        {
	            controlNumSet("UNH01",id,cnt,"TXctl");
	            try { x=Integer.parseInt((String)ValuesEmulator.get(cnt, "TXcnt")); } catch (NumberFormatException n) { x=0; }
	            x++;
	            ValuesEmulator.put(cnt, "TXcnt", ""+x);
	            return;
	        }
	        if (segHash == UNT) 
	        {
	            ws=(String)ValuesEmulator.get(id, "UNT01");
	            if (ws == null || ws.trim().length() == 0)
	                ValuesEmulator.put(id, "UNT01",""+value);
	            
	            ws=(String)ValuesEmulator.get(id, "UNT02");
	            if (ws == null || ws.trim().length() == 0)
	                ValuesEmulator.put(id, "UNT02", ValuesEmulator.get(cnt, "TXctl"));
	    	    return;
	        }
	        if (segHash == UNE) 
	        {
	            ws = (String)ValuesEmulator.get(id, "UNE01");
	            if (ws == null || ws.trim().length() == 0)
	                ValuesEmulator.put(id, "UNE01", ValuesEmulator.get(cnt, "TXcnt"));
	            
	            ws=(String)ValuesEmulator.get(id, "UNE02");
	            if (ws == null || ws.trim().length() == 0)
	                ValuesEmulator.put(id, "UNE02", ValuesEmulator.get(cnt, "GPctl"));
	            
			    return;
	        }
	        if (segHash == UNZ) 
	        {
	            ws = (String)ValuesEmulator.get(id, "UNZ01");
	            String gc = (String)ValuesEmulator.get(cnt, "GPcnt");
	            // When no UNG group has been counted, UNZ01 falls back to the message count. For
	            // example, a UNB with three UNH and no UNG gives UNZ01 the value 3.
	            if (gc == null || gc.equals("0"))
	               gc = (String)ValuesEmulator.get(cnt, "TXcnt");	            
	            
	            if (ws == null || ws.trim().length() == 0)
	                ValuesEmulator.put(id, "UNZ01",gc);
	            
	            ws=(String)ValuesEmulator.get(id, "UNZ02");
	            if (ws == null || ws.trim().length() == 0)
	                ValuesEmulator.put(id, "UNZ02", ValuesEmulator.get(cnt, "ICctl"));
			    return;
	        }
	
		}
	}
	
	/**
	 * Reads a reservation's full content as text in the encoding from templateMgr. Returns null,
	 * after logging, when the reservation is missing, the encoding is unsupported or reading
	 * fails.
	 */
	private static String getTspace(Reservation r)
	{
		if (r == null)
		{
			templateMgr.EDIlog(progID, EDIPKG + "." + GENERAL_ERROR + ".000018", 8);
			return null;
		}
		try
		{
			InputStream is = r.getInputStream();
			// 5000 is only the starting size; the buffer grows as needed.
			java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream(5000);
			int rd=0;
			while ((rd=is.read()) >= 0)
				bo.write(rd);
			byte[] ba = bo.toByteArray();
			String s = null;
			try
			{
				s = new String(ba, templateMgr.getEncoding());
			}
			catch (UnsupportedEncodingException ue)
			{
				templateMgr.EDIlog(progID, EDIPKG + "." + GENERAL_ERROR + ".000020", 4, templateMgr.getEncoding());
				return null;
			}
			return s;
		}
		catch (java.io.IOException e)
		{	
			templateMgr.EDIlog(progID, EDIPKG + "." + GENERAL_ERROR + ".000023", 4, e.toString());
			return null;
		}
	}

	public static interfaces.NodeUsageContainer skipToNewStart(interfaces.NodeUsageContainer nodeContainer, String startAt)
		throws java.io.IOException
	{
		return Converter.skipToNewStart(nodeContainer, startAt);
	}
}
