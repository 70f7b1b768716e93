package com.wm.edi.standard.tradacoms;

import com.wm.ff.parse.ParsedElement;

/**
 * The message type and version an MHD record gives (MHD02 TYPE01, TYPE02); null
 * for records without them.
 */
public class MHDTypeVersion
{
	private String _type;
	private String _version;

	public MHDTypeVersion(ParsedElement mhd)
	{
		// Child 2 must exist; with fewer children, type and version both stay null.
		if (mhd != null && mhd.getChildCount() > 2)
		{
			ParsedElement typ = mhd.get(2);
			_type = typ.getFieldString(0, true);
			_version = typ.getFieldString(1, true);
		}
	}

	public String getType()
	{
		return _type;
	}

	public String getVersion()
	{
		return _version;
	}
}
