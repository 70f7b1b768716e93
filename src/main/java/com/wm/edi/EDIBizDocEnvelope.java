package com.wm.edi;

import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.doc.EnvelopeData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.edi.ui.client.EDIEnvelopeDocTypeEditor;
import com.wm.lang.ns.NSName;
import com.wm.util.ArrayEnumeration;
import com.wm.util.EncodingNames;
import com.wm.util.tspace.Reservation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;

import wm.b2b.editn.EDIDocReader;
import wm.b2b.editn.EDIDocTypeCommon;

/**
 * BizDocType class for EDI data. Most of the work is delegated to an
 * EDIBizDocProxy.
 */
public class EDIBizDocEnvelope extends BizDocType implements QueriableDocType {
  /*****************************************************************************
   * Public constants
   ****************************************************************************/

  /**
   * Content type for EDI data.
   */
  public static final String CONTENT_TYPE = "application/EDI";
  /**
   * Pipeline key holding the envelope content
   */
  public static final String EDIDATA_KEY = "edidata";
  /**
   * Pipeline key for the envelope factory
   */
  public static final String FACTORY_KEY = "factory";
  /**
   * Pipeline key for the envelope data source
   */
  public static final String DATASRC_KEY = "datasource";
  /**
   * Pipeline key holding the encoding used
   */
  public static final String ENCODING_KEY = "encodingUsed";
  /**
   * Name of the service to validate an EDI document.
   */
  public static final NSName VALIDATION_SERVICE = NSName
      .create("wm.b2b.editn:validateEnvelope");

  /*****************************************************************************
   * Protected fields
   ****************************************************************************/

  /**
   * Reference to the EDIBizDocProxy that performs work on behalf of this object.
   */
  protected EDIBizDocProxy _proxy;

  /**
   * The name of the standard the envelope represents. Provided by the user on
   * construction.
   */
  protected String _standard;

  /**
   * The name of the version of the standard that this envelope represents
   */
  protected String _version;

  /**
   * The name of the specific EDI structure that this class represents.
   */
  protected String _type;

  /**
   * Indicator that this is the root envelope for a set of files to be processed.
   */
  protected boolean _isRootEnvelope;

  /**
   * a table of the details for all queries set by the user for this envelope type.
   */
  private IData _queries; // Queriable Document Attribute Query Details

  /**
   * the details for the instance id query set by the user for this envelope type.
   */
  private QueryDetails _instanceIdQuery;

  /*****************************************************************************
   * Constructors
   ****************************************************************************/

  /**
   * Default empty constructor.
   */
  public EDIBizDocEnvelope() {
    // Standard, version and type stay null until setIData fills them, and no id is assigned here,
    // so the first setId call can still set it.
    _proxy = getProxy();
    _queries = IDataFactory.create();
  }

  /**
   * Constructor
   * 
   * @param standard name of the standard the envelope represents
   * @param version the version of the standard the envelope represents
   * @param type type name of the EDI structure represented by this class.
   */
  public EDIBizDocEnvelope(String standard, String version, String type) {
    this(standard, version, type, false);
  }

  /**
   * Constructor
   * 
   * @param standard name of the standard the envelope represents
   * @param version the version of the standard the envelope represents
   * @param type type name of the EDI structure represented by this class.
   * @param isRootEnvelope whether or not this envelope is to represent an entire file
   */
  public EDIBizDocEnvelope(String standard, String version, String type,
      boolean isRootEnvelope) {
    _standard = standard;
    _version = version;
    _type = type;
    _proxy = getProxy();
    _queries = IDataFactory.create();
    _isRootEnvelope = isRootEnvelope;
    // getProxy returns null when the implementation class cannot be loaded; then no id is assigned
    // here.
    if(_proxy != null) {
      // internalSetId bypasses the once-only guard in setId, so the id built from version and type
      // always takes effect.
      internalSetId(_proxy.getInternalId(version, type));
    }
  }

  public String getFileType() {
    return _type;
  }

  public String getStandard() {
    return _standard;
  }

  public String getVersion() {
    return _version;
  }

