/*
 * Turns the segment layout that an SEF parser extracts from an SEF stream into webMethods IData
 * structures. create scans each layout string one character at a time. It treats '^' as an area
 * break, '[...]' as a segment reference, '+n' as a position step, ':n' as a repeat count and
 * braces as group nesting. It returns a flat SEGMENT list plus LOOP entries that list each group's
 * members. createRecord scans the same syntax to build an empty nested record of segments,
 * composites and fields. Both parse through the one SEF held in sef, which setHeaderTrailer also
 * changes.
 */
package wm.b2b.edi;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class EDItemplate {
	/**
	 * Parser built once from the constructor's stream; every create and createRecord call parses
	 * through it again.
	 */
	private SEF sef = null;
	/**
	 * Program name passed to templateMgr.EDIlog when parseSEF returns null.
	 */
	private final String progID = "EDItemplate";		

	/**
	 * Hands the stream to SEF; nothing in this class closes it.
	 */
	public EDItemplate(InputStream is) {
		sef = new SEF(is);
	}

	/**
	 * Forwards h and t unchanged to sef.setHdrTlr, so only parses run after this call can see
	 * them.
	 */
	public void setHeaderTrailer(String h, String t){
		sef.setHdrTlr(h, t);
	}

	/**
	 * Uses the five standard area names, a null transaction set and envelope true.
	 */
	public IData create() throws FileNotFoundException, IOException {
		String[] areaNames = {"transaction-header", "heading", "detail", "summary", "transaction-trailer", "", "", "", "", ""};
		return create(areaNames, (String[]) null, true);
	}

	public IData create(String[] transactionSet, boolean envelope)
		throws FileNotFoundException, IOException {
		String[] areaNames = {"transaction-header", "heading", "detail", "summary", "transaction-trailer", "", "", "", "", ""};
		return create(areaNames, transactionSet, envelope);
	}

	/**
	 * Returns null after logging key EDICOR.000020.000202 when parseSEF finds no layout. Otherwise
	 * each segment is emitted once per group-qualified name, and the first group with a given
	 * start name becomes a LOOP entry while later groups with that name are merged into it.
	 */
	public IData create(String[] areaNames, String[] transactionSet, boolean envelope) throws FileNotFoundException, IOException {
		String[] segs = sef.parseSEF(transactionSet, envelope);
		if (segs == null) {
			templateMgr.EDIlog(progID, "EDICOR.000020.000202", 4);
			return null;
		}
		// Group-qualified segment name to bare ID; used only so each segment descriptor is emitted
		// once.
		IData segList = IDataFactory.create();
		// Group names already seen; the first sighting of a name switches grpAdd to "Add".
		IData grpList = IDataFactory.create();
		int area = 0;
		int position = 0;
		int inc = 10;
		Vector vtSeg = new Vector();
		Vector vtLoop = new Vector();
		// One Vector per open brace: element 0 is the "Add"/"DontAdd" flag and the rest are member
		// names, where a trailing "," marks a repeating member.
		Vector stk = new Vector();
		Vector currentGroup = null;
		int grpIdx = 0;
		int grpCnt = 0;
		IData vw = null;
		String grpAdd = "DontAdd";
		// uns records that a UNS segment has been seen before; inuns stops the rewrite from firing
		// again when the restarted scan reaches the same UNS bracket.
		boolean uns = false;
		boolean inuns = false;

		for (int i=0; i < segs.length; i++) {
			if (segs[i] == null) {continue;}
			String sb = segs[i].trim();
			// area and inc restart for every layout string, but position carries over until a '^'.
			inc = 10;
			area = 0;
			boolean array = false;

			for (int x=0; x<sb.length(); x++) {
				int y;
				String ws;
				switch (sb.charAt(x)) {
					case '^':
						area++;
						position = 0;
						inc = 10;
						break;
					case '[':
                        // With the default step of 10, segments in one area get positions 10, 20,
                        // 30.
                        position+=inc;
                        y = sb.indexOf(']', x);
                        ws = sb.substring(x+1, y);
                        int y1 = y;
                        // For "REF,O,12" the text after the second comma is parsed and 12 > 1
                        // marks an array; ">1" marks one without parsing; "1" does not.
                        if ((y=ws.indexOf(',')) >= 0) {
                            String wstr = ws.substring(y+1);
                            ws = ws.substring(0, y);
                            if ((y=wstr.indexOf(',')) >= 0) {
	                            if (wstr.charAt(y+1) == '>') {array = true;}
	                            else if (wstr.charAt(y+1) != ']') {
	                                if (Integer.parseInt(wstr.substring(y+1)) > 1) {array = true;}
	                            }
							}
                        }
                        if (((y = ws.indexOf('*')) >= 0) || ((y = ws.indexOf('@')) >= 0)) {ws = ws.substring(0,y);}
                        // Drops one leading character that is neither a letter nor '.'.
                        if (!Character.isLetter(ws.charAt(0)) && (ws.charAt(0) != '.')) {ws = ws.substring(1);}
                        if(!inuns && ws.equals("UNS")){
                        	// A first UNS opens a new group that closes at sef.getGroupIndex; a
                        	// later UNS closes the current group and opens another. x = -1
                        	// restarts the scan at the start of the rewritten string.
                        	if (uns) {sb = "}{" + sb.substring(x);}
                        	else {sb = "{" + sb.substring(x); y = sef.getGroupIndex(sb); sb = sb.substring(0, y) + "}" + sb.substring(y);}
                        	uns = true;
                        	x = -1;
                        	inuns = true;
                        	break;
                        }
                        inuns = false;

                        // y was reused for the comma search, so y1 is what moves the scan to ']'.
                        x = y1;
                        String grpN = ws;
                        if (stk.size() > 0) {
                        	currentGroup = (Vector)stk.lastElement();
                        	if (currentGroup.size() == 0) {
                        		boolean dotGrp = false;
                        		String priorGrpName = null;
                        		// A nested group's start name is qualified by the parent's first
                        		// member. Under a parent whose first member is "N1__PO1,", a group
                        		// starting with N3 becomes "N3__N1", and that name is also added
                        		// to the parent. A parent flagged "DontAdd" gives no qualification
                        		// and forces this group to "DontAdd".
                        		if (ws.charAt(0) != '.' && stk.size() > 1) {
                        			Vector vtm = (Vector)stk.elementAt(stk.size() - 2);
                        			dotGrp = ((String) vtm.elementAt(0)).equals("DontAdd");
									if (!dotGrp) {
                        				priorGrpName = getName((String) vtm.elementAt(1));
                        			}
                        			else {priorGrpName = null;}
                        			if (priorGrpName == null) {grpN = ws;}
									else {grpN = ws + "__" + priorGrpName;}
                        			if (array) {vtm.addElement(grpN + ",");}
                        			else {vtm.addElement(grpN);}
                        		}
                        		if (ValuesEmulator.get(grpList, grpN) == null) {
                        			ValuesEmulator.put(grpList, grpN, ws);
                        			if (ws.charAt(0) != '.') {grpAdd = "Add";}
                        		}
								if (dotGrp) {grpAdd = "DontAdd";}
								currentGroup.addElement(grpAdd);
                        	}
                        	// Dot-prefixed IDs never become group members.
                        	if (ws.charAt(0) != '.') {
                        		if (array) {currentGroup.addElement(grpN + ",");}
                        		else {currentGroup.addElement(grpN);}
                        	}
                        }
						// The descriptor is keyed by grpN but carries the bare ID, so N3 starting
						// a group under N1 is stored once under "N3__N1".
						if (ValuesEmulator.get(segList, grpN) == null && ws.charAt(0) != '.') {
							ValuesEmulator.put(segList, grpN, ws);
							vw = IDataFactory.create();
							ValuesEmulator.put(vw, "@ID", ws);
							ValuesEmulator.put(vw, "@segment-id", ws);
							// area indexes areaNames, so there must be an entry for every '^'
							// count reached.
							ValuesEmulator.put(vw, "@area", areaNames[area]);
							ValuesEmulator.put(vw, "@position", Integer.toString(position));
							if(array){ValuesEmulator.put(vw,"@ARRAY", "yes");}
							ValuesEmulator.put(vw, "FIELD", sef.getFieldObj(ws));
							vtSeg.addElement(vw);
						}
						// Cleared so that a repeat count applies to one segment only.
						array = false;
						break;
					// "+5" makes following segments step by 5 until the next '^' or layout string,
					// e.g. 10, then 15, 20.
					case '+':
						int j;
						for (j=x+1; j<sb.length(); j++) {if (!Character.isDigit(sb.charAt(j))) {break;}}
						inc = Integer.parseInt(sb.substring(x+1,j));
						x = j-1;
						break;
					case ':':
                        y = sb.indexOf('[', x);
                        // ":>1[" or ":12[" marks the next segment as an array. Any "+n" before the
                        // '[' is skipped, because x moves to just before the '['.
                        if ((y != x+1) && (y >= 0)) {
                            ws = sb.substring(x+1, y);
                            int z;
                            if ((z=ws.indexOf('+')) >= 0) {ws = ws.substring(0, z);}
							x = y-1;
							if (ws.charAt(0) == '>' || Integer.parseInt(ws) > 1) {array = true;}
                        }
						break;
					// Each group starts as "DontAdd" until its first member is seen.
					case '{':
                    	grpAdd = "DontAdd";
						stk.addElement(new Vector());
						break;
					case '}':
						currentGroup = (Vector) stk.lastElement();
						// A group with only its flag contributes nothing but is still popped.
						if (currentGroup.size() > 1) {
							String[] sa = new String[currentGroup.size() - 1];
							for (int sx = 0; sx < sa.length; sx++) {
								sa[sx] = (String) currentGroup.elementAt(sx + 1);
							}
							grpAdd = (String)currentGroup.elementAt(0);
                            if (sa[0].charAt(0) == '.') {break;}
							// The first group with this start becomes a LOOP entry whose @START
							// drops the array comma; a later one is merged.
							if (grpAdd.compareTo("Add") == 0) {
								IData vo = IDataFactory.create();
								int q = 0;
								if ((q = (sa[0].indexOf(','))) > 0) {
									ValuesEmulator.put(vo, "@START", sa[0].substring(0,q));
								} else {
									ValuesEmulator.put(vo, "@START", sa[0]);
								}
								ValuesEmulator.put(vo, "SEG-ID", sa);
								vtLoop.addElement(vo);
							} else {
								mergeLoopID(vtLoop, sa);
							}
						}

						stk.removeElementAt(stk.size()-1);
						break;
				}
			}
		}

		// Delimiters from sef.getDelimiters are copied in first, then SEGMENT and LOOP in
		// discovery order.
		vw = IDataFactory.create();
		IDataUtil.copy(sef.getDelimiters(),vw);
		IData[] va = new IData[vtSeg.size()];
		vtSeg.copyInto(va);
		ValuesEmulator.put(vw, "SEGMENT", va);
		va = new IData[vtLoop.size()];
		vtLoop.copyInto(va);
		ValuesEmulator.put(vw, "LOOP", va);
		return vw;
	}

	private void mergeLoopID(Vector vt, String[] sa) {
		if(sa == null || sa.length < 2) {return;}

		for (int i=0; i < vt.size(); i++)  {
			IData v = (IData)vt.elementAt(i);
			String s = (String)ValuesEmulator.get(v, "@START");
			int q = sa[0].indexOf(',');
			if (s.compareTo(q > 0 ? sa[0].substring(0,q) : sa[0]) != 0) {continue;}

			String[] ss = (String[])ValuesEmulator.get(v, "SEG-ID");
			IData vj = IDataFactory.create();
			int j;

			// Routing names through IData keys collapses duplicates, so {N1,N3} merged with
			// {N1,N4,N3} holds N1, N3 and N4 once each.
			for (j=0; j<ss.length; j++) {ValuesEmulator.put(vj, ss[j], "");}
			for (j=1; j<sa.length; j++) {ValuesEmulator.put(vj, sa[j], "");}
			ss = ValuesEmulator.getKeys(vj);
			ValuesEmulator.put(v, "SEG-ID", ss);
			vt.setElementAt(v, i);
			break;
		}
	}

	/**
	 * Builds an empty record: each segment key holds its fields, and each group is folded into its
	 * first segment.
	 */
	public IData createRecord(String transactionSet) throws FileNotFoundException, IOException {
		String[] areaNames = {"transaction-header", "heading", "detail", "summary", "transaction-trailer", "", "", "", "", ""};
		String[] segs = sef.parseSEF(transactionSet);

		if(segs == null) {
			templateMgr.EDIlog(progID, "EDICOR.000020.000202", 4);
			return null;
		}
		int area = 0;
		int position = 0;
		int inc = 10;
		// stk holds the parent records of open groups, and grp holds each group's "true"/"false"
		// repeating flag.
		Vector stk = new Vector();
		Vector grp = new Vector();
		int grpIdx = 0;
		int grpCnt = 0;
		int sbf;
		IData vw = null;
		IData ww = null;
		IData wo = IDataFactory.create();
		IData vo;
		String grpAdd = "DontAdd";
		int grpCount = 0;


		// While "yes", segments add no keys; the value is saved at '{' and restored at '}'.
		String skip = "no";
		for (int i=0; i < segs.length; i++) {
			if (segs[i] == null) {continue;}
			String sb = segs[i].trim();
			inc = 10;
			area = 0;
			for (int x=0; x<sb.length(); x++) {

				int y;
				String ws;
				switch (sb.charAt(x)) {
					case '^':
						area++;
						position = 0;
						inc = 10;
						break;
					case '[':
                        // Here only bracket contents mark a segment as an array; ':' counts mark
                        // the enclosing group instead.
                        boolean array = false;
                        position+=inc;
                        y = sb.indexOf(']', x);
                        ws = sb.substring(x+1, y);
                        x = y;
						if(skip.equals("yes")) {break;}
                        if ((y=ws.indexOf(',')) >= 0) {
                            String wstr = ws.substring(y+1);
                            ws = ws.substring(0, y);
                            if ((y=wstr.indexOf(',')) >= 0) {
                            	//check if greater than one
                            	//checks for [ @ n, > ]
                            	if (wstr.charAt(y+1) == '>') {array = true;}
                            	//check if [ @ n , m ] where m is greater than one
                            	else if(wstr.charAt(y+1) != ']') {
                            		if (Integer.parseInt(wstr.substring(y+1)) > 1) {array = true;}
                            	}
                            }
                        }
                        if (((y = ws.indexOf('*')) >= 0) || ((y = ws.indexOf('@')) >= 0)) {ws = ws.substring(0,y);}
                        if (!Character.isLetter(ws.charAt(0)) &&  (ws.charAt(0) != '.')) {ws = ws.substring(1);}
                        // A dot-prefixed ID adds no key. If it comes first in a group, it turns on
                        // skipping for the rest of that group, nested groups included.
                        if(ws.charAt(0) == '.') {
                        	if(ValuesEmulator.size(wo) == 0) {skip = "yes";}
                        	break;
                        }
                        vw = IDataFactory.create();
						ValuesEmulator.put(vw, "@segment-id", ws);
						ValuesEmulator.put(vw, "@area", areaNames[area]);
						ValuesEmulator.put(vw, "@position", Integer.toString(position));
						IData[] vv = sef.getFieldObj(ws);
						IData vc = null;
						// sbf is the last subfield number (0 outside a composite), and vc holds
						// the segment record while vw collects a composite.
						sbf = 0;
						String vnm = null;
						String pos = null;
						for (int q = 0; q < vv.length ; q++) {
							int b = 0;
							String nm = (String) ValuesEmulator.get(vv[q], "@NAME");
							String ty = (String) ValuesEmulator.get(vv[q], "@type");
							String cmp = (String) ValuesEmulator.get(vv[q], "@SUBFIELD-POS");
							if(cmp !=null && sbf == 0){
								vc = vw;
								vw = IDataFactory.create();
								pos =  (String) ValuesEmulator.get(vv[q], "@POS");
								// The composite key is the segment ID plus a two-digit @POS: N1
								// with @POS "4" gives "N104".
								vnm = pos.length() > 1? ws+pos:ws+"0"+pos;
							}
							// A plain field after subfields closes the composite into the segment.
							if(cmp == null && sbf != 0){
								ValuesEmulator.put(vc,vnm,vw);
								vw = vc;
								vc =null;
								sbf = 0;
							}
							b = 0;
							// A subfield number not above the previous one starts a new composite.
							// Subfields 1, 2 then 1 store the first composite and open a second.
							if(cmp != null && (b = Integer.parseInt(cmp)) <= sbf){
								ValuesEmulator.put(vc,vnm,vw);
								vw = new Values();
								pos =  (String) ValuesEmulator.get(vv[q], "@POS");
								vnm = pos.length() > 1? ws+pos:ws+"0"+pos;
							}
							sbf = b;
							// Fields of type ID get {code:""}; others get an empty string.
							if (ty.equals("ID")) {
								vo = IDataFactory.create();
								ValuesEmulator.put(vo,"code", "");
								ValuesEmulator.put(vw,nm, vo);
							}else {
								ValuesEmulator.put(vw, nm, "");
							}
						}
						if(vc != null){
							ValuesEmulator.put(vc,vnm,vw);
							vw = vc;
						}
						// A repeating segment is stored as a one-element IData array.
						if(!array){
							ValuesEmulator.put(wo, ws, vw);
						}else{
							IData[] vary = new IData[1];
							vary[0] = vw;
							ValuesEmulator.put(wo, ws, vary);
						}
						break;
					case '+':
						int j;
						for (j=x+1; j<sb.length(); j++) {if (!Character.isDigit(sb.charAt(j))) {break;}}
						inc = Integer.parseInt(sb.substring(x+1,j));
						x = j-1;
						break;
					case ':':
                        y = sb.indexOf('[', x);
                        if (y == x+1) {break;}
                        ws = sb.substring(x+1, y);
                        int z;
                        if ((z=ws.indexOf('+')) >= 0) {ws = ws.substring(0, z);}
						x = y-1;
						// As in create, ':>1' or ':5' sets the flag and ':1' leaves it "false";
						// grp needs an entry from an open '{' for setElementAt to succeed.
						if (ws.charAt(0) == '>' || Integer.parseInt(ws) > 1) {
                            
                            // mark the enclosing group as repeating
                            grp.setElementAt("true",grp.size()-1);
                            
                        }
                        
					    break;
					case '{':
						// Saves the current skip state in the parent record before a fresh record
						// starts for the group.
						ValuesEmulator.put(wo, "@skip@", skip);
						stk.addElement(wo);
						grp.addElement("false");
						wo = IDataFactory.create();
						break;
					case '}':
		                vw = (IData) stk.lastElement();
						skip = ValuesEmulator.getString(vw, "@skip@");
						ValuesEmulator.remove(vw, "@skip@");
						String[] sar = ValuesEmulator.getKeys(wo);
						if (sar.length > 0) {
			                // The first key's value (or its first element, if it is an array)
			                // becomes the carrier; all other keys of the group are copied into it.
			                Object vf = ValuesEmulator.get(wo, sar[0]);
			                IData vn = (vf instanceof IData[]) ? ((IData[]) vf)[0] : (IData) vf;
							for (int k=1; k < sar.length; k++) {
								ValuesEmulator.put(vn, sar[k], ValuesEmulator.get(wo, sar[k]));
							}
							String ft = (String) grp.lastElement();
							// A repeating group is wrapped as a one-element array; otherwise the
							// stored value goes in as is.
							if((ft.compareTo("false")) != 0) {
								IData[] vy = new IData[1];
								vy[0] = vn;
								ValuesEmulator.put(vw, sar[0], vy);
							}
							else {
								ValuesEmulator.put(vw, sar[0], vf);
							}
						}

						wo = vw;
						stk.removeElementAt(stk.size()-1);
						grp.removeElementAt(grp.size()-1);
						grpCount--;
						break;
				}
			}
		}
		// After balanced braces, this is the outermost record.
		return wo;
	}

	/**
	 * For "N1__PO1," the comma cut gives "N1__PO1", but the "__" check reads the original string
	 * and yields "N1".
	 */
	private String getName(String s) {
		if (s == null) {return null;}
		int i = 0;
		String str = s;
		if ((i=s.indexOf(',')) > 0) {str = s.substring(0,i);}
		if ((i=s.indexOf('<')) > 0) {str = s.substring(0,i);}
		else if ((i=s.indexOf("__")) > 0) {str = s.substring(0,i);}
		return str;
	}
}
