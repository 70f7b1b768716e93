/*
 * Supplies the server with a new ContentHandler_EDIstream each time create is called.
 */
package wm.b2b.edi;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandlerFactory;

public class ContentHandlerFactory_EDIstream extends ContentHandlerFactory {
	public ContentHandler create() {
		return new ContentHandler_EDIstream();
	}
}