  /*****************************************************************************
   * Extension methods
   ****************************************************************************/

  /**
   * Creates a new EDIBizDocProxy that performs work on behalf of this object, or
   * returns null if it cannot be created.
   */
  private EDIBizDocProxy getProxy() {
    EDIBizDocProxy ret_val = null;
    try {
      // The implementation is loaded by name; any Throwable (missing class, failed instantiation)
      // is swallowed and null is returned.
      ret_val = (EDIBizDocProxy) Class.forName("com.wm.edi.EDIBizDocProxy_Impl")
          .newInstance();
      ret_val.setEnvelope(this);
      // _standard is read at call time, so a proxy made in the default constructor gets a null
      // standard name.
      ret_val.setStandardName(_standard);
    } catch(Throwable t) {
    }
    return ret_val;
  }

  /**
   * Returns the MIME content type for the passed-in envelope.
   * 
   * @param env a BizDocEnvelope representing (a portion of) this document
   * @return content type
   */
  public String getContentType(BizDocEnvelope env) {
    return EDIDocTypeCommon.getContentType(env);
  }

  /**
   * Returns the validation service for this document type.
   * 
   * @return a NSName giving the service name
   */
  public NSName getValidationService() {
    return VALIDATION_SERVICE;
  }

  @Override
  public void setId(String id) {
    // Only the first id sticks; later calls are ignored while an id exists. Use internalSetId to
    // overwrite.
    if(getId() == null)
      super.setId(id);
  }

  protected void internalSetId(String id) {
    super.setId(id);
  }

  /**
   * Creates a new BizDocEnvelope based on input data.
   * 
   * @param input contains the desired runtime values for the new BizDocEnvelope
   * @return newly created envelope
   * @throws BizDocTypeException if an error occurred while processing the input
   */
  public BizDocEnvelope createEnvelope(IData input) throws BizDocTypeException {
    // A fresh proxy is made for each call, bound to this envelope and the current standard; _proxy
    // is not used.
    return getProxy().createEnvelope(input);
  }

  /**
   * Get the encoding in use for the specified envelope
   * 
   * @param env the envelope
   * @return the encoding.
   */
  public String getEncodingUsed(BizDocEnvelope env) {
    String ret_value = null;
    BizDocContentPart[] parts = env.getContentParts();
    // Only the charset parameter of the first part's MIME type overrides this default; later parts
    // are not consulted.
    ret_value = EDIDocTypeCommon.getEncoding(); // default
    if(parts != null && parts.length > 0) {
      String type = parts[0].getMimeType();
      String charset = EDIDocTypeCommon.getContentTypeParameter(type, "charset");
      if(charset != null)
        ret_value = charset;
    }
    return ret_value;
  }

  /**
   * Returns all content parts as a single InputStream.
   * 
   * @return all parts of the text, or null if the envelope has no content parts
   */
  public InputStream getAllContents(BizDocEnvelope env) throws IOException {
    InputStream ret_val = null;

    BizDocContentPart[] parts = env.getContentParts();

    if(parts != null) {
      InputStream[] streams = new InputStream[parts.length];
      BizDocContentPart part;
      String storageType;
      for(int i = 0; i < parts.length; i++) {
        InputStream is = null;
        part = parts[i];
        storageType = part.getStorageType();
        // A null, empty or "database" storage type means the bytes are held in the part itself;
        // missing bytes become an empty stream, so there is still one stream per part.
        if(storageType == null || storageType.length() == 0
            || storageType.equalsIgnoreCase("database")) {
          byte[] bytes = null;
          if(part != null) {
            bytes = part.getBytes();
          }
          if(bytes == null)
            bytes = new byte[0];
          is = new ByteArrayInputStream(bytes);
        } else {
          // content held outside the database is read through its reservation
          com.wm.util.tspace.Reservation res = (com.wm.util.tspace.Reservation) part
              .getStorageRef();
          // A part with no reservation contributes an empty stream rather than being skipped.
          if(res == null) {
            is = new ByteArrayInputStream(new byte[0]);
          } else {
            try {
              is = res.getInputStream();
            } catch(IOException e) {
              throw e;
            }
          }
        }
        streams[i] = is;
      }
      // Parts are concatenated in array order. An empty parts array gives a stream already at its
      // end; null is returned only when getContentParts returns null. Closing the result closes
      // the remaining part streams.
      ret_val = new SequenceInputStream(new ArrayEnumeration(streams));
    }
    return ret_val;
  }

