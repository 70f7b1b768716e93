package com.wm.edi;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import wm.b2b.editn.EDIEnvelopeDocType;
import wm.b2b.editn.EDIGroupDocType;
import wm.b2b.editn.EDITransactionDocType;

public class Util {
  /**
   * can encode - tests charset support
   * 
   * @param data data to be tested
   * @param dataLen number of bytes of data to be tested.
   * @param encoding charset encoding to test
   * @return boolean true if encoding can support data, else false
   */
  public static boolean canEncode(byte[] data, int dataLen, String encoding) {
    // Any failure returns false: an unknown or null charset name, a dataLen outside the array, or
    // bytes the decoder reports as malformed.
    boolean retval = false;
    try {
      Charset charset = Charset.forName(encoding);
      CharsetDecoder decoder = charset.newDecoder();
      decoder.onMalformedInput(CodingErrorAction.REPORT);
      decoder.decode(ByteBuffer.wrap(data, 0, dataLen));
      retval = true;
    } catch(Throwable t) {
    }
    return retval;
  }

  /**
   * Method to help make the Biz doc ID consistent between EDI doc types and biz docs
   * 
   * @param bdt
   * @throws ServiceException
   */
  public static void updateBizDocId(BizDocType bdt) throws ServiceException {
    IData idata = bdt.getIData();
    IDataCursor cursor = idata.getCursor();
    // Doc types keep the standard under "standard"; EDIBizDocEnvelope overrides it below with its
    // own key.
    String std = IDataUtil.getString(cursor, "standard");
    String ver;
    String tran;
    // Need to distingush EDI doc types from EDI biz doc types
    if(bdt instanceof EDIEnvelopeDocType) {
      // Envelope and group ids use version "1" and the type "ENVELOPE" or "GROUP", so they do not
      // depend on any version.
      ver = EDIConfig.getStaticVersion();
      tran = EDIConfig.getEnvelopeStaticID();
    } else if(bdt instanceof EDIGroupDocType) {
      ver = EDIConfig.getStaticVersion();
      tran = EDIConfig.getGroupStaticID();
    } else if(bdt instanceof EDITransactionDocType) {
      ver = IDataUtil.getString(cursor, "version");
      tran = IDataUtil.getString(cursor, "transaction");
    } else if(bdt instanceof EDIBizDocEnvelope) {
      std = IDataUtil.getString(cursor, EDIBizDocEnvelope.STANDARD_KEY);
      ver = IDataUtil.getString(cursor, EDIBizDocEnvelope.VERSION_KEY);
      tran = IDataUtil.getString(cursor, EDIBizDocEnvelope.DOCUMENT_KEY);
    } else {
      // Released before throwing, since the throw skips the destroy below.
      cursor.destroy();
      throw new ServiceException("Unable to add document");
    }
    cursor.destroy();
    // On an EDIBizDocEnvelope that already has an id, this has no effect, because its setId only
    // assigns an unset id.
    bdt.setId(EDIConfig.getInternalId(std, ver, tran));

  }

}
