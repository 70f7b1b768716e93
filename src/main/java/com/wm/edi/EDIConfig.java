package com.wm.edi;

import com.wm.edi.standard.framework.Factory;
import com.wm.edi.standard.framework.Manager;

public class EDIConfig {
  /**
   * takes the standard name, version, and file type and constructs an envelope ID for
   * that file type.
   */
  public static final String getInternalId(String standard, String version,
      String docType) {
    String retval = null;
    Manager m = Manager.getManager();
    Factory f = m.getStandard(standard);
    String std = standard;
    // A standard the manager knows is replaced by its doc type name; otherwise the given name is
    // used unchanged, so only a null standard reaches the default id.
    if(f != null) {
      std = f.getStandardDocTypeName();
    }

    if(std != null) {
      // pad the components as necessary to fit the prescribed field lengths
      std = padToLen(std, 4);
      version = padToLen(version, 6);
      docType = padToLen(docType, 8);

      StringBuffer result = new StringBuffer(24);
      result.append("WM"); // ID = 1,2 = WM
      result.append(std);
      result.append(version);
      result.append(docType);
      result.append("----"); // packaging type is suffix = 20,21,22,23
      retval = result.toString();
    } else {
      retval = "000000000000000000111111"; // default ID
    }
    return retval;
  }

  /**
   * Shorter values are filled with dashes and longer ones truncated, e.g. padToLen("004010X", 6)
   * gives "004010". A null pads to all dashes, except with a target of 0, where null is returned.
   */
  public static String padToLen(String toPad, int targetLength) {
    String retval = toPad;
    if(toPad == null)
      toPad = "";
    int actualLength = toPad.length();
    if(actualLength < targetLength) {
      StringBuffer buffer = new StringBuffer(targetLength);
      buffer.append(toPad);
      for (int i = actualLength; i < targetLength; i++)
        buffer.append("-"); // fill with dashes
      retval = buffer.toString();
    } else if(actualLength > targetLength) {
      retval = toPad.substring(0, targetLength);
    }

    return retval;
  }

  public static String getStaticVersion() {
    return "1";
  }

  public static String getEnvelopeStaticID() {
    return "ENVELOPE";
  }

  public static String getGroupStaticID() {
    return "GROUP";
  }
}