  /**
   * Creates a pipeline holding all content of the BizDocEnvelope and the encoding.
   * 
   * @param env
   * @return IData, or null if the envelope has no content parts
   * @throws BizDocTypeException
   */
  public IData createPipeline(BizDocEnvelope env) throws BizDocTypeException {
    IData ret_value = null;
    BizDocContentPart[] parts = env.getContentParts();
    String encoding = getEncodingUsed(env);
    try {
      InputStream data = getAllContents(env);
      // Null content (no parts array) yields a null pipeline, not an empty one.
      if(data != null) {
        ret_value = IDataFactory.create(
            new Object[][] { { EDIDATA_KEY, data }, { ENCODING_KEY, encoding } });
      }
    } catch(IOException e) {
      // IOException from reading a reservation is wrapped so callers only handle
      // BizDocTypeException.
      throw new BizDocTypeException("EDIBizDocType", e);
    }
    return ret_value;
  }

  /**
   * Returns a new EDIBizDocEnvelope with the same standard, version, type and root
   * envelope flag.
   * 
   * @return BizDocType
   */
  public BizDocType copy() {
    // Queries and the instance id query are not carried over; the copy starts with an empty query
    // table and an id rebuilt from version and type.
    return new EDIBizDocEnvelope(_standard, _version, _type, _isRootEnvelope);
  }

  /**
   * Determines whether this document belongs to its docType.
   * 
   * @param input
   * @return boolean
   */
  public boolean recognize(IData input) {
    return _proxy.recognize(input);
  }

  /**
   * Determines whether this input belong to its docType.
   * 
   * @param input
   * @return boolean
   */
  public boolean isType(IData input) {
    return _proxy.isType(input);
  }

  /**
   * getContentBytes - a place to handle dynamic or complex doc types - not implemented
   * for EDI
   * 
   * @param env
   * @return null
   */
  public byte[] getContentBytes(BizDocEnvelope env) {
    // Not applicable for edi d o c / e n v types
    return null;
  }

  /**
   * setContentBytes
   * 
   * @param env
   * @param data
   */
  public void setContentBytes(BizDocEnvelope env, byte[] data) {
    // Not applicable for edi d o c / e n v types
    return;
  }

  /*****************************************************************************
   * bizdoc
   ****************************************************************************/
  /**
   * Storage keys for EDI-specific values in the BizDocType's iData.
   */
  public final static String STANDARD_KEY = "EDIBDT.Standard";
  public final static String VERSION_KEY = "EDIBDT.Version";
  public final static String DOCUMENT_KEY = "EDIBDT.DocType";
  public final static String QUERY_KEY = "EDIBDT.Queries";
  public final static String IID_KEY = "EDIBDT.IID";
  public final static String IID_QUERY_KEY = "EDIBDT.IID.QUERY";
  private static final String ROOT_ENVELOPE_KEY = "EDIBDT.IsRootEnv";
  private static final String QUERY_KEY_KEY = "EDIBT.QueryKeys";

  /**
   * Returns this instance's iData document.
   * <p>
   * In addition to the keys of the parent class, BizDocType, the standard, version,
   * document type, root envelope flag and the queries are stored.
   * 
   * @return the BizDocType's iData document
   */
  public IData getIData() {
    // EDI values are appended after the parent's keys. The queries table and the QueryDetails are
    // stored as objects, not flattened.
    IData ret_val = super.getIData();
    IDataCursor cursor = ret_val.getCursor();
    cursor.last();
    cursor.insertAfter(STANDARD_KEY, _standard);
    cursor.insertAfter(VERSION_KEY, _version);
    cursor.insertAfter(DOCUMENT_KEY, _type);
    // Stored as the string "true" or "false" to match the comparison in setIData.
    cursor.insertAfter(ROOT_ENVELOPE_KEY, String.valueOf(_isRootEnvelope));
    cursor.insertAfter(QUERY_KEY, _queries);
    cursor.insertAfter(IID_KEY, _instanceIdQuery);

    cursor.destroy();
    return ret_val;
  }

