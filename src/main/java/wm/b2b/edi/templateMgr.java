/*
 * Holds WmEDI's package-wide settings and helpers. init runs at package start-up: it sets folder
 * ACLs, registers content handlers for the EDI mime types and loads properties.cnf into the JVM
 * system properties. setProperties then copies three of those properties into the static
 * threshold, FA-error-limit and encoding fields, which other code reads through the getters.
 * getProperties copies selected system properties into a pipeline, and getTemplate builds a small
 * template document from a schema name. The EDIlog and getLogMsg overloads all funnel into one
 * routine that fills numbered placeholders in resource-bundle messages.
 */
package wm.b2b.edi;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

public final class templateMgr {
    static final templateMgr _instance = new templateMgr();

    public static final String DISABLE_CID_SUPPORT = "disableCIDSupport";
    public static final String DISABLE_CONTRL_VERSION = "EDIDisableCONTRLVersion";
    /** Resources for internationalize support */
    public static ResourceBundle resources;

    static {
        // Loaded once when the class initializes; if the bundle is missing, getBundle throws and
        // class initialization fails, so every static member becomes unusable.
        resources = ResourceBundle.getBundle("wm.b2b.edi.Resources");
    }

    /** progID for WmEDI */
    static final String progID = "templateMgr";

    /**
     * Creates a new <code>templateMgr</code> instance.
     */
    static templateMgr _newInstance() {
        return new templateMgr();
    }

    /**
     * Casts the given object to <code>templateMgr</code>.
     */
    static templateMgr _cast(Object o) {
        return (templateMgr) o;
    }

