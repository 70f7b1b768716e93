/*
 * Hands the request InputStream itself to services as edidata, without reading it, so the service
 * consumes the body as it goes. The request's content encoding is added only when one is known. On
 * output it writes the pipeline's byteOut array, and getContentEncoding is shared with
 * ContentHandler_EDI.
 */
package wm.b2b.edi;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentHandler_EDIstream implements ContentHandler {
  public Values getInputValues(InputStream is, InvokeState state)
      throws IOException {
    IData pipeline = IDataFactory.create();
    // The stream is stored unread; any reading happens later, in the invoked service.
    ValuesEmulator.put(pipeline, "edidata", is);
    String enc = getContentEncoding(state.getContentInfo());

    if (enc != null) {
      ValuesEmulator.put(pipeline, "encoding", enc);
    }

    return Values.use(pipeline);
  }

  public void putOutputValues(OutputStream os, Values out, InvokeState state)
      throws IOException {
    IData id = out.getIData();
    byte[] content = (byte[])ValuesEmulator.get(id, "byteOut");
    // With no byteOut entry the response body is left empty.
    if (content != null) {
      os.write(content);
    }
  }

  public String getContentType() {
    return "application/EDIstream";
  }

  /**
   * Returns null when cif is null, so callers can choose their own default encoding.
   */
  public static String getContentEncoding(ContentInfo cif) {
    if (cif != null) {
      return cif.getContentEncoding();
    } else {
      return null;
    }
  }
}
