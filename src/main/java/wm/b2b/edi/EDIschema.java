/*
 * Generates an XML Schema document as a string from a SEF definition read from a stream. The SEF
 * object turns the stream into an array of encoded strings, which create walks character by
 * character: '{' and '}' open and close repeating groups on a stack, ':' records a loop count, '+'
 * and '^' adjust position counters, and a bracketed entry names a segment with its usage and
 * maximum. Group complexTypes collect in one buffer as each group closes, and each segment
 * complexType is written once into a second buffer. The two buffers are joined with SEF's element
 * types into the returned schema. Errors gathered by the SEF are read afterwards through
 * getErrors.
 */
package wm.b2b.edi;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class EDIschema {
    /**
     * Parser shared by every create call and by getErrors; it supplies the segment strings,
     * per-segment field fragments, element types and the error list.
     */
    private SEF             sef= null;
    /**
     * Passed as the source name when logging a parse failure.
     */
    private final String    progID= "EDIschema";
    private StringBuffer    sbfr= null;

    /**
     * Only wraps the stream in a new SEF; the schema is built later by create.
     */
    public EDIschema(InputStream is) {
        sef=    new SEF(is);
        sbfr=   new StringBuffer();
    }

    /**
     * Builds with a null transaction-set list and envelope on, leaving the choice of sets to
     * SEF.parseSEF.
     */
    public String create() throws FileNotFoundException, IOException {
        String[] AreaStr={"transaction-header","heading","detail","summary","transaction-trailer","","","","",""};
        return create(AreaStr,(String[])null, true);
    }

    /**
     * Wraps a single transaction-set id in a one-element array and uses the default area names.
     */
    public String create(String transSet, boolean en) throws FileNotFoundException, IOException {
        String[] tst=new String[1];
        tst[0]=transSet;
        return create(tst, en);
    }

    public String create(String[] tst, boolean en) throws FileNotFoundException, IOException {
        String[] AreaStr={"transaction-header","heading","detail","summary","transaction-trailer","","","","",""};
        return create(AreaStr,tst, en);
    }

    public String create(String[] AreaStr,String[] tSet, boolean envelope) throws FileNotFoundException, IOException {
        // segs is the only input the loop reads; a null result means SEF could not parse and
        // nothing else is built.
        String[] segs= sef.parseSEF(tSet,envelope);

        if (segs==null) {
            // Logs under progID and returns null, so callers must check the result for null.
            templateMgr.EDIlog(progID,"EDICOR.000020.000202",4);
            return null;
        }

        // segList and grpList are used as name sets through SEF.vGet/vPut: segList keeps a segment
        // complexType from being written twice, grpList does the same for nested group types and
        // their first-segment names.
        IData segList=  IDataFactory.create();
        IData grpList=  IDataFactory.create();
        IDataCursor segListCursor=  segList.getCursor();
        IDataCursor grpListCursor=  grpList.getCursor();

        int area=0;
        int position=0;
        int inc=10;

        // This buffer gathers segment complexTypes, while segsb gathers group complexTypes; segsb
        // comes first in the result.
        StringBuffer sbfr=      new StringBuffer();
        StringBuffer segsb=     new StringBuffer();

    // each stk entry is one open group: add flag, schema buffer, segment name,
    // and "1" if the group type was already defined, otherwise "0"
        Vector v2s=           new Vector();
        Vector v3s=           new Vector();
        // The innermost open group is the last element; its entry stays empty until the group's
        // first bracketed segment fills it.
        Vector stk=           new Vector();
        Vector Wstk=          null;

        int     grpIdx=0;
        int     grpCnt=0;
        // Reset to DontAdd at each '{'; becomes Add for a top-level group or a new nested group
        // type, and is stored as element 0 of the group entry.
        String  grpAdd="DontAdd";

        // loopCntN marks an unbounded loop and loopCntX a fixed count above 1; they only raise
        // maxOccurs of a nested group's element and are cleared by '^', '{' and each ':'.
        String  min=null, max=null, loopCntN=null, loopCntX=null;

        for (int i=0; i<segs.length; i++) {
            if (segs[i]!=null) {
                String  sb= segs[i].trim();
                int     x=0,y=0,z=0,j=0;
                String  ws="";
                String  wstr="";
                String  oName=null;
                String  grpName=null;
                boolean grpExist=false;

                // inc and area restart for every entry, but position carries over between entries
                // unless '^' resets it.
                inc=10;
                area=0;
                for (x=0; x<sb.length(); x++) {
                    switch (sb.charAt(x)) {
                        case '+': {
                                    // Scans the digits after '+', e.g. "+5[" sets inc to 5; x=j-1
                                    // lets the loop's x++ land on the first non-digit. A '+' with
                                    // no digits makes parseInt throw NumberFormatException.
                                    for (j=x+1; j<sb.length() && Character.isDigit(sb.charAt(j)); j++) { };
                                    inc=Integer.parseInt(sb.substring(x+1,j));
                                    x=j-1;
                                }
                                break;
                        case '^': area++;
                                  position=0;
                                  inc=10;
                                  loopCntN=null;
                                  loopCntX=null;
                                break;

                        // Takes the text between ':' and the next '[', e.g. ":>1[" gives loopCntN
                        // "1", ":25[" gives loopCntX "25", ":1[" sets neither; nothing happens
                        // when '[' follows at once or is absent.
                        case ':': y=sb.indexOf('[',x);
                                  if (y!=(x+1) && y>=0) {
                                    ws=sb.substring(x+1, y);
                                     if ((z=ws.indexOf('+'))>=0) {
                                         ws=ws.substring(0,z);
                                     }
                                    // Stepping back one position makes the next iteration handle
                                    // the '[' itself.
                                    x=y-1;
                                    loopCntN=null;
                                    loopCntX=null;
                                    if (ws.charAt(0)=='>') {
                                        loopCntN=ws.substring(1);
                                    } else if (Integer.parseInt(ws)>1) {
                                        loopCntX=ws;
                                    }
                                  }
                                  break;


                    // Start of a repeating set.
                        case '{': grpAdd="DontAdd";
                                  // An empty Vector marks a group that is open but not yet named
                                  // by its first segment.
                                  stk.addElement(new Vector());
                                  loopCntN=null;
                                  loopCntX=null;
                                  break;

                    // end of a repeating set.
                        case '}': Wstk= ((Vector)stk.lastElement());
                                  // A group type is written only when its entry was filled,
                                  // flagged Add, not already defined ("0") and its buffer is
                                  // non-empty; otherwise only the pop happens. Nested groups close
                                  // before their parents, so child types land in segsb ahead of
                                  // parent types.
                                  if (Wstk.size()>1 && ((String)Wstk.elementAt(0)).equals("Add")) {
                                      boolean bl= ((String)Wstk.elementAt(3)).equals("1");
                                      StringBuffer sba= (StringBuffer)Wstk.elementAt(1);
                                      if (!bl&&sba.length()>0) {
                                          segsb.append((StringBuffer)Wstk.elementAt(1));
                                          // Closes the sequence opened at the group's first
                                          // segment and adds the group attributes, including
                                          // loops-id, which segment types lack.
                                          segsb.append("\t</xsd:sequence>\n"+
                                                       "\t\t<xsd:attribute name=\"loops-id\" type=\"xsd:string\"/>\n"+
                                                       "\t\t<xsd:attribute name=\"segment-id\" type=\"xsd:string\"/>\n"+
                                                       "\t\t<xsd:attribute name=\"position\" type=\"xsd:string\"/>\n"+
                                                       "\t\t<xsd:attribute name=\"ARRAY\" type=\"xsd:string\"/>\n"+
                                                       "\t\t<xsd:attribute name=\"area\" type=\"xsd:string\"/>\n\t</xsd:complexType>\n");
                                      }
                                  }
                                  stk.removeElementAt(stk.size()-1);
                                  break;


                        // With the default inc of 10, successive segments in an area get positions
                        // 10, 20, 30.
                        case '[': position+=inc;
                                  // A ']' must follow; otherwise substring receives -1 and throws.
                                  y=sb.indexOf(']',x);
                                  ws=sb.substring(x+1, y);
                                  x=y;
                                  min="0";
                                  max="1";
                                  // Fields are name, usage, maximum: "[N1,M,>1]" gives name N1,
                                  // min 1, max unbounded; "[REF,O,12]" gives min 0, max 12;
                                  // "[DTM]" keeps 0 and 1.
                                  if ((y=ws.indexOf(','))>=0) {
                                        wstr=ws.substring(y+1);
                                        ws=ws.substring(0,y);
                                        // Only the first character of the usage field is checked.
                                        if (wstr.charAt(0)=='M' || wstr.charAt(0)=='m') {
                                            min="1";
                                        }
                                        if ((y=wstr.indexOf(','))>=0) {
                                            max=wstr.substring(y+1);

                                            if (max.charAt(0)=='>') {
                                                max="unbounded";
                                            } else if ((y=max.indexOf(']'))>=0) {
                                                if (y==0) {
                                                    max="1";
                                                } else {
                                                    max=max.substring(0,y);
                                                }
                                            }
                                        }
                                  }
                                  // Cuts the name at the first '*', or if there is none at the
                                  // first '@', so "REF*1" becomes "REF".
                                  if ((y=ws.indexOf('*'))>=0 || (y=ws.indexOf('@'))>=0) {
                                      ws=ws.substring(0,y);
                                  }
                                  // Drops one leading character that is neither a letter nor '.';
                                  // an empty name would make charAt throw.
                                  if (!Character.isLetter(ws.charAt(0)) && ws.charAt(0)!='.') {
                                    ws=ws.substring(1);
                                  }

                                  oName=null;
                                  grpName=null;
                                  grpExist=false;

                            // Segments outside every group only advance position; no schema text
                            // is written for them.
                            if (stk.size()>0) {
                                // An empty top entry means this is the group's first segment,
                                // whose name becomes the group name.
                                if ((Wstk=(Vector)stk.lastElement()).size()==0) {
                                    // Names starting with '.' skip the link to a parent group.
                                    if (ws.charAt(0)!='.') {
                                        if (stk.size()>1) {
                                    // this is an embedded group.  Add this information to the previous group
                                        if (loopCntN!=null) {
                                            max="unbounded";
                                        }
                                        if (loopCntX!=null) {
                                            max=loopCntX;
                                        }
                                             // The parent entry sits second from the top; its
                                             // buffer gets an element typed "type<name>_<parent
                                             // name>", e.g. N1 inside LX gives typeN1_LX, so the
                                             // same group under different parents gets separate
                                             // types.
                                             Vector vtm=(Vector)stk.elementAt(stk.size()-2);
                                             StringBuffer sb3=(StringBuffer)vtm.elementAt(1);
                                             oName=(String)vtm.elementAt(2);
                                             grpName="type"+ws+"_"+oName;
                                                  sb3.append("\t\t<xsd:element name=\"" + ws + "\""+
                                                               " type=\"" + grpName + "\""+
                                                               " minOccurs=\"" + min + "\""+
                                                               " maxOccurs=\"" + max + "\"/>\n");
                                                  // The first occurrence records the type name; a
                                                  // repeat sets grpExist so the type body is not
                                                  // written again.
                                                  if (SEF.vGet(grpListCursor,grpName)==null && ws.charAt(0)!='.') {
                                                        SEF.vPut(grpListCursor,grpName,grpName);
                                                        grpExist=false;
                                                  } else {
                                                        grpExist=true;
                                                  }
                                        }
                                    }

                                    if (grpName!=null) {
                                        if (!grpExist) {
                                            grpAdd="Add";
                                        } else if (SEF.vGet(grpListCursor,ws)==null && ws.charAt(0)!='.') { {
                                            SEF.vPut(grpListCursor,ws,ws);
                                            grpAdd="Add";
                                        }
                                        }

                                    }

                                    StringBuffer sb2=(new StringBuffer());

                                    // A top-level group puts its own element line in its buffer,
                                    // typed "type<name>", and is always marked Add.
                                    if (stk.size()<=1) {
                                        sb2.append("\t<xsd:element name=\"" + ws + "\""+
                                               " type=\"type" + ws + "\""+
                                               "/>\n");

                                        grpAdd  ="Add";
                                    }
                                    // These four addElement calls must stay in this order, since
                                    // '}' and nested children read entries by index 0 to 3.
                                    Wstk.addElement(grpAdd);

                                    // The group's first segment contributes its fields inline to
                                    // the group type; the sequence is left open here and closed at
                                    // '}'. A null fragment leaves the type unopened.
                                    String sfd=sef.getSchemaField(ws);
                                    if (sfd!=null) {
                                        if (oName==null) {
                                            sb2.append("\t<xsd:complexType name=\"type" + ws + "\" content=\"elementOnly\">\n"+
                                                           "\t<xsd:sequence>\n" + sfd +
                                                "\t\t<xsd:element name=\"unDefData\" type=\"xsd:string\" minOccurs=\"0\" maxOccurs=\"1\"/>\n" +
                                                "\t\t<xsd:element name=\"segmentCount\" type=\"xsd:string\" minOccurs=\"0\" maxOccurs=\"1\"/>\n");
                                        } else {
                                            // An existing nested type is not opened a second time.
                                            if (!grpExist) {
                                                sb2.append("\t<xsd:complexType name=\"type" + ws + "_"+ oName + "\" content=\"elementOnly\">\n"+
                                                           "\t<xsd:sequence>\n" + sfd +
                                                "\t\t<xsd:element name=\"unDefData\" type=\"xsd:string\" minOccurs=\"0\" maxOccurs=\"1\"/>\n" +
                                                "\t\t<xsd:element name=\"segmentCount\" type=\"xsd:string\" minOccurs=\"0\" maxOccurs=\"1\"/>\n");
                                            }
                                        }
                                    }

                                    Wstk.addElement(sb2);
                                    Wstk.addElement(ws);
                                    if (grpExist) {
                                        Wstk.addElement("1");
                                    } else {
                                        Wstk.addElement("0");
                                    }
                                } else {
                                    // Later segments in the group add an element line to the
                                    // innermost group's buffer.
                                    if (ws.charAt(0)!='.') {
                                        StringBuffer sb1=(StringBuffer)Wstk.elementAt(1);
                                        sb1.append ("\t\t<xsd:element name=\"" + ws + "\""+
                                                               " type=\"type" + ws + "\""+
                                                               " minOccurs=\"" + min + "\""+
                                                               " maxOccurs=\"" + max + "\"/>\n");

                                        // Each segment type is defined once across the whole
                                        // schema, while its element line is repeated in every
                                        // group that uses it.
                                        if (SEF.vGet(segListCursor,ws)==null) {
                                            SEF.vPut(segListCursor,ws,ws);
                                            sbfr.append("\t<xsd:complexType name=\"type" + ws + "\" content=\"elementOnly\">\n");
                                            sbfr.append("\t<xsd:sequence>\n");

                                            sbfr.append(sef.getSchemaField(ws));

                                            sbfr.append("\t\t<xsd:element name=\"unDefData\" type=\"xsd:string\" minOccurs=\"0\" maxOccurs=\"1\"/>\n" +
                                                        "\t\t<xsd:element name=\"segmentCount\" type=\"xsd:string\" minOccurs=\"0\" maxOccurs=\"1\"/>\n");

                                            sbfr.append("\t</xsd:sequence>\n");
                                            sbfr.append("\t\t<xsd:attribute name=\"segment-id\" type=\"xsd:string\"/>\n" +
                                                        "\t\t<xsd:attribute name=\"position\" type=\"xsd:string\"/>\n" +
                                                        "\t\t<xsd:attribute name=\"ARRAY\" type=\"xsd:string\"/>\n" +
                                                        "\t\t<xsd:attribute name=\"area\" type=\"xsd:string\"/>\n");
                                            sbfr.append("\t</xsd:complexType>\n");
                                        }
                                    }
                                }
                            }
                    }
                }
            }
        }
        // Cursors are released after the loop; the IData sets are not read again.
        segListCursor.destroy();
        grpListCursor.destroy();

        // Output order is header, group types from segsb, segment types, then SEF's element types.
        return "<xsd:schema xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\">\n\n" +
                "<xsd:annotation>\n" +
                "  <xsd:documentation>\n" +
                "    ANSI X12 Schema\n" +
                "  </xsd:documentation>\n" +
                "</xsd:annotation>\n"+
                segsb.toString() + sbfr.toString() + sef.getElementType()+ "</xsd:schema>";
    }

    /**
     * Returns a copy of SEF's error list, or null when it is empty, so callers must test for null.
     */
    public String[] getErrors() {
        int vts=0;
        if ((vts=sef.errVT.size())>0) {
            String[] sa= new String[vts];
            sef.errVT.copyInto(sa);
            return sa;
        } else {
            return null;
        }
    }
}
