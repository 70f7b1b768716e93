package com.wm.edi.standard.tradacoms;

/**
 * Names of the content parts that hold the messages of a TRADACOMS file document.
 */
public class MessageUtils {
  /**
   * Returns the name of the content part of the n-th detail message (from 0).
   */
  public static String getDetailContentPartName(long n) {
    return "Detail " + n;
  }
}
