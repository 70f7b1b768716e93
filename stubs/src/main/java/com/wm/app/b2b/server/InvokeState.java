// Stand-in for the integration server's InvokeState (com.wm.app.b2b.server): the state of one request.
package com.wm.app.b2b.server;

import java.util.Locale;

public class InvokeState {
    private static final ThreadLocal current = new ThreadLocal();

    private final ContentInfo contentInfo;

    /** The new state becomes the current one of the calling thread. */
    public InvokeState(ContentInfo contentInfo) {
        this.contentInfo = contentInfo;
        current.set(this);
    }

    /** The state of the request the calling thread runs, null outside one. */
    public static InvokeState getCurrentState() {
        return (InvokeState)current.get();
    }

    /** The locale of the current request; this stand-in has only the default one. */
    public static Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    /** The user the server runs for: this stand-in has no logins, so the operating system user. */
    public static User getCurrentUser() {
        return new User(System.getProperty("user.name"));
    }
}
