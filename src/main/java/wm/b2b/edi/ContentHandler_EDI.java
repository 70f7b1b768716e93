/*
 * Reads a whole request body into memory and passes the EDI text to services in two forms: raw
 * bytes, and a string decoded with the request's content encoding. When the request carries no
 * encoding, the template manager's default is used instead. Output and the content type are
 * delegated to an EDICoder, whose encode writes back only the pipeline's byteOut bytes.
 */
package wm.b2b.edi;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;
import com.wm.util.coder.IDataCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content handler for internal EDI coder.
 */
public class ContentHandler_EDI implements ContentHandler {
  /**
   * Only encode and getContentType are used from this coder.
   */
  IDataCoder coder = new EDICoder();

  public Values getInputValues(InputStream is, InvokeState state)
      throws IOException {
    // getContentEncoding returns null when the request has no ContentInfo, which triggers the
    // fallback below.
    String enc = ContentHandler_EDIstream.getContentEncoding(state.getContentInfo());
    if (enc == null) {
      enc = templateMgr.getEncoding();
    }
    ByteArrayOutputStream byteout = new ByteArrayOutputStream(1024);
    // Reads one byte at a time until read returns -1, so the entire body sits in memory before any
    // parsing.
    for (int c = is.read(); c >= 0; c = is.read()) {
      byteout.write(c);
    }
    IData pipeline = IDataFactory.create();
    ValuesEmulator.put(pipeline, "content_type", getContentType());
    ValuesEmulator.put(pipeline, "ediByteArray", byteout.toByteArray());
    // Decodes the same bytes as ediByteArray, so both entries carry identical content.
    ValuesEmulator.put(pipeline, "edidata", byteout.toString(enc));

    if (enc != null) {
      ValuesEmulator.put(pipeline, "encoding", enc);
    }

    return Values.use(pipeline);
  }

  public void putOutputValues(OutputStream os, Values out, InvokeState state)
      throws IOException {
    coder.encode(os, out.getIData());
  }

  public String getContentType() {
    return coder.getContentType();
  }
}
