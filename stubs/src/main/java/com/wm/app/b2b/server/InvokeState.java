// Stand-in for the integration server's InvokeState (com.wm.app.b2b.server): the state of one request.
package com.wm.app.b2b.server;

public class InvokeState {
    private final ContentInfo contentInfo;

    public InvokeState(ContentInfo contentInfo) {
        this.contentInfo = contentInfo;
    }

    /** The state of the request this thread serves; null outside a request. */
    public static InvokeState getCurrentState() {
        return null;
    }

    public static java.util.Locale getCurrentLocale() {
        return java.util.Locale.getDefault();
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }
}
