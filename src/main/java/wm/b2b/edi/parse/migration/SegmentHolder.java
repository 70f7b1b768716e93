/*
 * Parses the segment entries of a template into named node definitions and creates the NodeUsage
 * that refers to each one. The constructor builds one ASegment per entry, stores it in a map keyed
 * by segment ID and registers its definition with BuildUtil. ASegment is an inner class and shares
 * the holder's FieldHolder, area map, area counter and ordered area list. Each distinct area name
 * gets the next integer, in the order it first appears. The record with no ID is stored under a
 * key with a suffix but is exposed under the plain name.
 */
package wm.b2b.edi.parse.migration;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.ff.parse.BuildUtil;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.StorageException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import wm.b2b.edi.parse.migration.resources.Resources;

	/**
	 * Holder class of segment information from EDI documentTemplates.
	 *
	 */
public class SegmentHolder
	{
	public static final String REC_WITH_NO_ID_KEY = "recordWithNoID";

	ASegment _recordWithNoID;
	FieldHolder _fieldHolder;
	HashMap _segmentDefs;
	HashMap _areaHolder;
	Vector _orderedArea;
	BuildUtil _buildUtil;
	int _areaCount = 0;

	/**
	 * Throws ServiceException SEGS_NOT_NULL when segments is null or empty. The shared collections
	 * must be created before the loop, because each ASegment constructor writes to them.
	 */
	public SegmentHolder(IData[] segments, String docName, BuildUtil buildUtil) throws Exception
		{
		if (segments != null)
			{
			if (segments.length == 0)
				{
				throw new ServiceException(Resources.class, Resources.SEGS_NOT_NULL, "", "");
				}
			}
		else
			{
			throw new ServiceException(Resources.class, Resources.SEGS_NOT_NULL, "", "");
			}

		_fieldHolder = new FieldHolder(buildUtil);
		_segmentDefs = new HashMap();
		_areaHolder = new HashMap();
		_orderedArea = new Vector();
		_buildUtil = buildUtil;

		for (int i = 0; i < segments.length; i++)
			{
			ASegment aSegment = new ASegment(segments[i]);
			String key = aSegment.getId();
			// The no-ID record gets "_" plus docName appended; for example, docName "INV" gives
			// the key "recordWithNoID_INV". A later segment with the same ID replaces the earlier
			// one in the map, but both are passed to addToTarget.
			if (REC_WITH_NO_ID_KEY.equals(key))
				{
				_recordWithNoID = aSegment;
				_recordWithNoID._id += "_" + docName;
				key = _recordWithNoID.getId();
				}
			_segmentDefs.put(key, aSegment);
			buildUtil.addToTarget(key, aSegment.getDef());
			}
		}

	public NodeUsage getSegmentWithNoIdUsage() throws StorageException
		{
		NodeUsage retval = null;

		if (_recordWithNoID != null)
			{
			retval = _recordWithNoID.getUsage();
			// The usage points to the target registered under the suffixed ID but is renamed back
			// to the plain "recordWithNoID".
			retval.setName(REC_WITH_NO_ID_KEY);
			}

		return retval;
		}

	public NodeDefinition getSegmentWithNoIdDef() throws StorageException
		{
		NodeDefinition retval = null;

		if (_recordWithNoID != null)
			{
			retval = _recordWithNoID.getDef();
			}

		return retval;
		}

	/**
	 * Each entry is an IData with "key" and "definition". The order follows HashMap iteration, not
	 * the order of the template.
	 */
	public IData[] getAllSegmentDefs()
		{
		IData[] retval = new IData[_segmentDefs.size()];
		Iterator it = _segmentDefs.keySet().iterator();
		String key;
		int i = 0;

		while (it.hasNext())
			{
			key = (String)it.next();
			ASegment aSegment = (ASegment)_segmentDefs.get(key);
			retval[i] = IDataFactory.create(new Object[][]	{
																{"key", key},
																{"definition", aSegment.getDef()}
																});
			i++;
			}

		return retval;
		}

	/**
	 * Returns null for an unknown key; otherwise each call builds a new NodeUsage.
	 */
	public NodeUsage getSegmentUsage(String key) throws StorageException
		{
		NodeUsage retval = null;
		ASegment aSegment = (ASegment)_segmentDefs.get(key);

		if (aSegment != null)
			retval = aSegment.getUsage();

		return retval;
		}

	public IData[] getAllFieldDefs() throws StorageException
		{
		return _fieldHolder.getAllFieldDefs();
		}

	public IData[] getAllCompositeDefs() throws StorageException
		{
		return _fieldHolder.getAllCompositeDefs();
		}

	/**
	 * Index i holds the name of area number i, for example ["Heading", "Detail"]. Returns null
	 * when no segment named an area.
	 */
	public String[] getAreaNames()
		{
		String[] retval = null;

		if (_orderedArea.size() > 0)
			{
			retval = new String[_orderedArea.size()];
			_orderedArea.copyInto(retval);
			}

		return retval;
		}

	public class ASegment
		{
		public static final String ID_KEY = "@ID";
		public static final String SEGMENT_ID_KEY = "@segment-id";
		public static final String AREA_KEY = "@area";
		public static final String POSITION_KEY = "@position";
		public static final String LOOP_KEY = "@ARRAY";
		public static final String FIELD_NUM_KEY = "FIELD";
		public static final String FIELD_POS_KEY = "POSITION";
		public static final String ALTERNATE_NAME_KEY = "@NAME";

		boolean _isLoop = false;
		int _area = -3;
		String _id;
		int _fieldPos = -2;
		NodeDefinition _thisNode;

		public ASegment(IData segDef) throws Exception
			{
			IDataCursor cur = segDef.getCursor();

			try
				{
				// @ID takes precedence over @segment-id; with neither key present, _id stays null.
				if (cur.first(ID_KEY))
					{
					_id = (String)cur.getValue();
					}
				else if (cur.first(SEGMENT_ID_KEY))
					{
					_id = (String)cur.getValue();
					}
				if (cur.first(AREA_KEY))
					{
					String tmp = (String)cur.getValue();

					if (tmp != null && tmp.trim().length() > 0)
						{
						// Area names that repeat reuse their first number: "H", "D", "H" gives 0,
						// 1, 0.
						if (_areaHolder.containsKey(tmp))
							{
							_area = ((Integer)_areaHolder.get(tmp)).intValue();
							}
						else
							{
							Integer i = new Integer(_areaCount);

							_area = _areaCount;
							_areaCount++;
							_areaHolder.put(tmp, i);
							_orderedArea.addElement(tmp);
							}
						}
					}

				if (cur.first(POSITION_KEY))
					{
					String tmp = (String)cur.getValue();
					
					// A position that is not numeric is ignored and leaves _fieldPos at -2.
					try
						{
						if (tmp != null && tmp.trim().length() > 0)
							{
							_fieldPos = Integer.parseInt(tmp);
							}	
						}
					catch (NumberFormatException e)
						{
						}
					}

				if (cur.first(LOOP_KEY))
					{
					String tmp = (String)cur.getValue();

					// Only "true" or "yes", in any case, mark the segment as repeating.
					if ("true".equalsIgnoreCase(tmp) || "yes".equalsIgnoreCase(tmp))
						_isLoop = true;
					}

				Object tFldDef = null;
				if (cur.first(FIELD_NUM_KEY))
					{
					tFldDef = cur.getValue();
					}
				if (cur.first(FIELD_POS_KEY)) //will always over write FIELD_NUM_KEY, if present
					{
					tFldDef = cur.getValue();
					}

				IData[] toUse = null;
				// A definition is created even when the segment has no fields, so getDef never
				// returns null for a constructed segment.
				_thisNode = new NodeDefinition((short) 0);

				if (tFldDef != null)
					{
					Class tClass = tFldDef.getClass();

					if (tClass.isArray())
						toUse = (IData[])tFldDef;
					else
						{
						toUse = new IData[1];
						toUse[0] = (IData)tFldDef;
						}

					// Field definitions are registered through the shared FieldHolder under this
					// segment's ID.
					NodeUsage[] fields = _fieldHolder.addFields(_id, toUse);
					_thisNode.setNodeUsages(fields);
					}

				if (cur.first(ALTERNATE_NAME_KEY))
					{
					_thisNode.setAlternateName((String)cur.getValue());
					}
				}
			finally
				{
				cur.destroy();
				}
			}

		public NodeUsage getUsage() throws StorageException
			{
			NodeUsage retval = null;

			// Refers to the definition by ID through buildUtil.getTarget. The occurrence argument
			// is -1 for loops, the value MigrateTemplate uses for unbounded repeats, and 1
			// otherwise.
			retval = new NodeUsage(	_id,
									(short) 0,
									_buildUtil.getTarget(_id, (short) 0),
									false, 0, (_isLoop)?-1:1, _isLoop);
			
			retval.setName(_id);
			retval.setArea(_area);
			retval.setPosition(_fieldPos);

			return retval;
			}

		public String getId()
			{
			return _id;
			}

		public int getArea()
			{
			return _area;
			}

		public int getFieldPos()
			{
			return _fieldPos;
			}

		public NodeDefinition getDef()
			{
			return _thisNode;
			}
		}
	}
