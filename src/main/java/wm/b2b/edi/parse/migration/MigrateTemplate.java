/*
 * Turns one EDI document template, held as IData, into a flat-file document definition and
 * registers it in the target package. The constructor reads the delimiter, segment and loop
 * entries and hands them to DelimiterHolder, SegmentHolder and LoopHolder. getNodeUsageContainer
 * then combines segment usages with the loop tree into nested node containers, building them once
 * and caching the result. buildDocumentDefinition reuses that cached container together with the
 * holders' parser, area names and no-ID record. Loop members that name undefined segments are
 * gathered as warnings, which getWarnings reports.
 */
package wm.b2b.edi.parse.migration;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.ff.parse.AllowedTypeException;
import com.wm.ff.parse.BuildUtil;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.PositionalRecordIdentifier;
import com.wm.ff.parse.StorageException;
import com.wm.ff.parse.UnorderedNodeContainer;
import com.wm.ff.parse.interfaces;
import com.wm.lang.ns.NSName;

import java.util.Vector;

import wm.b2b.edi.parse.migration.resources.Resources;

	/**
	 * Extracts the documentDef from the documentTemplate record and
	 * generates a standards compliant documentDef node.
	 */
public class MigrateTemplate
	{
	public static final String SEGMENT_DELIMITER_KEY = "SEGMENT-DELIMITER";
	public static final String FIELD_DELIMITER_KEY = "FIELD-DELIMITER";
	public static final String SUB_FIELD_DELIMITER_KEY = "SUB-FIELD-DELIMITER";
	public static final String SEGMENT_KEY = "SEGMENT";
	public static final String LOOP_KEY = "LOOP";

	public DelimiterHolder _delimiterHolder;
	public LoopHolder _loopHolder;
	public SegmentHolder _segmentHolder;

	/**
	 * Built once, on the first call to getNodeUsageContainer, and returned as-is on every later
	 * call.
	 */
	protected UnorderedNodeContainer _container;
	protected String _templateName;
	protected String _targetFolder;
	protected String _targetPackage;
	protected String _docName;
	protected BuildUtil _buildUtil;
	/**
	 * Filled by buildNodeChildren with one message per loop member whose segment is not defined.
	 */
	protected Vector _warnings = new Vector();

	/**
	 * Creates a new instance of the MigrateTemplate.
	 */
	public MigrateTemplate(
		String docName,
		IData theTemplate,
		String templateName,
		String targetFolder,
		String targetPackage,
		BuildUtil buildUtil)
		throws StorageException, Exception
		{
		// With a null template nothing is set, so every holder stays null and later calls to
		// getNodeUsageContainer or buildDocumentDefinition cannot work.
		if (theTemplate != null)
			{
			IDataCursor cur = theTemplate.getCursor();
			IData segmentDelimiter = null;
			IData fieldDelimiter = null;
			IData subFieldDelimiter = null;
			IData[] segments = null;
			IData[] loops = null;

			try
				{
				if (cur.first(SEGMENT_DELIMITER_KEY))
					{
					segmentDelimiter = (IData)cur.getValue();
					}

				if (cur.first(FIELD_DELIMITER_KEY))
					{
					fieldDelimiter = (IData)cur.getValue();
					}

				if (cur.first(SUB_FIELD_DELIMITER_KEY))
					{
					subFieldDelimiter = (IData)cur.getValue();
					}

				// SEGMENT and LOOP may each hold one IData or an array of them; a single entry is
				// wrapped in a one-element array so the holders always receive IData[].
				if (cur.first(SEGMENT_KEY))
					{
					Object obj = cur.getValue();
					Class c = obj.getClass();

					if (c.isArray())
						{
						segments = (IData[])obj;
						}
					else
						{
						IData tmp = (IData)obj;
						segments = new IData[1];
						segments[0] = tmp;
						}
					}

				if (cur.first(LOOP_KEY))
					{
					Object obj = cur.getValue();
					Class c = obj.getClass();

					if (c.isArray())
						{
						loops = (IData[])obj;
						}
					else
						{
						IData tmp = (IData)obj;
						loops = new IData[1];
						loops[0] = tmp;
						}
					}

				_delimiterHolder = new DelimiterHolder(segmentDelimiter, fieldDelimiter, subFieldDelimiter);
				// SegmentHolder throws when segments is null or empty, so a template needs at
				// least one SEGMENT entry.
				_segmentHolder = new SegmentHolder(segments, templateName, buildUtil);
				_loopHolder = new LoopHolder(loops);

				//do this so that warnings in processing the loops are gathered
				getNodeUsageContainer();

				// These are set only after the container is built; that is fine, because building
				// it reads only the three holders and the warning list.
				_templateName = templateName;
				_targetFolder = targetFolder;
				_targetPackage = targetPackage;
				_docName = docName;
				_buildUtil = buildUtil;
				}
			finally
				{
				cur.destroy();
				}
			}
		}

	/**
	 * Generates a NodeContainer that has all of the children of this
	 * NodeContainer.
	 *
	 * @return	a fully populated NodeContainer
	 * @exception StorageException on any error creating the NodeContainer
	 */
	public interfaces.NodeUsageContainer getNodeUsageContainer()
		throws StorageException
		{
		if (_container == null)
			{
			_container = new UnorderedNodeContainer();

			// Every defined segment is first added at the top level with no children, in the map's
			// iteration order.
			IData[] allSegs = _segmentHolder.getAllSegmentDefs();

			for (int i = 0; i < allSegs.length; i++)
				{
				IDataCursor cur = allSegs[i].getCursor();
				String key = null;
				NodeDefinition def = null;

				if (cur.first("key"))
					key = (String)cur.getValue();

				if (cur.first("definition"))
					def = (NodeDefinition)cur.getValue();

				cur.destroy();
				// getSegmentUsage makes a new NodeUsage on each call, so the loop flags set below
				// do not change the top-level copies added here.
				NodeUsage nu = _segmentHolder.getSegmentUsage(key);
				_container.addNodeUsage(nu, null);
				}

			String[] roots = _loopHolder.getRootKeys();
			if (roots != null)
				{
				for (int i = 0; i < roots.length; i++)
					{
					NodeUsage nu = _segmentHolder.getSegmentUsage(roots[i]);

					// A root with no segment definition is skipped here without a warning;
					// warnings are produced only for nested members in buildNodeChildren.
					if (nu != null) //will be null if no definition proceeds the loop
						{
						ALoopDescriptor[] children = _loopHolder.getChildren(roots[i]);
						UnorderedNodeContainer childContainer = null;

						if (children != null)
							{
							// Element 0 of the child array describes the root itself, so its loop
							// flag decides whether the root repeats; a max occurrence of -1 makes
							// it unbounded.
							if (children[0].isLoop())
								{
								nu.setLoop(true);
								nu.setMaxOccur(-1);
								}

							childContainer = new UnorderedNodeContainer();
							buildNodeChildren(childContainer, children);
							}

						_container.addNodeUsage(nu, childContainer);
						}
					}
				}
			}

		return _container;
		}

	/**
	 * Recurses depth first: each member at index 1 or higher gets its own children looked up by
	 * getKey(), while its usage is looked up by getName().
	 */
	private void buildNodeChildren(UnorderedNodeContainer parentContainer, ALoopDescriptor[] roots) throws StorageException
		{
		for (int i = 1; i < roots.length; i++) //indices 1->end are the root's children
			{
			UnorderedNodeContainer childContainer = null;
			NodeUsage nu = _segmentHolder.getSegmentUsage(roots[i].getName());

			if (nu != null)
				{
				if (roots[i].isLoop())
					{
					nu.setLoop(true);
					nu.setMaxOccur(-1);
					}

				ALoopDescriptor[] children = _loopHolder.getChildren(roots[i].getKey());

				if (children != null && children.length > 0)
					{
					childContainer = new UnorderedNodeContainer();
					buildNodeChildren(childContainer, children);
					}

				parentContainer.addNodeUsage(nu, childContainer);
				}
			else
				{
				Object[] args = {roots[i].getName()};
				_warnings.addElement(I18nUtil.getMessage(Resources.WARN_SEG_NOT_DEF, args));
				}
			}
		}

	/**
	 * Builds a document def and installs it in the target folder.
	 *
	 */
	public void buildDocumentDefinition()
		throws AllowedTypeException, StorageException
		{
		NSName name = NSName.create(_targetFolder, _docName);
		com.wm.app.b2b.server.Package pkg = new com.wm.app.b2b.server.Package(_targetPackage);
		DocumentDefinition docDef = new DocumentDefinition(Namespace.current(), pkg, name);

		// The record identifier is positional and starts at offset 0.
		docDef.setRecordIdentifier(new PositionalRecordIdentifier(0));
		docDef.setNodeUsageContainer(getNodeUsageContainer());
		docDef.setRecordParser(_delimiterHolder.getRecordParser());
		docDef.allowUndefinedData(true);
		docDef.setAreaNames(_segmentHolder.getAreaNames());
		docDef.setDelimiterExtractorContainer(_delimiterHolder.getDelimiterExtractorContainer());
		docDef.setRecordWithNoID(_segmentHolder.getSegmentWithNoIdUsage());
		// The build target is saved before the document is registered by its full namespace name
		// in the target package.
		_buildUtil.saveTarget();
		NodeUtil.addDocument(docDef.getNSName().toString(), _targetPackage, docDef);
		}

	/**
	 * Returns null rather than an empty array when no warnings were gathered.
	 */
	public String[] getWarnings()
		{
		String[] retval = null;
		int size = _warnings.size();

		if (size > 0)
			{
			retval = new String[size];
			_warnings.copyInto(retval);
			}

		return retval;
		}
	}
