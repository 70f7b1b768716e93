// Stand-in for the integration server's host service pub.flatFile:convertToValues (flat-file data to a document).
package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.Parser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Parses flat-file data with a flat-file schema of the namespace store. */
public final class flatFile {
    /**
     * ffData (String, byte[] or InputStream) parsed with the schema ffSchema: ffValues (unless keepResults
     * is "false"); with validate "true" the records are checked; the errors found come as an array
     * (returnErrors "asArray"): errors (IData[]), null when there are none.
     */
    public static final void convertToValues(IData pipeline) throws ServiceException {
        String name = ValuesEmulator.getString(pipeline, "ffSchema");
        DocumentDefinition dd = name == null ? null : NodeUtil.getDocument(name);
        if (dd == null) {
            throw new ServiceException("No flat file schema " + name);
        }
        Object data = ValuesEmulator.get(pipeline, "ffData");
        try {
            InputStream in = data instanceof InputStream ? (InputStream)data
                : new ByteArrayInputStream(data instanceof byte[] ? (byte[])data : String.valueOf(data).getBytes("UTF-8"));
            // Any encoding input is ignored. This stub always reads UTF-8, unlike the server's
            // service.
            Parser parser = new Parser(in, "UTF-8", dd);
            parser.setKeepResults(!"false".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "keepResults")));
            parser.setValidation("true".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "validate")));
            IData values = parser.parseDocument();
            if (values != null) {
                ValuesEmulator.put(pipeline, "ffValues", values);
            }
            ValuesEmulator.put(pipeline, "errors", parser.getErrorsAsIData());
        } catch (java.io.IOException e) {
            throw new ServiceException(e);
        }
    }
}
