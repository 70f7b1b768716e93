package com.wm.edi;

import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.EnvelopeData;
import com.wm.data.IData;

/**
 * A document type whose attributes, instance id and envelope fields are extracted
 * from the parsed document by queries (set up in the console's extract panel).
 */
public interface QueriableDocType {
  /**
   * Returns the query set for the attribute with the given id, or null.
   */
  public String getAttributeQuery(String id);

  /**
   * Returns the attribute queries, keyed by attribute id.
   */
  public IData getAttributeQueries();

  /**
   * Removes all attribute queries.
   */
  public void clearAttributeQueries();

  /**
   * Sets the query that extracts the attribute from the named content part parsed
   * with the flat-file schema.
   */
  public void setAttributeQuery(BizDocAttribute attribute, String query,
      String contentPart, String ffSchema);

  /**
   * Returns the query for the document's instance id, or null.
   */
  public String getInstanceIdQuery();

  /**
   * Sets the query for the document's instance id.
   */
  public void setInstanceIdQuery(String query, String contentPart, String ffSchema);

  /**
   * Returns the envelope query set for the envelope field, or null.
   */
  public EnvelopeData getEnvelopeData(String attr);

  /**
   * Sets a required envelope query with a transform function and its arguments.
   */
  public void setEnvelopeQuery(String attr, String query, int function, String[] args);

  /**
   * Sets an envelope query with its requirement, transform function and pre-function.
   * Types without pre-functions store it as a required query with the transform only.
   */
  public default void setEnvelopeQuery(String attr, boolean required, String query,
      int function, String[] args, int preFunction, String[] preArgs) {
    // The required flag, the pre-function and its arguments are dropped here, so every query set
    // through this overload is stored as required. A type that keeps them must override this
    // method. Callers cannot tell from the return whether the extra settings were kept.
    setEnvelopeQuery(attr, query, function, args);
  }
}
