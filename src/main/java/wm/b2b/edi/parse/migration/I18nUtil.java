/*
 * Looks up localized messages in the migration resource bundle and formats them with MessageFormat
 * when arguments are given; without an explicit locale it uses the locale of the current invoke,
 * or the JVM default outside an invoke.
 */
package wm.b2b.edi.parse.migration;

import com.wm.app.b2b.server.InvokeState;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * class I18nUtil simplifies use of the migration parser resource bundle
 */

public class I18nUtil  
  {
    public static final String BUNDLE_CLASS_NAME = 
      "wm.b2b.edi.parse.migration.resources.Resources";
    
    public static String getMessage (String key)
    {
      return getMessage(key, getLocale());
    }
    
    public static String getMessage (String msgKey, Locale locale)
    {
      // The bundle is looked up on every call; a missing key makes getString throw
      // MissingResourceException.
      ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_CLASS_NAME, locale);
      return bundle.getString(msgKey);
    }
    
    public static String 
    getMessage (String key, Object[] args)
    {
      return getMessage(key, args, getLocale());
    }
    
    public static String 
    getMessage (String key, Object[] args, Locale locale)
    {
      String tmp = getMessage(key, locale);
      // Arguments fill the numbered placeholders, e.g. "{0} at {1}" with {"A","B"} gives "A at B".
      return MessageFormat.format(tmp, args);
    }
    
    // locale of the current invoke, if any, else the default locale
    protected static Locale getLocale ()
    {
      Locale retval = Locale.getDefault();
      
      InvokeState iState = InvokeState.getCurrentState();
      if (iState != null)
      {
        retval = InvokeState.getCurrentLocale();
      }
      
      return retval;
    }
}
