/*
 * Holds sender and receiver identifiers with their qualifiers. Each value is trimmed when it is
 * stored, and a null stays null; the getters return the stored values.
 */
package wm.b2b.editn.db;

public class IdPair
{
	protected String _senderId;
	protected String _senderQual;
	protected String _receiverId;
	protected String _receiverQual;

	public IdPair(String senderId, String senderQual,
		String receiverId, String receiverQual)
	{
		_senderId = senderId != null ? senderId.trim() : null;
		_senderQual = senderQual != null ? senderQual.trim() : null;
		_receiverId = receiverId != null ? receiverId.trim() : null;
		_receiverQual = receiverQual != null ? receiverQual.trim() : null;
	}

	public String getSenderId()
	{
		return _senderId;
	}

	public String getSenderQual()
	{
		return _senderQual;
	}

	public String getReceiverId()
	{
		return _receiverId;
	}

	public String getReceiverQual()
	{
		return _receiverQual;
	}
}
