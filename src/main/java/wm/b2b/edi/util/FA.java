/*
 * Works out a count from the input's length and an optional target length, reverses the side named
 * in "from", and stores what utilImpl.pad returns for those values under "result".
 */
package wm.b2b.edi.util;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import wm.b2b.edi.utilImpl;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class FA
{
	static final FA _instance = new FA();
	static FA _newInstance() { return new FA(); }
	static FA _cast(Object o) { return (FA)o; }

	public static final void padRev (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(padRev)>> ---
		
		String input = ValuesEmulator.getString(pipeline, "input");
		String len = ValuesEmulator.getString(pipeline, "length");
		String from = ValuesEmulator.getString(pipeline, "from");
		
		// The count stays 0 when length is absent or blank. Otherwise it is the input length minus
		// the target: "ABCDE" with 3 gives 2. A negative difference falls back to the full input
		// length, so "AB" with 5 gives 2.
		int ll = 0;
		if (len != null && len.trim().length() > 0) {
			if (input.length() - Integer.parseInt(len.trim())>=0) {
				ll = input.length() - Integer.parseInt(len.trim());
			} else {
				ll = input.length();
			}
		}
		
		// "from" is required because equals is called on it directly. Only the exact value "right"
		// maps to "left"; any other value maps to "right".
		if (from.equals("right")) {
			from = "left";
		} else  {
			from = "right";
		}
		
		ValuesEmulator.put(pipeline, "result", utilImpl.pad(input, ll, from));
		
		// --- <<IS-END>> ---

                
	}
}