  /**
   * Updates only the proxy; the _standard field is set by the caller.
   */
  private void setStandard(String standard) {
    if(_proxy != null) {
      _proxy.setStandardName(standard);
    }
  }

  /**
   * Sets this instance's iData document to the supplied document.
   * <p>
   * The EDI-specific values are extracted and stored in the property fields; that
   * information remains in the iData document.
   * 
   * @param inData
   */
  public void setIData(IData inData) {
    IDataCursor cursor = inData.getCursor();
    // Missing keys leave the fields null.
    _standard = (String) IDataUtil.get(cursor, STANDARD_KEY);
    _version = (String) IDataUtil.get(cursor, VERSION_KEY);
    _type = (String) IDataUtil.get(cursor, DOCUMENT_KEY);
    // Keeps the proxy's standard name in step with the restored field.
    setStandard(_standard);

    // Anything but a case-insensitive "true", including a missing key, gives false.
    if("true".equalsIgnoreCase((String) IDataUtil.get(cursor, ROOT_ENVELOPE_KEY)))
      _isRootEnvelope = true;
    else
      _isRootEnvelope = false;

    // A value of the wrong type throws a ClassCastException that is swallowed. If the IID cast
    // fails, _instanceIdQuery keeps its previous value.
    try {
      _queries = IDataUtil.getIData(cursor, QUERY_KEY);
      _instanceIdQuery = (QueryDetails) IDataUtil.get(cursor, IID_KEY);
    } catch(Exception e) {
    }
    // _queries is never null after a restore.
    if(_queries == null)
      _queries = IDataFactory.create();
    cursor.destroy();
    super.setIData(inData);
  }

  public String getFtpFileExtension(BizDocEnvelope env) {
    return "edi";
  }

  public Object getDeliveryContent(BizDocEnvelope env) throws IOException {
    return getAllContents(env);
  }

  /**
   * Reprocess performs an action as a result of a bizdoc change.
   * 
   * @param env
   * @param before
   * @param after
   * @throws Exception
   */
  public IData[] reprocess(BizDocEnvelope env, boolean before, boolean after)
      throws Exception {
    return this.getProxy().reprocess(env, before, after);
  }

  /**
   * Returns a reader for the content part with the specified name, decoded with the
   * encoding given in its MIME type.
   * 
   * @param env
   * @param name
   */
  public Reader getFormattedContentPart(BizDocEnvelope env, String name) {
    BizDocContentPart ContentPart = env.getContentPart(name);
    // This reads the "encoding" parameter, not the "charset" parameter used by getEncodingUsed.
    String encoding = BizDocContentPart
        .getFromMimeType(ContentPart.getMimeType(), "encoding");
    encoding = EncodingNames.getJavaName(encoding);
    byte[] bytes = ContentPart.getBytes();
    return new EDIDocReader(new ByteArrayInputStream(bytes), encoding);
  }

  public boolean isFormattedContentPart(BizDocEnvelope env, String partName) {
    boolean isFormatted = false;
    // Only the part named edidata (any case) counts, and only for documents that are not large,
    // since getFormattedContentPart reads the whole part through getBytes.
    if(EDIDATA_KEY.equalsIgnoreCase(partName) && !env.isLargeDocument()) {
      isFormatted = true; // TEXT EDI
    }
    return isFormatted;
  }

  public String getEditorName() {
    String ret_val = EDIEnvelopeDocTypeEditor.CLASS_NAME;
    // TRADACOMS documents other than STX and BATCH use the document editor
    if("TRADACOMS".equals(_standard) && !"STX".equals(_type) && !"BATCH".equals(_type)) {
      ret_val = "com.wm.edi.ui.client.EDIDocTypeEditor";
    }
    return ret_val;
  }

