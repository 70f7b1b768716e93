package com.wm.edi.standard.tradacoms;

/**
 * The names of the content parts a TRADACOMS file's messages are kept in.
 */
public class MessageUtils
{
	public static String getHeaderContentPartName()
	{
		return "Header";
	}

	/**
	 * Returns the part name of detail message n (from 0).
	 */
	public static String getDetailContentPartName(long n)
	{
		return "Detail " + n;
	}

	public static String getVatContentPartName()
	{
		return "VAT";
	}

	public static String getTrailerContentPartName()
	{
		return "Trailer";
	}

	/**
	 * Returns the part name of unexpected message n (from 0).
	 */
	public static String getErrorContentPartName(long n)
	{
		return "Error " + n;
	}
}
