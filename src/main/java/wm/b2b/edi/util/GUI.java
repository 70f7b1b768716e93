/*
 * Backs the EDI admin pages with pipeline services. format shows the format.xml text from the
 * WmEDI config directory, or on action "change" validates new XML against
 * wm.b2b.edi.util.GUI:formatType, saves it and reloads the parser configuration. property parses
 * "key=value" lines into system properties, saves them to properties.cnf and notifies config
 * listeners, then returns the current settings in the same line format. init and shutDown add and
 * remove setParm as the UI callback that supplies the menu entry. GUIMessage removes the trailing
 * " [" part from every log message before it reaches the page.
 */
package wm.b2b.edi.util;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.edi.base.util.ConfigManager;
import com.wm.ff.parse.BuildRec;
import com.wm.ff.parse.Config;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import wm.b2b.edi.templateMgr;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class GUI
{
	static final GUI _instance = new GUI();
	static GUI _newInstance() { return new GUI(); }
	static GUI _cast(Object o) { return (GUI)o; }

	public static final void format (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(format)>> ---
		String action = ValuesEmulator.getString(pipeline, "action");
		// Read buffer for loading format.xml in 2048-character chunks.
		char cbuf[] = new char[2048];
		NSName validateService = NSName.create("pub.schema:validate");
		File configFile = new File(Server.getResources().getPackageConfigDir("WmEDI"), "format.xml");
		// Only "change" saves. Any other action, including null, falls through to reading and
		// returning the current file.
		if ("change".equals(action)) {
	    String settings = ValuesEmulator.getString(pipeline, "settings");
	    // The trimmed text is both validated and written, so the file never keeps surrounding
	    // whitespace.
	    String s = settings.trim();
	    try {
	      // Validate
	      IData data = IDataFactory.create(new Object[][]{{"xmldata", s}});
	      // Both conversions run on the same IData, so the second service sees the first one's
	      // output, and "document" is then read from that IData for schema validation.
	      Service.doInvoke(formatServices.STRING_TO_NODE_SVC, data);
	      Service.doInvoke(formatServices.NODE_TO_IDATA_SVC, data);
	      IData newdata = IDataFactory.create();
	      ValuesEmulator.put(newdata, "object", ValuesEmulator.get(data, "document"));
	      ValuesEmulator.put(newdata, "conformsTo", "wm.b2b.edi.util.GUI:formatType");
	      Service.doInvoke(validateService, newdata);
	      // Only the first validation error is reported, as its message and path. The file is left
	      // untouched when validation fails.
	      IData[] err = (IData[])ValuesEmulator.get(newdata, "errors");
	      if (err != null && err.length>0) {
	        String errorMessage = ValuesEmulator.getString(err[0], "errorMessage");
	        String pathName = ValuesEmulator.getString(err[0], "pathName");
	        String msg = GUIMessage(templateMgr.getLogMsg("EDICOR.000010.000906", errorMessage + " - " + pathName));
	        ValuesEmulator.put(pipeline, "message", msg);
	        ValuesEmulator.put(pipeline, "error", "true");
	        return;
	      }
	      // Save File
	      OutputStreamWriter isw = new OutputStreamWriter(new FileOutputStream(configFile), "UTF8");
	      try {
	        isw.write(s, 0, s.length());
	      } finally {
	        isw.close();
	      }
	      // The BuildRec config is reset before the format Config is loaded, so later parsing
	      // picks up the file just written.
	      BuildRec.resetConfig();
	      formatServices.Config.load();
	        } catch (Exception e) {
	      String msg = GUIMessage(templateMgr.getLogMsg("EDICOR.000010.000906", e.getMessage()));
	      ValuesEmulator.put(pipeline, "message", msg);
	      ValuesEmulator.put(pipeline, "error", "true");
	      return;
	    }
	    // On success only "message" is set. Neither "error" nor "settings" is put on this path.
	    String msg = GUIMessage(templateMgr.getLogMsg("EDICOR.000010.000908"));
	    ValuesEmulator.put(pipeline, "message", msg);
	    return;
	  } 
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(configFile), "UTF8");
	    StringBuffer sb = new StringBuffer();
	    int i;
	    try {
	      // The reader returns -1 at end of file. Each chunk of i characters is appended, which
	      // handles files of any length.
	      while ((i = isr.read(cbuf, 0, 2048)) != -1) {
	        sb.append(cbuf, 0, i);
	      }
	    } finally {
	      isr.close();
	    }
	    ValuesEmulator.put(pipeline, "settings", sb.toString());
	    ValuesEmulator.put(pipeline, "message", "");
	    ValuesEmulator.put(pipeline, "error", "false");
	  } catch (IOException e) {
	    String msg = GUIMessage(templateMgr.getLogMsg("EDICOR.000010.000910", e.getMessage()));
	    ValuesEmulator.put(pipeline, "message", msg);
	    ValuesEmulator.put(pipeline, "error", "true");
	    return;
	  }
		// --- <<IS-END>> ---

                
	}



	public static final void getEnabled (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getEnabled)>> ---
		String[] pkgs = ServerAPI.getEnabledPackages();
		// The flags are the strings "true" and "false", not booleans. They stay "false" unless the
		// package name appears in the enabled list.
		String tn = "false";
		String samples = "false";
		for (int i=0;i<pkgs.length;i++) { 
			if ("WmEDIforTN".equals(pkgs[i])) { tn = "true"; }
			if ("WmEDIsamples".equals(pkgs[i])) { samples = "true"; }
		}
		ValuesEmulator.put(pipeline, "WmEDIforTN", tn);
		ValuesEmulator.put(pipeline, "WmEDIsamples", samples);
		
		// --- <<IS-END>> ---

                
	}



	public static final void init (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(init)>> ---
		IData in = IDataFactory.create();
		ValuesEmulator.put(in, "callback", "wm.b2b.edi.util.GUI:setParm");
		// Registration failures are silently ignored, so they never make init fail.
		try {
		  Service.doInvoke("wm.server.ui", "addSolution", in);
		} catch (Exception t) {
		}
		
		
		// --- <<IS-END>> ---

                
	}



	public static final void property (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(property)>> ---
		String action = ValuesEmulator.getString(pipeline, "action");

		// Fetched once and used three times: to route extra keys while parsing, to set or clear
		// their system properties and save them, and to list them in the returned settings.
		Collection<String> allowedConfigParameters = ConfigManager.getAllowedConfigParameters(); 
		if ("change".equals(action)) {
		  File propFile = new File(Server.getResources().getPackageConfigDir("WmEDI"), "properties.cnf");
		  // The file must already exist and be writable. Otherwise an error message is returned
		  // before any system property changes.
		  if (!propFile.exists()) {
		    String msg = templateMgr.getLogMsg("EDICOR.000012.000001", propFile.getPath());
		    ValuesEmulator.put(pipeline, "message", "Error " + msg);
		    return;
		  }
		  if (!propFile.canWrite()) {
		    String msg = templateMgr.getLogMsg("EDICOR.000012.000002", propFile.getPath());
		    ValuesEmulator.put(pipeline, "message", "Error " + msg);
		    return;
		  }
		  String settings = ValuesEmulator.getString(pipeline, "settings");
		  // Each line of "settings" is one entry. Lines without "=" are skipped, and the value is
		  // everything after the first "=", so "a=b=c" gives key "a" and value "b=c". Key and
		  // value are both trimmed, which also removes a trailing carriage return. For a repeated
		  // key, the last line wins.
		  StringTokenizer st = new StringTokenizer(settings, "\n");
		  String EDIencoding = null;
		  String EDIBigDocThreshold = null;
		  String EDIMaxFATransactionErrors = null;
		  String EDIUseNewRelationshipLabel = null;
		  String EDIAllowCustomControlNumberSequences = null;
		  String EDIDisableCONTRLVersion = null;
		  String EDIEncodingsToTry = null;
		  String EDICheckEncodingLength = null;
		  Map<String, String> valueMap = new HashMap<String, String>();

		  while(st.hasMoreTokens()) {
			String token = st.nextToken();
			int eqPos = token.indexOf("=");

			if(eqPos > -1) {
			  String value = token.substring(eqPos + 1).trim();
			  String key = token.substring(0, eqPos).trim();
			  // The branches are checked in order, so EDIDisableCONTRLVersion goes into valueMap
			  // rather than its own variable if it is also an allowed config parameter. Keys
			  // matching no branch are dropped.
			  if ("EDIencoding".equals(key))
				EDIencoding = value;
			  else if ("EDIBigDocThreshold".equals(key))
				EDIBigDocThreshold = value;
			  else if ("EDIMaxFATransactionErrors".equals(key))
				EDIMaxFATransactionErrors = value;
			  else if ("EDIUseNewRelationshipLabel".equals(key))
				EDIUseNewRelationshipLabel = value;
			  else if ("EDIAllowCustomControlNumberSequences".equals(key))
				EDIAllowCustomControlNumberSequences = value;
			  else if ("EDIEncodingsToTry".equals(key))
				EDIEncodingsToTry = value;
			  else if ("EDICheckEncodingLength".equals(key))
				EDICheckEncodingLength = value;
			  else if (allowedConfigParameters.contains(key))
				  valueMap.put(key, value);
			  else if ("EDIDisableCONTRLVersion".equals(key))
			  	EDIDisableCONTRLVersion = value;
			}
		}
		  // A fixed key missing from the submitted text is removed from the system properties. The
		  // submission therefore replaces the whole set rather than merging into it.
		  if (EDIDisableCONTRLVersion != null)  {
		  	System.setProperty("EDIDisableCONTRLVersion", EDIDisableCONTRLVersion);
		  } else {
		    System.getProperties().remove("EDIDisableCONTRLVersion");
		  }
		  if (EDIencoding != null) {
		    System.setProperty("EDIencoding", EDIencoding);
		  } else {
		    System.getProperties().remove("EDIencoding");
		  }
		  if (EDIBigDocThreshold != null) {
		    System.setProperty("EDIBigDocThreshold", EDIBigDocThreshold);
		  } else {
		    System.getProperties().remove("EDIBigDocThreshold");
		  }
		  if (EDIMaxFATransactionErrors != null) {
		    System.setProperty("EDIMaxFATransactionErrors", EDIMaxFATransactionErrors);
		  } else {
		    System.getProperties().remove("EDIMaxFATransactionErrors");
		  }
		  if (EDIUseNewRelationshipLabel != null) {
		    System.setProperty("EDIUseNewRelationshipLabel", EDIUseNewRelationshipLabel);
		  } else {
		    System.getProperties().remove("EDIUseNewRelationshipLabel");
		  }
		  if (EDIAllowCustomControlNumberSequences != null) {
		    System.setProperty("EDIAllowCustomControlNumberSequences", EDIAllowCustomControlNumberSequences);
		  } else {
		    System.getProperties().remove("EDIAllowCustomControlNumberSequences");
		  }
		  if (EDIEncodingsToTry != null) {
		    System.setProperty("EDIEncodingsToTry", EDIEncodingsToTry);
		  } else {
		    System.getProperties().remove("EDIEncodingsToTry");
		  }
		  if (EDICheckEncodingLength != null) {
		    System.setProperty("EDICheckEncodingLength", EDICheckEncodingLength);
		  } else {
		    System.getProperties().remove("EDICheckEncodingLength");
		  }
		  // Runs after the fixed system properties are updated and before the allowed parameters
		  // are applied. The big-document threshold is then pushed into the flat-file Config from
		  // templateMgr.
		  templateMgr.setProperties();
		  Config.setBigDocThreshold(templateMgr.getBigDocThreshold());
		  // Save Property
		  Properties p = new Properties();
		  if (EDIencoding != null) {
		    p.put("EDIencoding", EDIencoding);
		  }
		  if (EDIBigDocThreshold != null) {
		    p.put("EDIBigDocThreshold", EDIBigDocThreshold);
		  }
		  if (EDIMaxFATransactionErrors != null) {
		    p.put("EDIMaxFATransactionErrors", EDIMaxFATransactionErrors);
		  }
		  if (EDIUseNewRelationshipLabel != null) {
		    p.put("EDIUseNewRelationshipLabel", EDIUseNewRelationshipLabel);
		  }
		  if (EDIAllowCustomControlNumberSequences != null) {
		    p.put("EDIAllowCustomControlNumberSequences", EDIAllowCustomControlNumberSequences);
		  }
		  if (EDIEncodingsToTry != null) {
		    p.put("EDIEncodingsToTry", EDIEncodingsToTry);
		  }
		  if (EDICheckEncodingLength != null) {
		    p.put("EDICheckEncodingLength", EDICheckEncodingLength);
		  }
		  if (EDIDisableCONTRLVersion != null) {
		    p.put("EDIDisableCONTRLVersion", EDIDisableCONTRLVersion);
		  }
		  
		  // Each allowed parameter is either saved and set, or cleared from the system properties
		  // when it was not submitted.
		  for(String prop : allowedConfigParameters) {
			  String value = valueMap.get(prop);
			  if(value == null) {
				  System.getProperties().remove(prop);
			  } else  {
				  p.put(prop, value);
				  System.setProperty(prop, value);
			  }
		  }
		  
		  // If saving fails, the system properties have already changed while the file has not,
		  // and config listeners are not fired.
		  try {
		    FileOutputStream s = new FileOutputStream(propFile);
		    try {
		      p.store(s, "webMethods EDI module properties");
		    } finally {
		      s.close();
		    }
		  } catch (IOException e) {
		    String msg = GUIMessage(templateMgr.getLogMsg("EDICOR.000010.000904", e.getMessage()));
		    ValuesEmulator.put(pipeline, "message", msg);
		    return;
		  }
		  // Listeners are fired only after the file has been stored successfully.
		  ConfigManager.fireConfigListeners();
		  String msg = GUIMessage(templateMgr.getLogMsg("EDICOR.000010.000902"));
		  ValuesEmulator.put(pipeline, "message", msg);
		} else {
		  ValuesEmulator.put(pipeline, "message", "");
		}
		
		// The settings are always rebuilt from the system properties, so the page shows the values
		// in effect, including after a failed save. disableCIDSupport is shown if set but is never
		// written by this service.
		String EDIencoding = System.getProperty("EDIencoding");
		String EDIBigDocThreshold = System.getProperty("EDIBigDocThreshold");
		String EDIMaxFATransactionErrors = System.getProperty("EDIMaxFATransactionErrors");
		String EDIUseNewRelationshipLabel = System.getProperty("EDIUseNewRelationshipLabel");
		String EDIAllowCustomControlNumberSequences = System.getProperty("EDIAllowCustomControlNumberSequences");
		String disableCIDSupport = System.getProperty("disableCIDSupport");
		String EDIDisableCONTRLVersion = System.getProperty("EDIDisableCONTRLVersion");
		String EDIEncodingsToTry = System.getProperty("EDIEncodingsToTry");
		String EDICheckEncodingLength = System.getProperty("EDICheckEncodingLength");
		
		
		
		String value = null;
		StringBuffer sb = new StringBuffer();
		// Allowed parameters are listed first, then the fixed keys. Each line uses "key=value\n",
		// the same format the change path parses.
		for(String prop : allowedConfigParameters) {
			value = System.getProperty(prop);
			if(value != null) {
				sb.append(prop + "=" + value + "\n");
			}
		}
		
		
		if (EDIencoding != null) {
		  sb.append("EDIencoding=" + EDIencoding + "\n");
		}
		if (EDIBigDocThreshold != null) {
		  sb.append("EDIBigDocThreshold=" + EDIBigDocThreshold + "\n");
		}
		if (EDIMaxFATransactionErrors != null) {
		  sb.append("EDIMaxFATransactionErrors=" + EDIMaxFATransactionErrors + "\n");
		}
		if (EDIUseNewRelationshipLabel != null) {
		  sb.append("EDIUseNewRelationshipLabel=" + EDIUseNewRelationshipLabel + "\n");
		}
		if (EDIAllowCustomControlNumberSequences != null) {
		  sb.append("EDIAllowCustomControlNumberSequences=" + EDIAllowCustomControlNumberSequences + "\n");
		}
		if (EDIEncodingsToTry != null) {
		  sb.append("EDIEncodingsToTry=" + EDIEncodingsToTry + "\n");
		}
		if (EDICheckEncodingLength != null) {
		  sb.append("EDICheckEncodingLength=" + EDICheckEncodingLength + "\n");
		}
		if (disableCIDSupport != null) {
		  sb.append("disableCIDSupport=" + disableCIDSupport + "\n");
		}
		if (EDIDisableCONTRLVersion != null) {
		  sb.append("EDIDisableCONTRLVersion=" + EDIDisableCONTRLVersion + "\n");
		}		
		ValuesEmulator.put(pipeline, "settings", sb.toString());
		// --- <<IS-END>> ---

                
	}



	public static final void setParm (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setParm)>> ---
		ValuesEmulator.put(pipeline, "name", "EDI");
		ValuesEmulator.put(pipeline, "url", "../WmEDI/");
		ValuesEmulator.put(pipeline, "target", "EDI");
		ValuesEmulator.put(pipeline, "text", GUIMessage(templateMgr.getLogMsg("EDICOR.000010.000900")));
		// --- <<IS-END>> ---

                
	}



	public static final void shutDown (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(shutDown)>> ---
		IData in = IDataFactory.create();
		ValuesEmulator.put(in, "callback", "wm.b2b.edi.util.GUI:setParm");
		try {
		  // Errors are ignored so that removing the entry never fails shutdown.
		  Service.doInvoke("wm.server.ui", "removeSolution", in);
		} catch (Exception t) {
		}
		
		
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---

	// Strips a trailing " [...]" message id from a log message.
	public static String GUIMessage(String msg) {
	  // x > 0 keeps a message that starts with " [" unchanged. For example, "Settings saved [X]"
	  // becomes "Settings saved", while a message with no " [" is returned as is.
	  int x = msg.lastIndexOf(" [");
	  if (x > 0) 
	    return msg.substring(0, x);
	  else
	    return msg;
	}
	// --- <<IS-END-SHARED>> ---
}
