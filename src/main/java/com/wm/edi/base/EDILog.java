package com.wm.edi.base;

import com.wm.app.b2b.server.JournalLog;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogProducer;

public class EDILog
{
	/**
	 * Stays null if the static setup below throws, and every log call then silently drops its
	 * entry.
	 */
	protected static JournalLogProducer _logger;

    /// Create and run a journal log producer.
    static {
        // Any failure during setup is caught, so the class still loads and logging becomes a no-op
        // instead of failing callers.
        try {
            JournalLogHandler jlh = JournalLog.getHandler();

            // ensure these entries are accessible.
            jlh.addFilterProductId( "EDI", new int[ ] { 1, 2} );

            // produce entries
            _logger = JournalLog.newProducer();
        } catch ( Exception e ) {
            // no stack for you.
            System.err.println("Unable to initialize EDI logging util");
        }
    }

	/** Logs an entry using the JournalLogger
	 * @param resourceBundle the resource bundle
	 * @param prodID the product id
	 * @param majorClass the major class
	 * @param minorClass the minor class
	 * @param checkPt the log level
	 * @param debug optional message text
	 * @param params an array of parameters (if any)
	 */
	public static void log(String resourceBundle, String prodID, int majorClass, int minorClass, int checkPt, String debug, Object[] params)
	{
		// Guards against the failed-setup case, where _logger is null.
		if (_logger!=null) {
			_logger.logEntry(resourceBundle,prodID,majorClass,minorClass,checkPt,debug,params);
		}
	}
	public static void testLog(){
		log("com.wm.edi.Resources","EDI",1,1,1,null,null);
	}
	/**
	 * verbose message, no parameters
	 * @param minorCt
	 * @param checkPoint
	 */
	public static void log(int minorCt, int checkPoint){
		log(minorCt,checkPoint,null);
	}
	/**
	 * verbose message, parameter array
	 * @param minorCt
	 * @param checkPoint
	 * @param params
	 */
	public static void log(int minorCt, int checkPoint, Object[] params)
	{
		// All short overloads end here, so they always use this bundle, major class 1 and product
		// id "EDI".
		logImpl("com.wm.edi.Resources",1,minorCt,checkPoint,params);
	}
	/**
	 * verbose message, 1 parameter
	 * @param minorCt
	 * @param checkPoint
	 * @param param1
	 */
	public static void log(int minorCt, int checkPoint, Object param1)
	{
		// A null param1 still yields a one-element array {null}, not a null parameter array.
		log(minorCt,checkPoint,new Object[] { param1 });
	}
	/**
	 * verbose message, 2 parameters
	 * @param minorCt
	 * @param checkPoint
	 * @param param1
	 * @param param2
	 */
	public static void log(int minorCt, int checkPoint, Object param1, Object param2)
	{
		log(minorCt,checkPoint,new Object[] {param1,param2});
	}
	
    public static void logImpl(String resourceBundle, int majorClass, int minorClass, int checkPt )
    {
    	// Debug text and parameters are both null.
    	log(resourceBundle, "EDI", majorClass, minorClass, checkPt, null,null);
    }
    public static void logImpl(String resourceBundle, int majorClass, int minorClass, int checkPt, Object[] params )
    {
    	log(resourceBundle, "EDI", majorClass, minorClass, checkPt, null, params);
    }
    public static void logImpl(String resourceBundle, int majorClass, int minorClass, int checkPt, Object oneItem )
    {
    	log(resourceBundle, "EDI", majorClass, minorClass, checkPt, null, new Object[] { oneItem});
    }
    public static void logImpl(String resourceBundle, int majorClass, int minorClass, int checkPt, Object oneItem, Object twoItem )
    {
    	log(resourceBundle, "EDI", majorClass, minorClass, checkPt, null, new Object[] { oneItem, twoItem});
    }
    
}
