package wm.b2b.edi;

/**
 * Services of the folder wm.b2b.edi.util that have no class of their own.
 */
public final class utilImpl
{
	static final utilImpl _instance = new utilImpl();
	static utilImpl _newInstance() { return new utilImpl(); }
	static utilImpl _cast(Object o) { return (utilImpl)o; }

	/**
	 * Pads or cuts s to len characters. sPad "left" (or "d", which does not
	 * trim) keeps the left part and pads on the right; "right" keeps the right
	 * part and pads on the left; "none" or null leaves s unchanged.
	 */
	public static String pad(String s, int len, String sPad)
	{
		if (sPad == null || sPad.length() == 0 || sPad.charAt(0) == 'n')
			return s; // unchanged.
		boolean keepLeft = sPad.charAt(0) == 'l' || sPad.charAt(0) == 'd';
		if (s == null)
			s = "";
		else if (sPad.charAt(0) != 'd')
			s = s.trim();
		if (s.length() >= len)
			return keepLeft ? s.substring(0, len) : s.substring(s.length() - len);
		StringBuffer sb = new StringBuffer();
		for (int i = s.length(); i < len; i++)
			sb.append(' ');
		return keepLeft ? s + sb : sb + s;
	}
}
