package wm.b2b.edi;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/** This class handles input file. */
public class EDIin {

  private String workStr = null;
  private String moreStr = null;
  public boolean moreField = true; // false once a requested field lies
  // beyond the end of the segment
  private byte[] byteIn = null;
  private char rSep = '\''; // record separator
  private char fSep = '+'; // field separator
  private char sSep = ':'; // subfield separator
  private char rChar = ' '; // release character
  private IData tmpl = null;
  private boolean finish = false;
  public boolean nullable = true; // flag to set empty node to null

  private int currentIdx = 0;
  private int fixedLength = 0;
  private char recordType = 'D'; // 'F':fixed length 'V':variable length
  // 'D':delimited length
  private boolean skipWhiteSpace = true; // leading white space will be

  // skipped.
  private boolean topLevelFlag = false; // this is the top level obj
  private boolean isUNEDIFACT = false; // is UNEDIFACT type file
  private boolean isX12 = false; // is X12 type file
  private boolean justStarted = true; // is loading first segment
  // or first page.

  private InputStream inps = null;
  private String encoding = templateMgr.getEncoding();
  private String progID = "EDIin";

  public boolean getTopLvl() {
    return topLevelFlag;
  }

  public void setTopLvl(boolean topLevel) {
    topLevelFlag = topLevel;
  }

  // Constructor when encoding set
  public EDIin(Object source, IData tmpl, boolean isNullable, String encoding) {
    // A null encoding keeps the UTF-8 that the three-argument constructor sets.
    this(source, tmpl, isNullable);
    if (encoding != null) {
      this.encoding = encoding;
    }
  }

  public EDIin(Object source, IData tmpl, boolean isNullable) {
    this.tmpl = tmpl;
    nullable = isNullable;

    // This overrides the templateMgr default from the field initializer.
    encoding = "UTF-8";

    // getRecordType also sets fixedLength as a side effect.
    recordType = getRecordType(tmpl);
    switch (recordType) {
    case 'V':
      if (source instanceof byte[]) {
        byteIn = (byte[])source;

      } else if (source instanceof InputStream) {
        // Variable-length records need byte offsets, so the whole stream is buffered; on a read
        // failure byteIn stays null and parsing finishes at once.
        byteIn = streamToByte((InputStream)source, Integer.MAX_VALUE);

      } else {
        templateMgr.EDIlog(progID, "EDICOR.000020.000102", 4);
        // No record will ever be returned for an unsupported source.
        finish = true;
      }
      break;
    default:
      if (source instanceof InputStream) {
        // streaming
        inps = (InputStream)source;

      } else if (source instanceof byte[]) {
        inps = new ByteArrayInputStream((byte[])source);

      } else {
        // Any other source must be a String, and it is parsed without further reads.
        moreStr = (String)source;
      }
    }
  }

  public boolean startsWith(String pat) {
    return startsWith(pat, 0);
  }

  public boolean startsWith(String pat, int offset) {

    if (pat == null || pat.trim().length() == 0) {
      return false;
    }
    // Before the first segment is loaded, the unread buffer is tested instead.
    String ws = workStr != null ? workStr : moreStr;
    if (ws == null) {
      return false;
    }
    return ws.startsWith(pat, offset);
  }

  public String getVal(IData f) {
    if (f == null) {
      return "";
    }

    // @POS counts field separators from the segment start, and a subfield is then taken from that
    // field.
    String st = getVal(workStr, "FIELD", (String)SEF.synGet(f, "@POS"), null);
    String subf = (String)SEF.synGet(f, "@SUBFIELD-POS");
    if (subf != null && (subf = subf.trim()).length() > 0) {
      return getVal(st, "FIELD", subf, "a");
    }

    return st;
  }

  public String getVal(IData p, String type) {
    if (p == null) {
      return "";
    }

    return getVal(workStr, "POSITION", (String)SEF.synGet(p, "@START"),
        (String)SEF.synGet(p, "@LENGTH"));
  }

  public String getVal(int fieldNo) {
    return getVal(workStr, "FIELD", Integer.toString(fieldNo), null);
  }

