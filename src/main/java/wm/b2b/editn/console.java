package wm.b2b.editn;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.edi.base.standard.framework.util.NSUtil;
import com.wm.edi.standard.framework.Manager;
import com.wm.edi.standard.tradacoms.FileMessageStructure;
import com.wm.edi.standard.tradacoms.TradacomsConfig;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.StorageException;
import com.wm.ff.parse.interfaces;

import java.io.File;

import wm.b2b.editn.util.VersionSupport;

/**
 * Services the console's EDI document type editor calls (wm.b2b.editn.console).
 */
public final class console
{
	/** The element around the records in asXML: the key of the parsed records in convertToValues's output. */
	static final String ROOT = "EDIValues";

	/**
	 * Tells the console about the flat-file schema of a transaction, and installs it from
	 * the SEF file of the standard and version (see VersionSupport) when asked.
	 * A TRADACOMS transaction is a file (TradacomsConfig): its schema is that of the file's
	 * detail message, without envelope, as the file documents' detail parts hold it.
	 * A VDA message has no envelope either (its records are fixed-length, FixedRecordParser).
	 * In: standard, version, transaction, createIfNotFound ("true" installs a missing schema).
	 * Out: exists ("true"/"false"), ffSchemaName, asXML (the records and fields of the
	 * schema as XML elements named as the schema names them, nested as convertToValues
	 * nests them, inside an EDIValues element; only when the schema exists; where the data
	 * keys differ, the VDA ones, the transaction type maps names to keys: getInstanceId), newBizDocType ("true" when the standard is one of the
	 * standard framework's, whose types are EDIBizDocEnvelopes).
	 */
	public static final void consoleSupport(IData pipeline)
		throws ServiceException
	{
		String standard = ValuesEmulator.getString(pipeline, "standard");
		String version = ValuesEmulator.getString(pipeline, "version");
		String transaction = ValuesEmulator.getString(pipeline, "transaction");
		boolean create = "true".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "createIfNotFound"));
		try
		{
			// The document name that SEFParse reads from the SEF file; for anything but TRADACOMS
			// this is the transaction itself.
			String set = transaction;
			String name;
			boolean tradacoms = "TRADACOMS".equals(standard);
			if (tradacoms)
			{
				// For TRADACOMS the schema is built from the file's detail message, but its name
				// still carries the file (transaction) and the message.
				FileMessageStructure file = TradacomsConfig.getTradacomsConfig().getMHDTypes(version, transaction);
				set = file.getDetailName();
				name = NSUtil.buildFFSchemaName(standard, version, transaction, set);
			}
			else
			{
				IData p = IDataFactory.create(new Object[][] {
					{"standard", standard}, {"version", version}, {"name", transaction}});
				Service.doInvoke("wm.b2b.edi.util", "getEDIFFSchemaName", p);
				name = ValuesEmulator.getString(p, "ffSchemaName");
			}
			DocumentDefinition dd = NodeUtil.getDocument(name);
			if (dd == null && create)
			{
				File sef = VersionSupport.getSEFFile(standard, version);
				if (!sef.exists())
					throw new ServiceException("No SEF file " + sef + " to install " + name + " from");
				// The dictionary goes under the schema name's part before the first ':', so name
				// is expected to contain ':'. TRADACOMS and VDA schemas are parsed without
				// envelope.
				Service.doInvoke("wm.b2b.edi", "SEFParse", IDataFactory.create(new Object[][] {
					{"SEFfileName", sef.getAbsolutePath()}, {"EDIDocName", set},
					{"targetSchema", name},
					{"targetDictionary", name.substring(0, name.indexOf(':')) + ":dictionary"},
					{"targetPackage", "WmEDIforTN"}, {"includeEnvelope", String.valueOf(!tradacoms && !"VDA".equals(standard))},
					{"overwriteDictionary", "true"}}));
				// Read again after the install; if SEFParse produced no schema, dd stays null and
				// exists is "false".
				dd = NodeUtil.getDocument(name);
			}
			ValuesEmulator.put(pipeline, "exists", String.valueOf(dd != null));
			ValuesEmulator.put(pipeline, "ffSchemaName", name);
			if (dd != null)
			{
				// asXML is only put when the schema exists, so callers must not expect it when
				// exists is "false".
				StringBuffer xml = new StringBuffer("<" + ROOT + ">");
				appendRecords(xml, dd.getNodeUsageContainer().getContainerIterator());
				ValuesEmulator.put(pipeline, "asXML", xml.append("</" + ROOT + ">").toString());
			}
			ValuesEmulator.put(pipeline, "newBizDocType",
				String.valueOf(Manager.getManager().getStandard(standard) != null));
		}
		catch (ServiceException e)
		{
			// Rethrown as is so the catch below doesn't wrap a ServiceException a second time.
			throw e;
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Appends each record of the container as an element holding its fields and then
	 * the records nested under it.
	 */
	static void appendRecords(StringBuffer xml, interfaces.NodeContainerIterator it)
		throws StorageException
	{
		// A null iterator means the record has no nested records.
		while (it != null && it.next())
		{
			NodeUsage rec = it.getNodeUsage();
			xml.append('<').append(rec.getName()).append('>');
			// The fields come from the record's definition node, not from the usage itself.
			appendFields(xml, rec.getRelatedNode().getNodeUsages());
			appendRecords(xml, it.getChildIterator());
			xml.append("</").append(rec.getName()).append('>');
		}
	}

	/**
	 * Appends the fields as empty elements, composites with their fields inside.
	 */
	static void appendFields(StringBuffer xml, NodeUsage[] fields)
		throws StorageException
	{
		for (int i = 0; i < fields.length; i++)
		{
			NodeUsage[] sub = fields[i].getRelatedNode().getNodeUsages();
			xml.append('<').append(fields[i].getName());
			// A field with no usages under it is a simple element and is written self-closed;
			// composites recurse.
			if (sub.length == 0)
			{
				xml.append("/>");
				continue;
			}
			xml.append('>');
			appendFields(xml, sub);
			xml.append("</").append(fields[i].getName()).append('>');
		}
	}

	/**
	 * Turns the query of a node of the console's document tree (/EDIValues[0]/ST[0]/BEG[0]/BEG03[0])
	 * into the query run on the parsed transaction (/ST/BEG/BEG03): without the EDIValues
	 * step and without the index [0], which is what a step without index takes.
	 * In: queryString; standard, version and name (the transaction) come with it, this
	 * normalisation doesn't need them. Out: cleanQueryString.
	 */
	public static final void cleanQueryString(IData pipeline)
		throws ServiceException
	{
		String query = ValuesEmulator.getString(pipeline, "queryString");
		// With no queryString, cleanQueryString is not put at all.
		if (query == null)
			return;
		// Every [0] is removed wherever it appears; other indices such as [1] are kept.
		query = query.replaceAll("\\[0\\]", "");
		// Only a leading "/EDIValues/" is stripped. "/EDIValues/ST/BEG" minus its first 10
		// characters (ROOT length 9 plus the slash) gives "/ST/BEG"; "/EDIValues" alone is left
		// unchanged.
		if (query.startsWith("/" + ROOT + "/"))
			query = query.substring(ROOT.length() + 1);
		ValuesEmulator.put(pipeline, "cleanQueryString", query);
	}
}
