// Stand-in for the integration server's client services (pub.client).
package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public final class client {
    /** GETs url (http:, file: ...) -> body {bytes}. */
    public static final void http(IData pipeline) throws ServiceException {
        String url = ValuesEmulator.getString(pipeline, "url");
        if (url == null) {
            throw new ServiceException("url is missing");
        }
        // Always a plain GET; this stub ignores the method and data inputs that pub.client:http
        // honours.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            ValuesEmulator.put(pipeline, "body", IDataFactory.create(new Object[][] {{"bytes", out.toByteArray()}}));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
