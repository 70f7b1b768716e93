package com.wm.edi.ui.client;

import com.wm.app.tn.ui.Server;
import com.wm.app.tn.ui.TradingNetworks;
import com.wm.app.tn.ui.doctype.bind.BindQuery;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.ui2.UiException;

/**
 * Subclassed BindQuery object so we can pass in some extra info needed
 * to normalize the queries.  
 */
public class EDIBindQuery extends BindQuery  {

	EDIDocTypeEditor editor;
	
	public EDIBindQuery(EDIDocTypeEditor editor,Object obj) {
		super(obj);
		this.editor = editor;
	}
	
	@Override
	public String generateQueryStrings(String[] queries, String ns, String isRequired, IData[] sn, String sourceName, Object mutex) throws UiException {

		String retval;

		// The base class builds the raw query first. The server then rewrites it using the
		// editor's standard, version and transaction, so those fields should be set before any
		// query is generated.
		retval = super.generateQueryStrings(queries, ns, isRequired, sn, sourceName, mutex);
		// LET THE SERVER NORMALIZE THE QUERY FOR THE STANDARD, VERSION AND TRANSACTION
		Object[][] obj = null;
		obj = new Object[][] { {"queryString",retval},
				{"standard",editor.standard},
				{"version",editor.version},
				{"name",editor.transaction} };
		if ( obj != null ) {
			
			Server tn = TradingNetworks.getTNInstance().getServer();
			IData pipe = IDataFactory.create(obj);
			pipe = tn.invoke("wm.b2b.editn.console", "cleanQueryString", pipe);
			String tmp = ValuesEmulator.getString(pipe,"cleanQueryString");
			// A null, empty or whitespace-only reply keeps the query built by the base class
			// instead of blanking it.
			if ( tmp != null && tmp.trim().length() > 0 ) 
				retval = tmp;  // REPLACE VALUE WITH THE CLEANED QUERY
		} else {
			// NOT REACHED, obj IS ALWAYS SET ABOVE
			retval = retval.replaceAll("\\[0\\]", "");
		}
		
		return retval;
	}

}
