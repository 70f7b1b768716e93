package com.wm.edi;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * One query with its id, flat-file schema name and content part. It is IDataCodable so it can be
 * stored inside an envelope's IData and restored from it.
 */
public class QueryDetails implements IDataCodable {
  String queryId;
  String query;
  String ffSchemaName;
  String contentPartName;

  public IData getIData() {
    return IDataFactory.create(new Object[][] { { "queryId", queryId },
        { "query", query }, { "ffSchemaName", ffSchemaName },
        { "contentPartName", contentPartName } });
  }

  /**
   * The keys match those written by getIData. A missing key sets its field to null, overwriting
   * any earlier value.
   */
  public void setIData(IData input) {
    IDataCursor cursor = input.getCursor();
    queryId = IDataUtil.getString(cursor, "queryId");
    query = IDataUtil.getString(cursor, "query");
    ffSchemaName = IDataUtil.getString(cursor, "ffSchemaName");
    contentPartName = IDataUtil.getString(cursor, "contentPartName");
    cursor.destroy();
  }

  /**
   * @return the queryId
   */
  public String getQueryId() {
    return queryId;
  }

  /**
   * @param queryId the queryId to set
   */
  public void setQueryId(String queryId) {
    this.queryId = queryId;
  }

  /**
   * @return the query
   */
  public String getQuery() {
    return query;
  }

  /**
   * @param query the query to set
   */
  public void setQuery(String query) {
    this.query = query;
  }

  /**
   * @return the ffSchemaName
   */
  public String getFfSchemaName() {
    return ffSchemaName;
  }

  /**
   * @param ffSchemaName the ffSchemaName to set
   */
  public void setFfSchemaName(String ffSchemaName) {
    this.ffSchemaName = ffSchemaName;
  }

  /**
   * @return the contentPartName
   */
  public String getContentPartName() {
    return contentPartName;
  }

  /**
   * @param contentPartName the contentPartName to set
   */
  public void setContentPartName(String contentPartName) {
    this.contentPartName = contentPartName;
  }

}
