package com.wm.edi;

import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.UnknownDocType;
import com.wm.app.tn.profile.LookupStoreException;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAException;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.tpa.TPAStoreException;
import com.wm.app.tn.util.Config;

import java.sql.SQLException;

/**
 * Access to Trading Networks settings and stores for the EDI classes.
 */
public class TNUtils {
  /**
   * The id of the default document type.
   */
  static final String DEFAULT_TYPE_ID = "000000000000000000111111";

  /**
   * Returns TN's large document threshold in bytes; 0 or less means documents are
   * never kept in temporary storage.
   */
  public static long getLargeDocThreshold() {
    return Config.getLargeDocThreshold();
  }

  /**
   * Returns the document type with the internal id, or null if TN has none; the
   * default id stands for TN's Unknown type where no type has it.
   */
  public static BizDocType getBizDocTypeByInternalID(String internalId) {
    BizDocType type = BizDocTypeStore.get(internalId);
    // Only the default id falls back to Unknown; any other id missing from the store still gives
    // null, which callers use to detect an unknown type.
    if(type == null && DEFAULT_TYPE_ID.equals(internalId))
      type = new UnknownDocType();
    return type;
  }

  /**
   * Returns the document type with the internal id, else the default document type.
   */
  public static BizDocType getNotNullBizDocTypeByInternalID(String internalId) {
    BizDocType type = getBizDocTypeByInternalID(internalId);
    // The default id always yields a type, stored or Unknown, so this method never returns null.
    if(type == null)
      type = getBizDocTypeByInternalID(DEFAULT_TYPE_ID);
    return type;
  }

  /**
   * Returns the agreement between the partners, or null if there is none.
   */
  public static TPA getTPA(String senderId, String receiverId, String agreementId)
      throws TPAStoreException, TPAException {
    return TPAStore.current().getTPA(senderId, receiverId, agreementId);
  }

  /**
   * Returns the name of the partner with the internal id.
   */
  public static String getPartnerName(String internalId) throws ProfileStoreException {
    try {
      return ProfileStore.getPartnerName(internalId);
    } catch(SQLException e) {
      // SQL failures are rethrown as the store's own exception, keeping the message and the cause,
      // so callers handle one exception type.
      throw new ProfileStoreException(e.getMessage(), e);
    }
  }

  /**
   * Returns the code of the external id type with this name, or null if TN has none.
   */
  public static Integer getProfileExternalIDType(String name) throws LookupStoreException {
    try {
      return ProfileStore.getIDType(name);
    } catch(SQLException e) {
      // Same wrapping as for partner names, but as a LookupStoreException, matching
      // addProfileExternalIDType.
      throw new LookupStoreException(e.getMessage(), e);
    }
  }

  /**
   * Adds an external id type of this name.
   */
  public static void addProfileExternalIDType(String name) throws LookupStoreException {
    try {
      ProfileStore.addIDType(name);
    } catch(SQLException e) {
      throw new LookupStoreException(e.getMessage(), e);
    }
  }
}
