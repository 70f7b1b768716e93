package com.wm.edi.base;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Minor codes of the EDI base classes' journal log entries (see EDILog); their texts
 * are the entries "1.code" of the bundle com.wm.edi.Resources.
 */
public class Resources {
  /**
   * An encoding named for EDI data is not supported; param: the encoding.
   */
  public static final int UNSUPPORTED_ENCODING = 1;

  /**
   * The default EDITPA could not be read; param: the stack trace.
   */
  public static final int UNABLE_TO_GET_TPA = 2;

  /**
   * Reprocessing was asked to generate functional acknowledgements.
   */
  public static final int CANT_GENERATEFA_REPROCESS = 3;

  /**
   * Reprocessing was asked for data holding more than one envelope.
   */
  public static final int CANT_REPROCESS_MULTI_ENV = 4;

  /**
   * Returns the text of a code, formatted with the parameters.
   */
  public static String getMessage(int code, Object... params) {
    // Codes are looked up as "1.<code>", so UNSUPPORTED_ENCODING reads the entry "1.1". A missing
    // key throws MissingResourceException, and MessageFormat treats single quotes in the texts as
    // quoting.
    return MessageFormat.format(ResourceBundle.getBundle("com.wm.edi.Resources").getString("1." + code), params);
  }
}