  /**
   * Adds a queriable document attribute and associates it with the provided query and
   * content part. The query is not validated.
   * 
   * @param attr the attribute under which to store the query.
   * @param query
   * @param partName of the content part to which this query applies.
   * @param schemaName
   */
  public void setAttributeQuery(BizDocAttribute attr, String query, String partName,
      String schemaName) {
    QueryDetails queryObj = new QueryDetails();
    queryObj.setQueryId(attr.getId());
    queryObj.setQuery(query);
    queryObj.setContentPartName(partName);
    queryObj.setFfSchemaName(schemaName);

    // Keyed by attribute id, so a second query for the same attribute replaces the first.
    ValuesEmulator.put(_queries, attr.getId(), queryObj);
  }

  /**
   * Returns a query in string format by its id.
   * 
   * @param id
   */
  public String getAttributeQuery(String id) {
    String ret_val = null;
    if(_queries != null) {
      QueryDetails details = (QueryDetails) ValuesEmulator.get(_queries, id);
      if(details != null) {
        ret_val = details.getQuery();
      }
    }
    return ret_val;
  }

  /**
   * Returns a table of the details for all queries set by the user.
   */
  public IData getAttributeQueries() {
    IData queries = IDataFactory.create();
    if(_queries != null) {
      IDataCursor cursor = queries.getCursor();
      IDataCursor qcursor = _queries.getCursor();
      while(qcursor.hasMoreData()) {
        qcursor.next();
        QueryDetails object = (QueryDetails) qcursor.getValue();
        cursor.insertAfter(qcursor.getKey(), object.getQuery());
      }
      cursor.destroy();
      qcursor.destroy();
    }
    // The stored table of QueryDetails itself is returned, so changes made through it reach this
    // envelope.
    return _queries;
  }

  /**
   * Returns a query in string format for the EDI envelope instance
   */
  public String getInstanceIdQuery() {
    return (_instanceIdQuery == null) ? null : _instanceIdQuery.getQuery();
  }

  /**
   * Returns the query details for the EDI envelope instance
   */
  public QueryDetails getInstanceIdQueryDetails() {
    return _instanceIdQuery;
  }

  /**
   * Returns the query details by key from the queries table.
   * 
   * @param key
   */
  public QueryDetails getAttributeQueryDetails(String key) {
    QueryDetails ret_val = null;
    if(_queries != null) {
      ret_val = (QueryDetails) ValuesEmulator.get(_queries, key);
    }
    return ret_val;
  }

  /**
   * Sets a query and associates it with the specified content part. The query is not
   * validated; a null query clears it.
   * 
   * @param query
   * @param contentPartName of the content part to which this query applies.
   * @param schemaName
   */
  public void setInstanceIdQuery(String query, String contentPartName, String schemaName) {
    // A null query clears the instance id query and ignores the part and schema names. No query id
    // is set on it.
    if(query != null) {
      _instanceIdQuery = new QueryDetails();
      _instanceIdQuery.setQuery(query);
      _instanceIdQuery.setContentPartName(contentPartName);
      _instanceIdQuery.setFfSchemaName(schemaName);
    } else {
      _instanceIdQuery = null;
    }
  }

  /**
   * Method to clear the attribute queries from a BizDoc instance
   */
  public void clearAttributeQueries() {
    // Replaces the table with a fresh one; the instance id query is left as it is.
    _queries = IDataFactory.create();
  }

  /**
   * method for enveloping information
   */
  public EnvelopeData getEnvelopeData(String refId) {
    return null;
  }

  /**
   * method for enveloping information; does nothing
   */
  public void setEnvelopeQuery(String attributeName, String contentPartName, int format,
      String[] grepSpecs) {

  }

  /**
   * method for enveloping information; does nothing
   */
  public void setEnvelopeQuery(String refId, boolean isSenderAttr,
      String attributeName, String contentPartName, int format, String[] grepSpecs,
      int hint, String[] tags) {

  }

  public static IData create() {
    // Fields stay null until setIData is called on the result.
    return new EDIBizDocEnvelope();
  }
}
