package com.wm.edi.standard.tradacoms;

import com.wm.edi.base.standard.tradacoms.Resources;
import com.wm.edi.standard.framework.DocumentInfo;

/**
 * Checks the message numbers (MHD01) of a transmission: they run 1, 2, 3 ... over
 * all its messages.
 */
public class MHDCounter
{
	private long _count;

	/**
	 * Counts a message; a number other than the next one is a structural error of the message.
	 */
	public void validate(String messageNumber, DocumentInfo info)
	{
		// Counts before checking, so a wrong number still moves the expected value on: 1, 5, 3
		// flags only 5.
		_count++;
		// -1 never equals a count, which is at least 1 here, so null, blank or non-numeric numbers
		// are always errors. "0002" parses as 2.
		long number = -1;
		try
		{
			number = Long.parseLong(messageNumber == null ? "" : messageNumber.trim());
		}
		catch (NumberFormatException e)
		{
		}
		if (number != _count)
			info.addStructuralError(Resources.getMessage(Resources.INVALID_MESSAGE_SEQUENCE, messageNumber, String.valueOf(_count)));
	}
}