  /**
   * For FIELD, v1 is a zero-based field index, or a one-based subfield index when v2 is non-null.
   * For "NAD+BY+123:ZZ", field "2" gives "123:ZZ", and subfield "2" of that gives "ZZ".
   */
  public String getVal(String s, String ty, String v1, String v2) {

    int pos = 0, pos2 = 0;
    int i = 0;
    char ch = fSep;

    if (ty.compareTo("FIELD") == 0) {

      moreField = true;
      pos = Integer.parseInt(v1); // requested position
      if (v2 != null) {
        ch = sSep;
        pos--;
      }
      i = 0;

      // look through all sub pos indicators. starting
      // at pos2 (zero) try to find sub pos char. Find
      // requested pos of sub pos char, remember pos
      // and skip over the seperator char (+1)
      // need to watch for release char as thats what
      // this does.

      while (i < pos) {
        // try see if sep is there after pos2
        if ((pos2 = s.indexOf(ch, pos2)) >= 0) {
          i++;
          // a separator preceded by the release
          // character is not counted
          if (rChar != ' ') {
            // A separator escaped by the release character does not count.
            if ((pos2 > 0) && (s.charAt(pos2 - 1) == rChar)) {
              i--;
            }
          }
        } else {
          break;
        }
        pos2++; // move past separator

      }

      // Fewer separators than requested: an empty value, with moreField cleared.
      if (pos2 < 0) {
        moreField = false;
        return new String();
      }

      // pos2 now points to the char that starts the
      // field we requested. need to now find the next
      // occurrance of the separator which will be at i
      i = pos2;
      while ((i = s.indexOf(ch, i)) >= 0) {
        // skip separators escaped by the release character
        if (i > 0 && rChar != ' ' && s.charAt(i - 1) == rChar) {
          i++;
        } else {
          break;
        }
      }

      // i < 0: no further separator
      String rtn = null;
      if (i < 0) {

        if (pos2 == 0) {
          rtn = s;
        } else {
          rtn = s.substring(pos2);
        }

      } // rest of the string
      else {
        if (pos2 == 0) {
          rtn = s.substring(0, i);
        } else {
          rtn = s.substring(pos2, i);
        }

      }

      // Release characters in front of a subfield, field or record separator are dropped from the
      // value.
      while ((rChar != ' ') && ((i = rtn.indexOf(rChar)) >= 0)
          && ((rtn.charAt(i + 1) == ch) || (rtn.charAt(i + 1) == rSep) || (rtn
              .charAt(i + 1) == fSep))) {
        rtn = rtn.substring(0, i) + rtn.substring(i + 1);
      }
      return rtn;
    } else if (ty.compareTo("POSITION") == 0) {
      // Fix length
      pos = Integer.parseInt(v1);
      pos2 = Integer.parseInt(v2);
      if (pos >= s.length()) {
        return new String();
      }
      if (pos + pos2 > s.length()) {
        pos2 = s.length() - pos;
      }
      return s.substring(pos, pos + pos2);
    }
    // Any other type returns v1 unchanged.
    return v1;
  }

  public boolean setupWorkStr() {
    if (workStr != null) {
      return true;
    } else {
      return nextWorkStr();
    }

  }

  public String getWorkStr() {
    return getWorkStr(false);
  }

  public String getWorkStr(boolean wc) {
    // Only delimited records lose their separator, so only they get it back.
    if (wc && recordType == 'D') {
      return workStr + rSep;
    }
    return workStr;
  }

