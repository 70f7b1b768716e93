package com.wm.edi.standard.tradacoms;

import com.wm.app.tn.profile.ProfileStore;

/**
 * Looks a party up by its code only (external id type for codes).
 */
public class CodeOnlyPartnerIDLookupTool implements PartnerIDLookupTool
{
	private int _codeType;

	public CodeOnlyPartnerIDLookupTool(int codeType, int nameType)
	{
		_codeType = codeType;
	}

	public String getInternalID(String code, String name) throws Exception
	{
		// A null code finds nothing and ProfileStore is not asked. The id type is passed as its
		// decimal string.
		return code == null ? null : ProfileStore.getInternalId(code, String.valueOf(_codeType));
	}
}
