// Stand-in for Trading Networks' TPA lock (com.wm.app.tn.tpa.TPALock).
package com.wm.app.tn.tpa;

/** Holds an agreement (sender, receiver, agreement id) locked for update. */
public class TPALock {
    final String key;
    final String senderId;
    final String receiverId;
    final String agreementId;

    TPALock(String senderId, String receiverId, String agreementId) {
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.agreementId = agreementId;
        key = senderId + "/" + receiverId + "/" + agreementId;
    }
}
