package com.wm.edi;

import com.wm.data.IData;

/**
 * The parsed envelope records of a document, put into the pipeline under a name
 * when the document is submitted (e.g. "envelope" holding "group").
 */
public class PipeInfo {
  /**
   * Package-private, so only classes in com.wm.edi can read or set these.
   */
  String name;
  IData info;

  public PipeInfo(String name, IData info) {
    this.name = name;
    this.info = info;
  }
}
