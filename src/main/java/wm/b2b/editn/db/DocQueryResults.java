package wm.b2b.editn.db;

/**
 * Represents the results from a document search query.  
 *
 */
public class DocQueryResults
{
  protected String _docId;
  protected int _faStatus;
  
  /**
   * Fields are assigned only here; this class offers no setters.
   */
  public DocQueryResults(String docId, int faStatus)
  {
    _docId = docId;
    _faStatus = faStatus;
  }
  
  public String getDocId()
  {
    return _docId;
  }
  
  public int getFaStatus()
  {
    return _faStatus;
  }
}
