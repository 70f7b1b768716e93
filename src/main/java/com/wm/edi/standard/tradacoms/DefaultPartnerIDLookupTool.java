package com.wm.edi.standard.tradacoms;

import com.wm.app.tn.profile.ProfileStore;

/**
 * Looks a party up by its name (external id type for names), then by its code.
 */
public class DefaultPartnerIDLookupTool implements PartnerIDLookupTool
{
	private int _nameType;
	private int _codeType;

	/**
	 * Takes nameType first, the opposite order to CodeOnlyPartnerIDLookupTool's (codeType,
	 * nameType).
	 */
	public DefaultPartnerIDLookupTool(int nameType, int codeType)
	{
		_nameType = nameType;
		_codeType = codeType;
	}

	public String getInternalID(String code, String name) throws Exception
	{
		String retval = null;
		if (name != null)
			retval = ProfileStore.getInternalId(name, String.valueOf(_nameType));
		// The code is tried only when the name is null or finds no partner.
		if (retval == null && code != null)
			retval = ProfileStore.getInternalId(code, String.valueOf(_codeType));
		return retval;
	}
}
