package com.wm.edi.base.standard.tradacoms;

/**
 * What the start of a TRADACOMS transmission (STX) tells.
 */
public class TransmissionInfo {
    String controlNumber;
    String receiverQualifier;

    /** The sender's transmission reference (STX05). */
    public String getControlNumber() {
        return controlNumber;
    }

    /** The receiver's code (STX03, first component). */
    public String getReceiverQualifier() {
        return receiverQualifier;
    }
}
