// Stand-in for the integration server's ContentInfo (com.wm.app.b2b.server): the request's content encoding.
package com.wm.app.b2b.server;

public class ContentInfo {
    private final String encoding;

    public ContentInfo(String encoding) {
        this.encoding = encoding;
    }

    public String getContentEncoding() {
        return encoding;
    }
}