  /**
   * Handles Fixed lengh, variable length and delimited length parsing
   */
  public boolean nextWorkStr() {

    int i = 0;
    if (finish) {
      return false;
    }

    switch (recordType) {
    case 'F': // fix length
      if (moreStr != null) {
        if (currentIdx >= moreStr.length()) {
          finish = true;
          return false;
        }
        StringBuffer sbf = new StringBuffer();
        for (i = 0; (i < fixedLength) && (currentIdx < moreStr.length()); i++) {
          // A release character before rSep is skipped, so the pair takes one position and rSep is
          // kept as data.
          if (rChar != ' ' && moreStr.charAt(currentIdx) == rChar
              && currentIdx < moreStr.length() - 1
              && moreStr.charAt(currentIdx + 1) == rSep) {
            currentIdx++;
          }

          sbf.append(moreStr.charAt(currentIdx));
          currentIdx++;
        }

        // A short record is padded with spaces and is always the last one.
        if (i < fixedLength) {
          for (; i < fixedLength; i++) {
            sbf.append(" ");
          }
          finish = true;
        }

        workStr = sbf.toString();
      } else if (inps != null) {
        // Streaming.
        try {
          workStr = streamToString(inps, fixedLength, encoding);
          // An empty read means the end of the stream.
          if (workStr.length() == 0) { // end of stream
            finish = true;
            return false;
          }
          if (workStr.length() < fixedLength) {
            byte[] bb = new byte[fixedLength - workStr.length()];
            for (int l = 0; l < bb.length; l++) {
              bb[l] = 0x20;
            }
            workStr = workStr + new String(bb, encoding);
          }

        } catch (UnsupportedEncodingException uee) {
          templateMgr.EDIlog(progID, "EDICOR.000020.000110", 4, encoding);
        }

        // remove release characters
        int ofs = -1;
        // In streaming mode every release character is removed, not only those before rSep.
        while ((rChar != ' ') && ((ofs = workStr.indexOf(rChar)) >= 0)) {
          workStr = ofs == 0 ? workStr.substring(1) : workStr.substring(0, ofs)
              + workStr.substring(ofs + 1);
        }
      } else {
        workStr = null;
      }
      break;

    case 'V': // variable length in binary format
      if (byteIn == null || byteIn.length - currentIdx < 2) {
        finish = true;
        return false;
      }
      // get first 2 bytes as length
      int len = ((byteIn[currentIdx] & 0xFF) << 8) + (byteIn[currentIdx + 1] & 0xFF);
      currentIdx += 2;
      // A length beyond the data is clipped, so a truncated last record is still returned.
      int ll = (len <= (byteIn.length - currentIdx)) ? len : (byteIn.length - currentIdx);
      try {
        workStr = new String(byteIn, currentIdx, ll, encoding);
      } catch (UnsupportedEncodingException uee) {
        templateMgr.EDIlog(progID, "EDICOR.000020.000110", 4, encoding);
      }
      currentIdx += ll;
      break;

    default:
      // delimited length
      if (moreStr == null || (moreStr.length() - currentIdx) < 50) {
        getMore();
      }

      if (currentIdx >= moreStr.length()) {
        finish = true;
        return false;
      }

      for (i = currentIdx; skipWhiteSpace && i < moreStr.length()
          && Character.isWhitespace(moreStr.charAt(i)); i++);

      // The format is detected from the first segment only.
      if (justStarted) { // check if this is UNA
        // or UNB or ISA record ONLY for the first
        // entry
        if (moreStr.startsWith("UNA", i) || moreStr.startsWith("UNB", i)) {
          isUNEDIFACT = true;
        } else if (moreStr.startsWith("ISA", i)) {
          isX12 = true;
        }
      }

      // now if this is a UNA file we need to re-define
      // separators and set it always
      if (isUNEDIFACT && moreStr.startsWith("UNA", i)
          && (moreStr.length() - i) >= 9) {
        // This follows the UN/EDIFACT UNA layout: subfield at 3, field at 4, release at 6, segment
        // terminator at 8. It is checked on every segment, so a later UNA redefines the
        // separators.
        rSep = moreStr.charAt(i + 8);
        fSep = moreStr.charAt(i + 4);
        sSep = moreStr.charAt(i + 3);
        rChar = moreStr.charAt(i + 6);
        i += 9; // skip the UNA
      } else if (isX12 && moreStr.startsWith("ISA", i)) {
        // there is no UNA in X12 so we have to read off tmpl
        currentIdx = i;
        setSep((IData)SEF.synGet(tmpl, "SEGMENT-DELIMITER"), 'R');
        setSep((IData)SEF.synGet(tmpl, "FIELD-DELIMITER"), 'F');
        setSep((IData)SEF.synGet(tmpl, "SUB-FIELD-DELIMITER"), 'S');
      }

      // to implement ignore white space prefix
      if (skipWhiteSpace) {
        currentIdx = i;

      }

      // now we have set currentIdx position correctly
      // to be the first [after skip white space] char of segment name
      justStarted = false;

      do {

        // Finds the next record separator not preceded by the release character.
        for (i = currentIdx; i < moreStr.length()
            && (i = moreStr.indexOf(rSep, i)) > 0;) {
          if ((rChar != ' ') && (moreStr.charAt(i - 1) == rChar)) {
            i++;
          } else {

            break;
          }
        }

        // Need more? Yes, if no record separator was found
        if (i < 0) {
          // getMore keeps the unread tail and resets currentIdx to 0, so the search reruns over
          // the same text plus the new data.
          if (getMore()) {
            continue; // retry
          } else {
            // At end of input the remainder is the last segment, and the next call finishes.
            i = moreStr.length();
          }
        }

        if (i == moreStr.length()) {
          workStr = moreStr.substring(currentIdx);
          currentIdx = moreStr.length();
        }

        if (i >= 0 && i < moreStr.length()) {
          workStr = moreStr.substring(currentIdx, i);
          currentIdx = i + 1; // skip rSep
        }
      } while (i < 0);

      if (!finish && skipWhiteSpace) {
        for (i = 0; i < workStr.length()
            && Character.isWhitespace(workStr.charAt(i)); i++) { };
        if (i == workStr.length()) {
          // A whitespace-only segment is skipped.
          return nextWorkStr();
        }
        workStr = workStr.substring(i);

      }
      break;
    }

    return true;
  }

