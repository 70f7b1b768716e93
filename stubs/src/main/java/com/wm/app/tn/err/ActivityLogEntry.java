// Stand-in for Trading Networks' activity log entry (com.wm.app.tn.err.ActivityLogEntry).
package com.wm.app.tn.err;

import java.io.Serializable;

/** An activity log entry: type (0 error, 1 warning, 2 message), class, brief and full message, related document. */
public class ActivityLogEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_ERROR = 0;
    public static final int TYPE_WARNING = 1;
    public static final int TYPE_MESSAGE = 2;

    private final int type;
    private final String entryClass;
    private final String brief;
    private final String full;
    private String relatedDocId;

    public ActivityLogEntry(int type, String entryClass, String brief, String full) {
        this.type = type;
        this.entryClass = entryClass;
        this.brief = brief;
        this.full = full;
    }

    public int getType() {
        return type;
    }

    public String getEntryClass() {
        return entryClass;
    }

    public String getBriefMessage() {
        return brief;
    }

    public String getFullMessage() {
        return full;
    }

    public String getRelatedDocId() {
        return relatedDocId;
    }

    public void setRelatedDocId(String id) {
        relatedDocId = id;
    }

    public String toString() {
        return (type == TYPE_ERROR ? "error" : type == TYPE_WARNING ? "warning" : "message") + " [" + entryClass + "] " + brief
                + (full == null || full.length() == 0 ? "" : ": " + full);
    }
}
