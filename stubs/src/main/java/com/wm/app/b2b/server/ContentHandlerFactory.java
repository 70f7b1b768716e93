// Stand-in for the integration server's ContentHandlerFactory (com.wm.app.b2b.server).
package com.wm.app.b2b.server;

public abstract class ContentHandlerFactory {
    public abstract ContentHandler create();
}
