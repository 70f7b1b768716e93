/*
 * Serializable holder for one transaction's envelope, group and party identifiers plus the byte
 * range of its document. TransactionInfoSet keeps instances in a list or writes them with an
 * ObjectOutputStream, and uses start and length to pull the document's bytes back out. All fields
 * are public and default to null or zero.
 */
package wm.b2b.editn;

import java.io.Serializable;

/**
 *
 * Purpose: information of a transaction, include start and length of the 
 *          document in original EDI document
 */

public class TransactionInfo implements Serializable
{

    public String SenderID = null;
    public String ReceiverID = null;
    public String EnvelopeID = null;
    public String GroupID = null;
    public String date = null;
    public String time = null;
    public String type = null;
    public String version = null;
    public String DocumentID = null;
    public String ReverseRouteSID = null;
    public String ReverseRouteRID = null;
    public String standard = null;
	public String FGControlNumber = null;
	public String FGAckStatus = null;
    public String FGGroupType = null;

    public String SenderInternalIdentification = null;
    public String SenderInternalSubIdentification = null;
    public String ReceiverInternalIdentification = null;
    public String ReceiverInternalSubIdentification = null;

    /**
     * Offset and byte count of the document within the data appended to TransactionInfoSet; start
     * is used only while that data is held in memory, while length is used in both storage ways.
     */
    public int start = 0;
    public int length = 0;

// Output all infomation
    public String toString()
    {
        // Builds one line of labelled values in square brackets, so a null field shows as [null].
        StringBuffer sb = new StringBuffer();
        sb.append(" SenderID: [" + SenderID + "]");
        sb.append(" ReceiverID: [" + ReceiverID + "]");
        sb.append(" EnvelopeID: [" + EnvelopeID + "]");
        sb.append(" GroupID: [" + GroupID + "]");
        sb.append(" data: [" + date + "]");
        sb.append(" time: [" + time + "]");
        sb.append(" type: [" + type +"]");
        sb.append(" version: [" + version + "]");
        sb.append(" DocumentID: [" + DocumentID + "]");
        sb.append(" ReverseRouteSID: [" + ReverseRouteSID + "]" );
        sb.append(" ReverseRouteRID: [" + ReverseRouteRID + "]");
        sb.append(" standard: [" + standard + "]");
        sb.append(" FGControlNumber: [" + FGControlNumber + "]");
        sb.append(" FGAckStatus: [" + FGAckStatus + "]");
        sb.append(" start: [" + start + "]");
        sb.append(" length: [" + length + "]");
        sb.append(" SenderInternalIdentification: [" + SenderInternalIdentification + "]");
        sb.append(" SenderInternalSubIdentification: [" + SenderInternalSubIdentification + "]");
        sb.append(" ReceiverInternalIdentification: [" + ReceiverInternalIdentification + "]");
        sb.append(" ReceiverInternalSubIdentification: [" + ReceiverInternalSubIdentification + "]");
        return sb.toString();
    }
}
