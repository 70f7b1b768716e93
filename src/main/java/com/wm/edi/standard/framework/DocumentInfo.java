package com.wm.edi.standard.framework;

import java.io.Serializable;

/**
 * What is known of one document (envelope, group, message ...) found in EDI data:
 * its place in the data source (start and end character positions, end exclusive)
 * and the text to put before and after it when it is taken out on its own.
 */
public class DocumentInfo implements Serializable {
  private long _startPosition;
  private long _endPosition;
  private String _prependContents;
  private String _appendContents;

  public long getStartPosition() {
    return _startPosition;
  }

  public void setStartPosition(long position) {
    _startPosition = position;
  }

  public long getEndPosition() {
    return _endPosition;
  }

  public void setEndPosition(long position) {
    _endPosition = position;
  }

  public String getPrependContents() {
    return _prependContents;
  }

  public void setPrependContents(String contents) {
    _prependContents = contents;
  }

  public String getAppendContents() {
    return _appendContents;
  }

  public void setAppendContents(String contents) {
    _appendContents = contents;
  }
}
