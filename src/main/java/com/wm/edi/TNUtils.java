package com.wm.edi;

import com.wm.app.tn.util.Config;

/**
 * Access to Trading Networks settings and stores for the EDI classes.
 */
public class TNUtils {
  /**
   * Returns TN's large document threshold in bytes; 0 or less means documents are
   * never kept in temporary storage.
   */
  public static long getLargeDocThreshold() {
    return Config.getLargeDocThreshold();
  }
}
