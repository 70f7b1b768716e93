/*
 * Converts between raw EDI bytes and an IData pipeline. decode buffers the whole stream and
 * exposes it as content_type, ediByteArray and edidata. encode writes back only a byteOut byte
 * array. ContentHandler_EDI uses it for output and its content type.
 */
package wm.b2b.edi;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EDICoder extends IDataCoder {
  public void encode(OutputStream os, IData data) throws IOException,
      InvalidDatatypeException {
    byte[] content = (byte[])ValuesEmulator.get(data, "byteOut");
    // Nothing is written when byteOut is absent.
    if (content != null) {
      os.write(content);
    }

  }

  public IData decode(InputStream is) throws IOException,
      InvalidDatatypeException {

    ByteArrayOutputStream byteout = new ByteArrayOutputStream(1024);
    for (int c = is.read(); c >= 0; c = is.read()) {
      byteout.write(c);
    }

    IData output = IDataFactory.create();
    IDataCursor outputCursor = output.getCursor();
    SEF.vPut(outputCursor, "content_type", getContentType());
    SEF.vPut(outputCursor, "ediByteArray", byteout.toByteArray());
    // Uses the platform default charset, unlike ContentHandler_EDI, which decodes with the request
    // encoding.
    SEF.vPut(outputCursor, "edidata", byteout.toString());
    // The cursor is released once all three entries are set.
    outputCursor.destroy();
    return output;
  }

  public String getContentType() {
    return "application/EDI";
  }
}
