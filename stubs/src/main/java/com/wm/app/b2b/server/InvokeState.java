// Stand-in for the integration server's InvokeState (com.wm.app.b2b.server): the state of one request.
package com.wm.app.b2b.server;

public class InvokeState {
    private final ContentInfo contentInfo;

    public InvokeState(ContentInfo contentInfo) {
        this.contentInfo = contentInfo;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }
}