  public void setWhiteSpace(boolean ws) {
    skipWhiteSpace = ws;
  }

  public boolean done() {
    return finish;
  }

  /** called with an IData holding record, field, subfield and release entries */
  public void setSep(IData id) {
    if (id == null) {
      return;
    }
    IDataCursor ic = id.getCursor();
    String r, f, s, rel;

    // Only the first character of each entry is used, and missing entries keep the current
    // separator.
    if ((r = (String)SEF.vGet(ic, "record")) != null) {
      rSep = r.charAt(0);
    }
    if ((f = (String)SEF.vGet(ic, "field")) != null) {
      fSep = f.charAt(0);
    }
    if ((s = (String)SEF.vGet(ic, "subfield")) != null) {
      sSep = s.charAt(0);
    }
    if ((rel = (String)SEF.vGet(ic, "release")) != null) {
      rChar = rel.charAt(0);
    }

    ic.destroy();
    return;
  }

  /**
   * Set the separator 'type' is 'R','F','S' or 'C'
   */
  public void setSep(IData p, char type) {
    if (p == null) {
      return;
    }
    String ts = null;
    // try get more if moreStr is null and inps !=
    // null
    if ((moreStr == null) && (inps != null) && !getMore()) {
      templateMgr.EDIlog(progID, "EDICOR.000020.000104", 4);
    }
    // ts is the unread text, starting at the current segment.
    if (currentIdx == 0) {
      ts = moreStr;
    } else {
      ts = moreStr.substring(currentIdx);
    }

    setSep(ts, type,
        (String)SEF.synGet(p, "KEYWORD"),
        (String)SEF.synGet(p, "OFFSET"),
        (String)SEF.synGet(p, "FIXED"));
  }

  /**
   * Set the separator 'what' is 'R','F','S' or 'C'
   */
  public void setSep(String s, char what, String kw, String os, String fx) {
    int i;
    char sep = 0;
    boolean found = true;
    int pos = 0, p2 = 0, j = 0;
    String v1 = null, v2 = null;

    // FIXED wins over KEYWORD, which wins over OFFSET. A FIXED value starting with a digit is a
    // character code, so "39" sets '\''.
    if (fx != null && fx.length() > 0) {
      if (Character.isDigit(fx.charAt(0))) {
        for (p2 = 0; p2 < fx.length() && Character.isDigit(fx.charAt(p2)); p2++);
        sep = (char)Integer.parseInt(fx.substring(0, p2));
      } else {
        sep = fx.charAt(0);
      }
    } else if (kw != null && (kw = kw.trim()).length() > 0) {
      // If the keyword is not found, the separator is left unchanged.
      if ((pos = s.indexOf(kw)) < 0) {
        // not found
        found = false;
      } else if ((p2 = Integer.parseInt(os.trim())) >= 0) {
        // A non-negative offset counts from the end of the keyword, and a negative one counts back
        // from its start.
        sep = s.charAt(pos + p2 + kw.length());
      } else {
        sep = s.charAt(pos + p2);
      }
    } else if (os != null && (os = os.trim()).length() > 0) {
      pos = Integer.parseInt(os);
      sep = s.charAt(pos);
    }

    if (found) {
      switch (what) {
      case 'R':
        rSep = sep;
        break;
      case 'F':
        fSep = sep;
        break;
      case 'S':
        sSep = sep;
        break;
      case 'C':
        rChar = sep;
        break;
      } // end of switch
    }
  }

