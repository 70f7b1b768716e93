package com.wm.edi.base.standard.tradacoms;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the start of a TRADACOMS transmission (STX) tells.
 */
public class TransmissionInfo {
    /**
     * Package-private, filled by TransmissionUtils. A field stays null when the STX or its element
     * is missing.
     */
    String controlNumber;
    String receiverQualifier;
    String receiverID;
    String senderQualifier;
    String senderID;
    String version;
    String docDate;
    String docTime;
    /**
     * LinkedHashMap keeps insertion order: SyntaxRulesIdentifier when present, then
     * ApplicationReference and PriorityCode. Values may be null.
     */
    Map attributes = new LinkedHashMap();

    /** The sender's transmission reference (STX05). */
    public String getControlNumber() {
        return controlNumber;
    }

    /** The receiver's code (STX03, first component). */
    public String getReceiverQualifier() {
        return receiverQualifier;
    }

    /** The receiver's name (STX03, second component). */
    public String getReceiverID() {
        return receiverID;
    }

    /** The sender's code (STX02, first component). */
    public String getSenderQualifier() {
        return senderQualifier;
    }

    /** The sender's name (STX02, second component). */
    public String getSenderID() {
        return senderID;
    }

    /** The syntax version (STX01, second component). */
    public String getVersion() {
        return version;
    }

    /** The transmission date (STX04, first component). */
    public String getDocDate() {
        return docDate;
    }

    /** The transmission time (STX04, second component). */
    public String getDocTime() {
        return docTime;
    }

    /** Document attributes: SyntaxRulesIdentifier (STX01), ApplicationReference (STX07), PriorityCode (STX08). */
    public Map getAttributes() {
        return attributes;
    }
}
