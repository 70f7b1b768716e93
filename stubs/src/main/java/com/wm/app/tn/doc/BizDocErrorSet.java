// Stand-in for Trading Networks' per-document error list (com.wm.app.tn.doc.BizDocErrorSet).
package com.wm.app.tn.doc;

import com.wm.app.tn.err.ActivityLogEntry;

import java.util.ArrayList;
import java.util.List;

/** Activity entries gathered while a document is processed; written to the activity log with it. */
public class BizDocErrorSet {
    private final List entries = new ArrayList();

    public void addError(ActivityLogEntry entry) {
        entries.add(entry);
    }

    public ActivityLogEntry[] getEntries() {
        return (ActivityLogEntry[])entries.toArray(new ActivityLogEntry[entries.size()]);
    }

    /** Number of entries of type error (0). */
    public int getErrorCount() {
        int n = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (((ActivityLogEntry)entries.get(i)).getType() == ActivityLogEntry.TYPE_ERROR) {
                n++;
            }
        }
        return n;
    }
}
