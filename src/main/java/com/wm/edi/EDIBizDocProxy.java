package com.wm.edi;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.data.IData;

/**
 * The work an EDIBizDocEnvelope delegates: recognition, envelope creation and
 * reprocessing of the documents of one standard.
 */
public interface EDIBizDocProxy {
  /**
   * Sets the document type this proxy works for.
   */
  public void setEnvelope(EDIBizDocEnvelope envelope);

  /**
   * Sets the name of the standard of the document type.
   */
  public void setStandardName(String standardName);

  /**
   * Returns the TN document type id for a version and document type of the standard.
   */
  public String getInternalId(String version, String docType);

  /**
   * Quick test whether the pipeline may hold data of the standard.
   */
  public boolean isType(IData pipeline);

  /**
   * Tests whether the pipeline holds data of the standard.
   */
  public boolean recognize(IData pipeline);

  /**
   * Creates the envelope (and the documents split out of it) from the pipeline.
   */
  public BizDocEnvelope createEnvelope(IData pipeline) throws BizDocTypeException;

  /**
   * Reprocesses a stored document.
   */
  public IData[] reprocess(BizDocEnvelope bizDoc, boolean generateFA,
      boolean updateControlNumber) throws Exception;
}