  /**
   * Return the actual seperator expressed as an IData tree
   */
  public IData getSep() {
    // The entries use the same keys setSep(IData) reads, so the result can be passed back to it.
    IData id = IDataFactory.create();
    IDataCursor ic = id.getCursor();
    SEF.vPut(ic, "record", String.valueOf(rSep));
    SEF.vPut(ic, "field", String.valueOf(fSep));
    SEF.vPut(ic, "subfield", String.valueOf(sSep));
    SEF.vPut(ic, "release", String.valueOf(rChar));
    ic.destroy();
    return id;
  }

  public char getRecordType(IData templateObject) {
    IData sd = (IData)SEF.synGet(templateObject, "SEGMENT-DELIMITER");

    if (sd == null) {
      return 'D';
    }
    String type = (String)SEF.synGet(sd, "@RECORDTYPE");

    if (type == null || type.trim().length() == 0) {
      return 'D';
    }
    type = type.trim();
    // Type names match case-insensitively, and anything unrecognised is delimited. A blank FIXED
    // gives length 0.
    if (type.equalsIgnoreCase("Fix Length")) {
      String fx = (String)SEF.synGet(sd, "FIXED");
      if (fx == null || fx.trim().length() == 0) {
        fixedLength = 0;
      } else {
        fixedLength = Integer.parseInt(fx.trim());
      }
      return 'F';
    } else if (type.equalsIgnoreCase("Variable Length")) {
      return 'V';
    } else {
      return 'D';
    }
  }

  // read 5000 byte as default
  private byte[] streamToByte(InputStream is) {
    return streamToByte(is, 5000);
  }

  // read specified byte
  private byte[] streamToByte(InputStream is, int size) {
    int byteRead = 0;
    ByteArrayOutputStream ob = new ByteArrayOutputStream();
    try {
      // Reading stops at size bytes or end of stream; at end it returns an empty array, and on an
      // IOException it returns null.
      for (int br = 0; br < size && (byteRead = is.read()) >= 0;) {
        ob.write(byteRead);
        br++;
      }

    } catch (IOException ioe) {
      templateMgr.EDIlog(progID, "EDICOR.000020.000106", 4, ioe.toString());
      return null;
    }

    return ob.toByteArray();

  }

  private String streamToString(InputStream is, String encoding)
      throws java.io.UnsupportedEncodingException {

    return new String(streamToByte(is), encoding);
  }

  private String streamToString(InputStream is, int size, String encoding)
      throws java.io.UnsupportedEncodingException {
    return new String(streamToByte(is, size), encoding);
  }

  // read next 5000 byte
  private boolean getMore() {
    String tmpStr = null;
    if (inps == null) {
      return false;
    } else {
      try {
        tmpStr = streamToString(inps, encoding);

      } catch (java.io.UnsupportedEncodingException uee) {
        templateMgr.EDIlog(progID, "EDICOR.000010.000108", 4, encoding);
      }
    }

    if (tmpStr == null) {
      return false;
    }

    // The unread tail is kept in front of the new chunk.
    if (moreStr != null && moreStr.length() != currentIdx) {
      moreStr = moreStr.substring(currentIdx) + tmpStr;
    } else {
      moreStr = tmpStr;
    }

    currentIdx = 0; // since all chars "used" 'throw' it away
    // An empty chunk means end of stream.
    return tmpStr.length() > 0;

  }

  public String getData() {
    return moreStr;
  }

}
