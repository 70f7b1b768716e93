// Stand-in for Trading Networks' delivery job (com.wm.app.tn.delivery.GuaranteedJob).
package com.wm.app.tn.delivery;

/** A delivery job of a document: document, status and the time it last changed. */
public class GuaranteedJob {
    private final String docId;
    private final String status;
    private final long timeUpdated;

    public GuaranteedJob(String docId, String status, long timeUpdated) {
        this.docId = docId;
        this.status = status;
        this.timeUpdated = timeUpdated;
    }

    public String getDocId() {
        return docId;
    }

    public String getStatus() {
        return status;
    }

    public long getTimeUpdated() {
        return timeUpdated;
    }
}
