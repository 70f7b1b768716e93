/*
 * Pipeline services for building results step by step in mutable pipeline objects. The create
 * services put a new empty LinkedList or StringBuffer under a fixed key. The add and append
 * services change that same object in place and put it back, and the conversion services turn it
 * into a String, String[] or IData[]. A flow therefore creates the holder first, adds to it
 * repeatedly, and converts it last. Array outputs are set only for non-empty lists.
 */
package wm.b2b.edi.util;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.LinkedList;
import java.util.List;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class documentList
{
	static final documentList _instance = new documentList();
	static documentList _newInstance() { return new documentList(); }
	static documentList _cast(Object o) { return (documentList)o; }

	public static final void addDocToDocumentList (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(addDocToDocumentList)>> ---
		//documentList		Document List
		//IData doc 	Document to be added to the end of the list
		IDataCursor cur = pipeline.getCursor();
		// Both inputs are required and each missing one raises a ServiceException. The finally
		// block destroys the cursor on every path.
		List list = null;
		IData docToAdd = null;
		try {
			list = (List)IDataUtil.get( cur, "documentList" );
			docToAdd = (IData)IDataUtil.get( cur, "doc" );
			if ( list == null )
				throw new ServiceException("documentList is a required input parameter");
			if ( docToAdd == null )
				throw new ServiceException("input parameter 'doc' must not be null");
			// The document is appended to the caller's list in place. Putting the same reference
			// back keeps the key in the pipeline.
			list.add(docToAdd);
			IDataUtil.put( cur, "documentList", list );
		}
		finally
		{
			cur.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}



	public static final void addToStringList (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(addToStringList)>> ---
		//
		// 	Add "fromString", or else all of "fromStringList", to "toStringList".
		//
		// [i] fromString
		// [i] fromStringList From Stringlist
		// [i/o] toStringList To Stringlist
		IDataCursor cur = pipeline.getCursor();
		List toList = null;
		List fromList = null;
		String fromString = null;
		try {
			toList = (List)IDataUtil.get( cur, "toStringList" );
			// When toStringList is missing, nothing happens and no error is raised. If both
			// sources are missing, the list is put back unchanged.
			if ( toList != null ) {
				fromString = (String)IDataUtil.get( cur, "fromString" );
				if ( fromString != null ) {
					toList.add(fromString);
				}
				else {
					fromList = (List)IDataUtil.get( cur, "fromStringList" ); 
					if ( fromList != null ) {
						toList.addAll(fromList);
					}
				}
				IDataUtil.put( cur, "toStringList", toList );
			}
		}
		finally
		{
			cur.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}



	public static final void appendStringBuffer (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(appendStringBuffer)>> ---
		
		IDataCursor cur = pipeline.getCursor();	
		try {
			String s = ( String ) IDataUtil.get( cur, "string" );
			StringBuffer stringBuffer = ( StringBuffer ) IDataUtil.get( cur, "stringBuffer" ); 
			// Null, empty or whitespace-only strings are skipped entirely, so "  " changes
			// nothing. Other strings are appended without trimming.
			if ((s != null) && (s.trim().length()!=0))  {
			    if (stringBuffer != null) {
			    	stringBuffer.append(s);			    	
			    }	 
			    // The value found is put back even when no buffer existed, in which case the key
			    // holds null.
			    IDataUtil.put( cur, "stringBuffer", stringBuffer );   
			}
		}
		finally 
		{
			cur.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	public static final void createDocumentList (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(createDocumentList)>> ---
		// [o] documentList Document List
		List list = new LinkedList();
		// Each call replaces any documentList already in the pipeline with a new empty list.
		ValuesEmulator.put(pipeline, "documentList", list);
		// --- <<IS-END>> ---

                
	}



	public static final void createStringBuffer (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(createStringBuffer)>> ---
		ValuesEmulator.put(pipeline, "stringBuffer", new StringBuffer());
		// --- <<IS-END>> ---

                
	}



	public static final void createStringList (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(createStringList)>> ---
		// [o] stringList Stringlist
		List list = new LinkedList();
		ValuesEmulator.put(pipeline, "stringList", list);
		// --- <<IS-END>> ---

                
	}



	public static final void documentListToDocArray (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(documentListToDocArray)>> ---
		//documentList		Document List, required
		//IData[] docArray 	the list's documents, set only if the list is not empty
		IDataCursor cur = pipeline.getCursor();
		List list = null;
		try {
				list = (List)IDataUtil.get( cur, "documentList" );
				if ( list != null ) {
					int size = list.size();
					// A null list raises an error, but an empty list returns silently without
					// docArray. Callers must expect that key to be absent.
					if (size > 0) {
						IData[] aray = new IData[size];						
						// The array is sized exactly, so toArray fills it in place. Any element
						// that is not an IData makes the copy throw ArrayStoreException.
						list.toArray(aray);
						IDataUtil.put( cur, "docArray", aray );
					}
				} else {
					throw new ServiceException("documentList can not be null");
				}
		}
		finally
		{
			cur.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}



	public static final void stringBufferToString (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(stringBufferToString)>> ---
		
		IDataCursor cur = pipeline.getCursor();
		try {
			Object obj = IDataUtil.get( cur, "stringBuffer" );
			if (obj != null) {
			    // Accepts either a String, passed through unchanged, or a StringBuffer, converted
			    // with toString. Any other type, or no value, leaves "string" unset.
			    if (obj instanceof String) {
			    	IDataUtil.put( cur, "string", obj );			    	
			    }
			    if (obj instanceof StringBuffer) {
			    	IDataUtil.put( cur, "string", obj.toString() );		
			    }
			} 
				
		 }
		 finally {
		 	cur.destroy();
		 }
				
	
		// --- <<IS-END>> ---

                
	}



	public static final void stringListToStringArray (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(stringListToStringArray)>> ---
		// [i] stringList Stringlist
		// [o] stringArray Stringarray
		//Stringlist stringList			stringlist may be null
		IDataCursor cur = pipeline.getCursor();
		List list;
		try {
				list = (List)IDataUtil.get( cur, "stringList" );
				if ( list != null ) {
					int size = list.size();
					// Unlike documentListToDocArray, a null list is not an error. Both a null and
					// an empty list leave stringArray unset, and elements must be Strings for the
					// copy to succeed.
					if (size > 0) {
						String[] out = new String[size];
						list.toArray(out);
						IDataUtil.put( cur, "stringArray", out );
					}
				}
		}
		finally
		{
			cur.destroy();
		}
		// --- <<IS-END>> ---

                
	}
}
