package com.wm.edi.base;

/**
 * Minor codes of the EDI base classes' journal log entries (see EDILog).
 */
public class Resources {
  /**
   * An encoding named for EDI data is not supported; param: the encoding.
   */
  public static final int UNSUPPORTED_ENCODING = 1;
}
