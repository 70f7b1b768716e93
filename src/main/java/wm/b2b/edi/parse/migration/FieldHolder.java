/*
 * Converts the field descriptions of one segment into node usages and keeps the node definitions
 * those usages refer to. addFields wraps each description in an AField and gathers consecutive
 * subfields that share a field position into a composite AField. It registers every definition
 * with the BuildUtil target and stores it in either the field map or the composite map, then
 * returns one usage per top-level field or composite. AField parses a description's attributes,
 * builds its NodeDefinition lazily and creates a NodeUsage whose extractor depends on the kind of
 * field. The two maps are later exported as key/definition records.
 */
package wm.b2b.edi.parse.migration;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.ff.parse.BuildRec;
import com.wm.ff.parse.BuildUtil;
import com.wm.ff.parse.DocumentPartHolder;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeExtractorImpl;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.StorageException;
import com.wm.ff.parse.interfaces;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import wm.b2b.edi.parse.migration.resources.Resources;

public class FieldHolder  
  {
    /**
     * Field definitions by reference key, including each subfield of a composite so it can be
     * referenced on its own; the first AField stored under a key is the one kept.
     */
    HashMap _fieldDefs = new HashMap();
    /**
     * Composite definitions by their generated reference key.
     */
    HashMap _compositeDefs = new HashMap();
    BuildUtil _buildUtil;
    
    public FieldHolder (BuildUtil buildUtil)
    {
      _buildUtil = buildUtil;
     return; 
    }
    
    // return field usages - note, need to add to _all_ fields
    // (document part holder) to add specs for the whole list
    public NodeUsage[] addFields (String segName, IData[] fieldDef) throws Exception
    {
      Vector usages = new Vector();
      if (fieldDef != null)
      {
      int fieldNum = 1;
      for (int i = 0; i < fieldDef.length; i++, fieldNum++)
      {
        AField  aField = new AField (fieldDef[i]);
       
        String key = aField.getKey();
        // A subfield starts a composite named after the segment and the subfield's field position.
        if (aField.isSubField())
        {
          AField curComp = new AField(aField, segName);
          // add all other subfields, if any
          for (;i+1 < fieldDef.length;i++)
          {
            AField nextField = new AField(fieldDef[i+1]);
            // make sure its a subfield of the same field position
            if (!nextField.isSubField() || 
                aField.getFieldPosition() != nextField.getFieldPosition())
              break;
            
            storeField (_fieldDefs, nextField);
            curComp.addSubField(nextField);
          }
          // add composite to composite list, but add def of individual fields
          // to "normal" field list so they can be referenced
          storeField (_fieldDefs, aField);
          // From here on the composite stands in for the whole group, so it goes to the composite
          // map and contributes a single usage.
          aField = curComp;
        }
        if (aField.isComposite())
          storeField (_compositeDefs, aField);
        else
          storeField (_fieldDefs, aField);
        
        // getUsage builds the definition first, so a composite's subfield usages are created here
        // as well.
        usages.addElement(aField.getUsage());
      }
      }
      
      NodeUsage[] retval = new NodeUsage[
        usages.size()];
      usages.copyInto(retval);
      
      return retval;
    }
    
    private void 
    storeField (HashMap defStore, AField aField) throws StorageException
    {
     String key = aField.getKey();
     if (key == null)
       throw new RuntimeException("How do you get a null key?");
     
     // Every call registers the definition with the BuildUtil target, even when the key is already
     // in the map and the stored AField is left unchanged.
     _buildUtil.addToTarget(key, aField.getDef());
     if (!defStore.containsKey(key))
       defStore.put( key, aField); 
     
     return;
    }
    
    /**
     * Exports one record per map entry holding the key and its definition, in the map's hash
     * order; a definition not yet built is created on demand by getDef.
     */
    private IData[]
    getDefs (HashMap map) throws StorageException
    {
      IData[] retval = null;
      if (_fieldDefs.size() > 0)
      {
        retval = new IData[map.size()];
        Iterator it = map.keySet().iterator();
        int i = 0;
        while (it.hasNext())
        {
          String key = (String)it.next();
          AField val = (AField)map.get(key);
          
          retval[i] =  IDataFactory.create (new Object[][]{
            {"key", key},
            {"definition", val.getDef()}
          });
          
          i++;
        }
      }
      return retval;
    }
    
    public IData[]
    getAllFieldDefs() throws StorageException
    {return getDefs(_fieldDefs);}
    
    public IData[]
    getAllCompositeDefs() throws StorageException
    {
     return getDefs(_compositeDefs);
    }
    
    /**
     * One field description, or a composite grouping subfields that share a field position. Its
     * definition is built from the parsed attributes and cached in _thisDef until another subfield
     * is added.
     */
    public class AField
    {
      public static final String DATA_TYPE_KEY = "@type";
      public static final String FIELD_NAME_KEY = "@NAME";
      public static final String FIELD_REF_KEY = "@elementID";
      public static final String SUB_FIELD_POS_KEY = "@SUBFIELD-POS";
      public static final String FIELD_POSITION_KEY = "@POS";
      public static final String FIXED_START_KEY = "@START";
      public static final String FIXED_LENGTH_KEY = "@LENGTH";
      public static final String FIXED_VALUE_KEY = "@VALUE";

      public static final short  FIXED_LENGTH_FIELD_TYPE = 1;
      public static final short  DELIMITED_FIELD_TYPE = 2;
      
      String _name;
      String _refTo;
      String _dataType;
      int _fieldNum;
      int _fixedStart;
      int _fixedLength;
      int _subFieldPos;
      short _fieldType; 
      boolean _isDelimited;
      Vector _subFields;
      boolean _isSubField;
      boolean _isComposite;
      boolean _isFixedValue = false;
      String  _fixedValue; 
      /**
       * Cached definition; addSubField resets it to null so that the next getDef includes the new
       * subfield.
       */
      NodeDefinition 	_thisDef = null;
      IData _original;
      
      /**
       * Names the composite from the segment name and the field position padded to two digits,
       * e.g. segment "N1" and position 3 give name "N103" and reference "CN103", while position 12
       * gives "N112". The starting subfield becomes the first member.
       */
      public AField (AField aField, String segName)
      {
        _isComposite = true;
        int fieldNum = aField.getFieldPosition();
        _fieldNum = fieldNum;
        _name = segName+(fieldNum<10 ? "0": "")+fieldNum;
        _refTo = "C"+_name;
        addSubField(aField);
      }
      
      public AField (IData fieldDef) throws Exception
      {
        _original = fieldDef;
        
        _isDelimited = false;
        _subFieldPos = -1;
        _isSubField = false;
        _isComposite  = false;
        
        IDataCursor cur = fieldDef.getCursor();
        String errMsg = "";
        String errVal = "";
      try {
        if (cur.first(FIELD_NAME_KEY))
          _name = (String) cur.getValue();
        // Copied before the @elementID check, so a missing reference falls back to the name.
        _refTo = _name;
        if (cur.first(FIELD_REF_KEY))
          _refTo = (String) cur.getValue();
        
        if (cur.first(DATA_TYPE_KEY))
          _dataType = (String) cur.getValue();
        
        if (_name == null)
          throw new ServiceException (Resources.class, Resources.NO_NAME_PRESENT, "", "");
        
        if (cur.first(SUB_FIELD_POS_KEY))
        {
          // errMsg and errVal are set before each parse, so a NumberFormatException reports which
          // attribute and which text failed, together with the field name.
          errMsg = I18nUtil.getMessage(Resources.SUB_FLD_POS_INVALID);
          errVal = (String) cur.getValue();
          _subFieldPos = Integer.parseInt(errVal);
          _isSubField = true;
        }
        if (cur.first(FIELD_POSITION_KEY))
        { // delimited format
          errMsg = I18nUtil.getMessage(Resources.FLD_POS_INVALID);
          errVal = (String)cur.getValue();
          _fieldNum = Integer.parseInt(errVal);
          _fieldType = DELIMITED_FIELD_TYPE;
          _isDelimited = true;
        }
        else if (cur.first(FIXED_START_KEY))
        { // fix format
          errMsg = I18nUtil.getMessage(Resources.FLD_START_INVALID);
          errVal = (String)cur.getValue(); 
          _fixedStart = Integer.parseInt(errVal);
          
          // A fixed field needs a length; a missing @LENGTH is reported with the same message key
          // as an unparsable one.
          if (cur.first(FIXED_LENGTH_KEY))
          {
            errMsg = I18nUtil.getMessage(Resources.FLD_LEN_INVALID);
            errVal = (String)cur.getValue();
            _fixedLength = Integer.parseInt(errVal);  
          }
          else
            throw new ServiceException (Resources.class, Resources.FLD_LEN_INVALID, "", "");;
            
          _fieldType= FIXED_LENGTH_FIELD_TYPE;
        }
        else 
        {
            throw new ServiceException (Resources.class, Resources.INVALID_FLD_DEF, "", "");
        }
        // fixed value may be null
        if (cur.first(FIXED_VALUE_KEY))
        {
          _isFixedValue = true;
          _fixedValue = (String)cur.getValue();
        }
      } catch (NumberFormatException e)
      {
        Object[] args = {_name, errMsg, errVal};
        throw new ServiceException (Resources.class, Resources.INVALID_NUM_FORMAT, "", args);
      }
      finally {
        // The cursor is released on success and on every error path.
        cur.destroy();
      }
      
      return;
      }
      
      public void addSubField (AField aField)
      {
        if (_subFields == null)
          _subFields = new Vector();
        _thisDef = null;
        
        _subFields.addElement(aField);
      }
      
      public NodeDefinition getDef() throws StorageException
      {
        if (_thisDef == null)
        {
        if (_isComposite)
        {
          // 1 = composite node
          _thisDef = new NodeDefinition((short) 1);
          if (_subFields != null)
          {
            NodeUsage[] usages = new NodeUsage[
                _subFields.size()];
            for (int i = 0; i < usages.length; i++)
            {
              usages[i] = ((AField)_subFields.elementAt(i)).
                getUsage();
            }
            _thisDef.setNodeUsages(usages);
          }
        }
        else
        {
          // 2 = field node
          _thisDef = new NodeDefinition((short) 2);
          _thisDef.setDataType(BuildRec.getDataType(_dataType));
        }
        }
        return _thisDef; 
      }
      
      /**
       * Builds a fresh usage on each call, making sure the definition exists first. The extractor
       * depends on the kind: a composite extractor at the field position, a start/length extractor
       * for fixed fields, or an nth-field extractor at the field or subfield position, with the ID
       * data type getting its own extractor.
       */
      public NodeUsage getUsage() throws StorageException
      {
       NodeUsage retval = null;
       
       // the definition so it can be referred
       NodeDefinition nodeDef = getDef();
      
       // 1 = composite node, 2 = field node
       short type = 2;
       int truePos = _fieldNum;
       
       interfaces.NodeExtractor extractor = null;
       if (_isComposite)
       {
         type = 1;
         extractor = new NodeExtractorImpl.CompositeExtractor(_fieldNum);
       }
       else
       {   // determine depending on the type of the field
         type = 2;
           
         if (_fieldType == FIXED_LENGTH_FIELD_TYPE)
           extractor = new 
             NodeExtractorImpl.FixedPosExtractor(_fixedStart, _fixedLength);        
         else if (_fieldType == DELIMITED_FIELD_TYPE)
         {
           // Subfield positions are taken one lower, e.g. @SUBFIELD-POS "2" extracts position 1,
           // while field positions are used as read.
           if (_isSubField)
             truePos = _subFieldPos-1;
           
           // special case: ID data type (105)
           if (nodeDef.getDataType() == 105)
           {
             extractor = new NodeExtractorImpl.IDNodeExtractor(truePos);
           }    
           else
             extractor = new NodeExtractorImpl.NthFieldExtractor(truePos);
         }
         else
           throw new StorageException (Resources.class, Resources.UNK_FLD_TYPE, "", "");
           
         
         // A fixed value wraps whichever field extractor was chosen; composites are never wrapped.
         if (_isFixedValue)
         {
           // wrap the extractor
           extractor = new NodeExtractorImpl.FixedValueExtractor (_fixedValue, extractor);
         }
       }
       
       DocumentPartHolder holder = null;
       
       String tgt = _buildUtil.getTarget(_refTo,type).toString();
       holder = NodeUtil.getDocumentPartHolder(
         tgt);
          
       NodeDefinition thisDef = holder.getDefinition(_refTo, type);
     
     // The usage refers to its definition by reference key and node type, while the displayed name
     // is set separately from _name.
     retval = new NodeUsage(
       _refTo, type, _buildUtil.getTarget(_refTo, type), false, 0, 1, false);
     // important: extractor
     retval.setExtractor(extractor);
     // A composite's extractor is then handed this finished usage.
     retval.setName(_name);
     
     // composite extractor needs to know its usage
     if (_isComposite)
     {
       ((NodeExtractorImpl.CompositeExtractor)extractor).setNodeUsage(retval);
     }
       
      return retval; 
      }
        
     public String getName()
     {return _name;}
     
     public String getDataType()
     {return _dataType;}
     
     public boolean isDelimited()
     {return _isDelimited;}
     
     public int getFieldPosition()
     {return _fieldNum;}
     
     public int getSubFieldPosition()
     {return _subFieldPos;}
     
     public boolean isComposite()
     {return _isComposite;}
     
     public boolean isSubField()
     {return _isSubField;}
     
     // key is used to store the list.
     // its real field ref, even if a subfield
     public String getKey()
     {
       return _refTo;
     }
     
     public String toString()
     {
       if (!_isComposite)
         return "Name = "+_name+" Ref = "+_refTo;
       
       String ret = "Composite: name = "+_name+" Ref= "+_refTo+"\n";
       
       for (int i = 0; i < _subFields.size();i++)
       {
         ret = ret + "\t"+_subFields.elementAt(i).toString()+"\n";
       }
       return ret;
     }
    }
  }
