/*
 * Indexes loop descriptions by key and records which loops have no parent, so that callers can
 * walk the loop tree from its roots with getChildren and look up a loop's segment name. Each input
 * entry becomes an ALoop built from its @START descriptor and its SEG-ID list of member
 * descriptors; entries without @START are dropped.
 */
package wm.b2b.edi.parse.migration;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Class LoopHolder: knows in and out hierarchy:
 * build on per-segment basis
 * - original input: segments in the loop
 * - original output: where the loop is
 */

public class LoopHolder  
  {
    /**
     * Loop key to ALoop; left null when the constructor receives null.
     */
    HashMap _loops;
    /**
     * Keys of the loops whose descriptor has no parent, in input order; null when there are none.
     */
    String[] _rootKeys;
    
    static final boolean DEBUG = false;
    
    public LoopHolder (IData[] loop)
    {
      if (loop == null)
        return;
      
      // to work off map
      _loops = new HashMap();
      
      Vector rootHolder = new Vector();
      for (int i = 0; i < loop.length; i++)
      {
        ALoop tmp = new ALoop (loop[i]);
        if (tmp.hasDescriptor())
        {
          // A later entry with the same key replaces the earlier one in the map, though the key
          // may then appear twice among the roots.
          _loops.put(tmp.getKey(), tmp);
          // check if its a root - no parent
          if (tmp.getParent() == null)
            rootHolder.addElement(tmp.getKey());
        }
      }
      
      if (rootHolder.size() > 0)
      {
        _rootKeys = new String[rootHolder.size()];
        rootHolder.copyInto(_rootKeys);
      }
    }
    
    public String[] getRootKeys ()
    {
      return _rootKeys;
    }
    
    public ALoopDescriptor[] getChildren (String key)
    {
      // Returns null for an unknown key or for a loop that had no SEG-ID entry.
      ALoopDescriptor[] retval = null;
      ALoop  loop = (ALoop)_loops.get(key);
      if (loop != null)
        retval = loop.getChildren();
        
      return retval;
    }
    
    public String getSegmentName (String key)
    {
      String retval = null;
      ALoop  loop = (ALoop)_loops.get(key);
      if (loop != null)
        retval = loop.getSegmentName();
        
      return retval;
    }
    
    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("LoopHolder: ");
      if (_loops != null)
      {
        Iterator it = _loops.keySet().iterator();
        while (it.hasNext())
        {
          String key = (String)it.next();
          sb.append("\t"+_loops.get(key).toString()+"\n");
        }
      }
      return sb.toString();
    }
    
    public class ALoop
    {
      public static final String START_KEY = "@START";
      public static final String SEGMENT_KEY = "SEG-ID";
      
      ALoopDescriptor _thisLoop;     // this loop
      ALoopDescriptor[] _contents;  // subloops, if any
      String[] _loopKeys;
      
      public ALoop (IData aLoop)
      {
        IDataCursor cur = aLoop.getCursor();
        
        if (cur.first(START_KEY))
        {
          _thisLoop = new ALoopDescriptor ((String)cur.getValue());
        }
        
        if (cur.first(SEGMENT_KEY))
        {
          // SEG-ID may hold a single string or a string array; both become an array, so a lone
          // segment is handled as a one-element list.
          Object obj = cur.getValue();
          Class objClass = obj.getClass();
          
          String[] segs = null;
          if (objClass.isArray())
            segs = (String[])obj;
          else
            segs = new String[] {(String)obj};
            
          _contents = new ALoopDescriptor[segs.length];
          _loopKeys = new String[segs.length];
          
          for (int i = 0; i < segs.length; i++)
          {
            _contents[i] = new ALoopDescriptor (segs[i]);
            // Child keys are descriptor keys with any loop comma suffix removed, the same form
            // under which loops are stored in the map.
            _loopKeys[i] = _contents[i].getKey();
          }
        }
    
        cur.destroy();
      }
      
      public boolean hasDescriptor()
      { return _thisLoop != null; }
      
      public String getKey()
      {
        return _thisLoop.getKey();
      }
      
      public String getParent()
      {
        return _thisLoop.getParent();
      } 
      
      public String getSegmentName()
      {
        return _thisLoop.getName();
      }
      
      public String[] getChildKeys()
      {return _loopKeys;}
      
      public ALoopDescriptor[] getChildren()
      {return _contents;}
      
      public String toString()
      {
        StringBuffer sb = new StringBuffer();
        sb.append("LoopDef = "+_thisLoop.toString());
        
        if (_contents != null && _contents.length > 0)
        {
          sb.append("\n");
          for (int i = 0; i < _contents.length; i++)
            sb.append("\t\t"+_contents[i].toString()+"\n");
        }
        
        return sb.toString();
      }
    }
}