    /**
     ** This method constructs a <code>Template</code> object.
     */
    public static final void getTemplate(IData pipeline)
            throws ServiceException {
        // pipeline
        IDataCursor cur = pipeline.getCursor();
        try {
            // The util service must put ffSchemaName into this same pipeline; if it does not, name
            // stays null and the template carries a null templateName.
            Service.doInvoke("wm.b2b.edi.util",
            		                      "getEDIFFSchemaName",
		                                  pipeline);
            String name = null;
            if (cur.first("ffSchemaName")) {
                name = (String)cur.getValue();
                // The helper's ffSchemaName output is removed so only templateObject is left
                // behind for the caller.
                cur.delete();
            }
            // The key written here is the same literal as TEMPLATE_KEY below.
            IData toReturn = IDataFactory.create(new Object[][] 
             { {"templateName", name} });

            // cursor must be positioned on the newly created 'templateObject'
            if (cur.first("templateObject")) {
                cur.setValue(toReturn);
            } else {
                // No existing templateObject was found, so the new entry is appended after the
                // last pipeline field instead of replacing one.
                cur.last();
                cur.insertAfter("templateObject", toReturn);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            cur.destroy();
        }
    }

    /**
     ** This method will return the EDI properties
     */
    public static final void getProperties(IData pipeline)
            throws ServiceException {
        // A blank or missing type means "EDI"; "tn" selects the tn. prefix and "server" the watt.
        // prefix, and both disable the EDI extras. Any other value, for example "foo", keeps
        // prefix "EDI" and isEDI true, so it acts like "EDI".
        String m = (String)ValuesEmulator.get(pipeline, "type"); 
        boolean isEDI = true;
        if (m == null || m.trim().length() == 0) m = "EDI";
        String pat = "EDI";  // for WmEDI
        if (m.equals("tn")) { pat = "tn."; isEDI = false; }
        else if (m.equals("server")) { pat = "watt."; isEDI = false; }
        Properties pt = System.getProperties();
        String tst = null;
        for (Enumeration e = pt.propertyNames(); e.hasMoreElements();) {
            tst = (String)e.nextElement();
            // With type "all" every system property is copied. Otherwise a key must start with the
            // prefix; in EDI mode keys starting with wm.edi or equal to disableCIDSupport are also
            // copied, e.g. wm.edi.x is returned for type EDI but not for type tn.
            if (m.equals("all") || tst.startsWith(pat)) {
                ValuesEmulator.put(pipeline, tst, pt.getProperty(tst));
            }
            else if (isEDI && (tst.startsWith("wm.edi") ||
                tst.equals(DISABLE_CID_SUPPORT))) {  // special case
                ValuesEmulator.put(pipeline, tst, pt.getProperty(tst));
            }
        }
        // remove the type input field
        ValuesEmulator.remove(pipeline, "type"); 
    }

    /**
     ** This method initiates system properties
     */
    public static final void init(IData pipeline)
            throws ServiceException {
        // reset counters
        ctlCount = 100;
        svcNames = null;

        // Set default ACL assignments
        ACLManager.setBrowseAclGroup("wm.b2b.edi", "Internal");
        ACLManager.setReadAclGroup("wm.b2b.edi", "Internal");
        ACLManager.setWriteAclGroup("wm.b2b.edi", "Internal");
        // The portal folder gets TNMWSUsers first, and only after that are its browse and read
        // groups set to WmPrivate.
        ACLManager.setAclGroup("wm.b2b.edi.portal", "TNMWSUsers");

        String privateACL = "WmPrivate";
        ACLManager.setBrowseAclGroup("wm.b2b.edi.portal", privateACL);
        ACLManager.setReadAclGroup("wm.b2b.edi.portal", privateACL);

        // Add a content handler for mime type "application/EDIstream"
        // to handle EDI streams.
        ServerAPI.registerContentHandler("application/EDIstream",
                                        new wm.b2b.edi.ContentHandlerFactory_EDIstream());

        // Add content handlers for mime type "application/EDI", "application/X12", 
        ServerAPI.registerContentHandler("application/EDI",
                                        new wm.b2b.edi.ContentHandlerFactory_EDI());
        ServerAPI.registerContentHandler("application/X12",
                                        new wm.b2b.edi.ContentHandlerFactory_EDI());

        // Handler for 	application/UNEDIFACT
        ServerAPI.registerContentHandler("application/UNEDIFACT",
                                        new wm.b2b.edi.ContentHandlerFactory_EDI());

        // The file lives in WmEDI's package config directory; if it is absent, nothing is loaded
        // and setProperties is not run, so the static fields keep their current values.
        File cfgfn = new File(Server.getResources().getPackageConfigDir(THIS_PKG),
                "properties.cnf");
        if (cfgfn.exists()) {
            try {
                FileInputStream stream = new FileInputStream(cfgfn);
                try {
                    // Properties.load puts each entry into the live system properties, so a key in
                    // the file replaces any existing value with the same name.
                    System.getProperties().load(stream);
                } finally {
                    stream.close();
                }
                // set defaults
                setProperties();
            } catch (IOException e) {
                // A read failure is only logged and init still returns normally; because the
                // exception skips setProperties, the static fields keep their old values.
                ServerAPI.logError(e);
            }
        }
    }

    /**
     * local LF threshold value; -1 if not set
     */
    private static int LFThreshold = -1;

    /**
     * Character encoding to be used for byte/char conversions. The default 
     * encoding is UTF-8. This may be changed via EDIencoding property.
     */
    private static String cEncoding = "UTF-8";

    /**
     * Maximum number of FA transaction errors.
     */
    private static int maxFATransactionErrors = 100;

    /**
     * Reset to 100 on every init call.
     */
    static int ctlCount = 100;
    /**
     * Package name in Integration Server
     */
    static final String THIS_PKG = "WmEDI";

    /**
     * Busy flag
     */
    private static boolean busy = false;

    /**
     * Sync flag
     */
    private static Integer synObj = new Integer(0);

  /**
   * Each setter below handles a null or blank property by falling back to its default, so this is
   * safe to call before any property has been defined.
   */
  public static void setProperties() {
    setBigDocThreshold(System.getProperty("EDIBigDocThreshold"));
    setMaxFATransactionErrors(System.getProperty("EDIMaxFATransactionErrors"));
    setEncoding(System.getProperty("EDIencoding"));
  }


    /**
     * Blank input or a negative number gives -1 (unset): "-5" gives -1, "2000" gives 2000. Text
     * that does not parse, such as "abc", leaves the previous value unchanged.
     */
    public static void setBigDocThreshold(String value) {
        if ((value == null) || (value.trim().length() <= 0)) {
            LFThreshold = -1;
        } else {
            try {
                LFThreshold = Integer.parseInt(value);
                if (LFThreshold < 0) LFThreshold = -1;
            } catch (NumberFormatException e) {
                ;
            }
        }
    }


    public static int getBigDocThreshold() {
        return LFThreshold;
    }


    /**
     * The name is trimmed before use, so " UTF-16 " is stored as "UTF-16"; blank input restores
     * UTF-8.
     */
    public static void setEncoding(String value) {
        String ts = (value == null) ? null : value.trim();

        if ((ts == null) || (ts.length() <= 0)) {
            cEncoding = "UTF-8";
        } else {
            try {
                // A short array is converted only to see whether this JVM accepts the charset
                // name; the resulting String is thrown away.
                byte[] bay={0x01, 0x02, 0x03 };
                new String(bay, ts);
                cEncoding = ts;
            } catch (UnsupportedEncodingException ue) {
                // An unsupported name is logged with its text as parameter &1, and cEncoding keeps
                // whatever value it had before.
                EDIlog(progID, "EDICOR.000010.000500", 1, ts);
            }
        }
    }


    public static String getEncoding() {
        return cEncoding;
    }

    /**
     * Blank input restores 100. A parsed value is stored only when it is positive, so "0", "-3" or
     * "x" leave the current limit as it was.
     */
    public static void setMaxFATransactionErrors(String value) {
        if (value == null || value.trim().length() <= 0) {
            maxFATransactionErrors = 100;
        } else {
            try {
                int i = Integer.parseInt(value);
                if (i > 0) maxFATransactionErrors = i;
            } catch (NumberFormatException e) {}
        }
    }

    public static int getMaxFATransactionErrors() {
        return maxFATransactionErrors;
    }

    /**
     * Uses message level 99, which the four-argument overload lowers to 8.
     */
    public static void EDIlog(String progID,
     String key) {
        EDIlog(progID, key, null, 99);
    }


    public static void EDIlog(String progID,
     String key, 
     int msgLevel) {
        EDIlog(progID, key, null, msgLevel);
    }


    public static void EDIlog(String progID,
     String key, 
     int msgLevel,
     String parm) {
        String[] sa = new String[1];
        sa[0] = parm;
        EDIlog(progID, key, sa, msgLevel);
    }


    public static void EDIlog(String progID,
     String key, 
     String[] parms,
     int msgLevel) {
        // Any level above 10 is capped at 8, so 99 logs at 8, while 10 and below pass through
        // unchanged.
        int lvl = msgLevel > 10 ? 8 : msgLevel;
        Debug.log(lvl, progID, getLogMsg(key,parms));
    }


    public static String getLogMsg(String key) {
        return getLogMsg(key,(String[]) null);
    }

    public static String getLogMsg(String key,
     String parm) {
        String[] sa = new String[1];
        sa[0] = parm;
        return getLogMsg(key,sa);
    }

    public static String getLogMsg(String key,
     String[] parms) {
        String st = null;
        // getString throws MissingResourceException for an unknown key, so callers must pass keys
        // that exist in the Resources bundle.
        String errMsg = resources.getString(key);
        int pos = 0;
        // replace the placeholders &1, &2, ... with the given parameters
        char idx = '1';
        // Placeholders are filled strictly in order. For "Bad &1 in &2" with {"X","Y"} the result
        // is "Bad X in Y". If &2 comes before &1, the scan passes &2 while it is still looking for
        // &1, so &2 stays as literal text.
        while ((pos = errMsg.indexOf('&', pos)) >= 0) {
            if (errMsg.length() > pos+1 && errMsg.charAt(pos+1) == idx) {
                // When parms is null or too short, the placeholder is replaced by an empty string;
                // a null element is concatenated as the text "null".
                if (parms != null && parms.length >= (idx-'0')) {
                    st = parms[idx-1-'0'];
                } else { st = ""; }
                if (errMsg.length() > pos+2) {
                    errMsg = errMsg.substring(0, pos) + st + errMsg.substring(pos+2);
                } else {
                    errMsg = errMsg.substring(0, pos) + st;
                }
                // Scanning resumes after the inserted text, so an '&' inside a parameter value is
                // never read as a placeholder.
                pos += String.valueOf(st).length();
                idx++;
            } else {
                pos++;
            }
        }
        // The key is always appended in brackets, so the source message can still be found after
        // substitution.
        return errMsg +" ["+ key +"]";
    }

    /**
     * Template key name constant
     */
    public static final String TEMPLATE_KEY = "templateObject";

    /**
     * Default scope name
     */
    public static final String DEFAULT_SCOPE = "$DefaultScope";

    /**
     * Default shared scope name
     */
    public static final String DEFAULT_SHARED_SCOPE = "$DefaultSharedScope";

    /**
     * Marker for no package.
     */
    public static final String NO_PACKAGE = "$NoPackage";

    /**
     * Marker for no standard.
     */
    public static final String NO_STANDARD = "$NoStandard";

    /**
     * Marker for no version.
     */
    public static final String NO_VERSION = "$NoVersion";

    /**
     * Name of document node
     */
    public static final String DOCUMENT_KEY = "documentDefinition";

    /**
     * Name of record node
     */
    public static final String RECORD_KEY = "recordDefinition";

    /**
     * Name of composite node
     */
    public static final String COMPOSITE_KEY = "compositeDefinition";

    /**
     * Name of field node
     */
    public static final String FIELD_KEY = "fieldDefinition";


    /**
     * Array for svc names
     */
    public static String[] svcNames = null;
}
