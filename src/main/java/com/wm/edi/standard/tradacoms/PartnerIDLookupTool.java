package com.wm.edi.standard.tradacoms;

/**
 * Finds the TN partner a TRADACOMS party is: a party is given by its code and its name
 * (the two components of STX02 FROM / STX03 UNTO).
 */
public interface PartnerIDLookupTool
{
	/**
	 * Returns the internal id of the partner, or null if none is found.
	 */
	public String getInternalID(String code, String name) throws Exception;
}
