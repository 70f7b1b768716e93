// Stand-in for Trading Networks' trading partner agreement (com.wm.app.tn.tpa.TPA).
package com.wm.app.tn.tpa;

import com.wm.app.tn.profile.ProfileStore;
import com.wm.data.IData;

/** An agreement between a sender and a receiver, with an id, a status and agreement data (IData). */
public class TPA {
    private final String senderId;
    private final String receiverId;
    private final String agreementId;
    private String status;
    private IData data;
    private String senderName;
    private String receiverName;

    public TPA(String senderId, String receiverId, String agreementId, String status, IData data) {
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.agreementId = agreementId;
        this.status = status;
        this.data = data;
    }

    public String getSenderID() {
        return senderId;
    }

    public String getReceiverID() {
        return receiverId;
    }

    public String getAgreementID() {
        return agreementId;
    }

    /** "agreed", "proposed" or "disabled". */
    public String getStatus() {
        return status;
    }

    public IData getTPAData() {
        return data;
    }

    void setTPAData(IData data) {
        this.data = data;
    }

    public void setSenderDisplayNameFromID(String id) {
        senderName = name(id);
    }

    public void setReceiverDisplayNameFromID(String id) {
        receiverName = name(id);
    }

    public String getSenderDisplayName() {
        return senderName;
    }

    public String getReceiverDisplayName() {
        return receiverName;
    }

    private static String name(String id) {
        try {
            String n = ProfileStore.getPartnerName(id);
            return n == null ? id : n;
        } catch (Exception e) {
            return id;
        }
    }
}
