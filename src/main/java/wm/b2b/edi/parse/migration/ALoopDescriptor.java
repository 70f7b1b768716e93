/*
 * Parses a loop or segment descriptor string into a name, an optional parent and a loop flag,
 * keeping the text before any comma as the lookup key; composeKey rebuilds such a key from a name
 * and a parent with the double-underscore separator.
 */
package wm.b2b.edi.parse.migration;

/**
 * class ALoopDescriptor: holds : name of the loop/segment
 *                   its parent
 *                   flag is a loop or segment
 */

public class ALoopDescriptor  
  {
    public static final String SEP = "__";
    public static final String SEP2 = "<";
    public static final String LOOP_IND = ",";
    
    String _name;
    String _parent;
    String _key;
    
    boolean  _isLoop = false;
    
    static final boolean DEBUG = false;
    
    public ALoopDescriptor (String desc)
    {
       // isloop?
       int loopIndex = desc.indexOf(LOOP_IND);
       // A comma marks a loop and everything from it on is dropped; a comma at index 0 is not
       // treated as a marker. Example: "N1__HL,1" becomes "N1__HL" with _isLoop true.
       if (loopIndex > 0)
       {
         desc = desc.substring(0, loopIndex);
         _isLoop = true;
       }
       
       _key = desc;
       
       // parent separated by SEP
       int sepIndex = desc.indexOf(SEP);
       // The key keeps the separator, so "N1__HL" gives name "N1" and parent "HL"; "N1<HL" gives
       // the same name and parent but the key "N1<HL", which composeKey never produces.
       if (sepIndex > 0)
       {
         _parent = desc.substring (sepIndex+SEP.length());
         desc = desc.substring(0, sepIndex);
       }
       else
       {  // parent separated by SEP2
         sepIndex = desc.indexOf(SEP2);
         if (sepIndex > 0)
         {
           _parent = desc.substring (sepIndex+SEP2.length());
           desc = desc.substring(0, sepIndex);
         }
       }
       
       _name = desc;
        
       return;
    }
    
    public String toString()
    {
      return "Name: "+_name+"\t\tParent = "+_parent+"\t\tIsLoop = "+_isLoop;
    } 
    
    public String getName()
    {return _name;} 
    public String getParent()
    {return _parent;}
    
    public String getKey()
    {return _key;}
    
    public boolean isLoop()
    {return _isLoop;}
    
    public static String composeKey (String nodeName, String parent)
    {
      // With a null parent the key is the bare node name.
      String retval = nodeName;
      if (parent != null)
        retval = retval+SEP+parent;
      
      return retval;
    }
}
