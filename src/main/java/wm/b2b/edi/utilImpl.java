package wm.b2b.edi;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.Parser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Services of the folder wm.b2b.edi.util that have no class of their own.
 */
public final class utilImpl
{
	static final utilImpl _instance = new utilImpl();
	static utilImpl _newInstance() { return new utilImpl(); }
	static utilImpl _cast(Object o) { return (utilImpl)o; }

	/**
	 * Pads or cuts s to len characters, as EDIConverter.pad.
	 */
	public static String pad(String s, int len, String sPad)
	{
		return EDIConverter.pad(s, len, sPad);
	}

	/**
	 * Parses edidata (String, byte[] or InputStream) with the flat file schema
	 * EDIFFSchema (else EDItemplate/templateName) into EDIValues. The ISA or UNB
	 * record gets the delimiters found in the data as @delimiters
	 * {record, field, subfield, release}. With iterate (or iterator) = true, each
	 * call returns one top-level record and leaves ffIterator (and ediObject) in
	 * the pipeline until the data is done; pass either back to go on. validate
	 * sets isValid; returnErrors (asArray, inResults, both) puts the errors into
	 * errorArray and/or into the records; maxErrors limits them.
	 */
	public static final void convertToValues(IData pipeline)
		throws ServiceException
	{
		IDataCursor cur = pipeline.getCursor();
		try
		{
			Parser parser = null;
			if (cur.first("ffIterator"))
				parser = (Parser)cur.getValue();
			if (parser == null && cur.first("ediObject"))
				parser = (Parser)cur.getValue();
			String returnErrors = ValuesEmulator.getString(pipeline, "returnErrors");
			if (returnErrors == null)
				returnErrors = "asArray";
			boolean validate = "true".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "validate"));
			if (parser == null)
			{
				String name = ValuesEmulator.getString(pipeline, "EDIFFSchema");
				IData tmpl = (IData)ValuesEmulator.get(pipeline, "EDItemplate");
				if ((name == null || name.trim().length() == 0) && tmpl != null)
					name = ValuesEmulator.getString(tmpl, "templateName");
				if (name == null || name.trim().length() == 0)
					throw new ServiceException("Flat file schema name is not specified");
				DocumentDefinition dd = NodeUtil.getDocument(name);
				if (dd == null)
					throw new ServiceException("No flat file schema defined for the name " + name);
				String encoding = ValuesEmulator.getString(pipeline, "encoding");
				if (encoding == null || encoding.trim().length() == 0)
					encoding = templateMgr.getEncoding();
				Object data = ValuesEmulator.get(pipeline, "edidata");
				InputStream is = null;
				if (data instanceof String)
					is = new ByteArrayInputStream(((String)data).getBytes(encoding));
				else if (data instanceof byte[])
					is = new ByteArrayInputStream((byte[])data);
				else if (data instanceof InputStream)
					is = (InputStream)data;
				else
					throw new ServiceException("edidata is missing or not a String, byte[] or InputStream");
				parser = new Parser(is, encoding, dd);
				parser.setIterate("true".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "iterate"))
					|| "true".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "iterator")));
				parser.setKeepResults(!"false".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "keepResults")));
				parser.setValidation(validate);
				parser.setErrorsInStruct(returnErrors.equals("inResults") || returnErrors.equals("both"));
				parser.setIsNullable("true".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "createIfNull")));
				parser.setSkipWhiteSpace(!"false".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "skipWhiteSpace")));
				IData flags = (IData)ValuesEmulator.get(pipeline, "flags");
				parser.setReportUnexpectedSegments(flags != null
					&& "true".equalsIgnoreCase(ValuesEmulator.getString(flags, "reportUnexpectedSegments")));
				String max = ValuesEmulator.getString(pipeline, "maxErrors");
				try
				{
					if (max != null && max.trim().length() > 0)
						parser.setErrorMax(Integer.parseInt(max.trim()));
				}
				catch (NumberFormatException e)
				{
					throw new ServiceException("maxErrors is not a number: " + max);
				}
			}
			IData values = parser.parseDocument();
			if (values != null)
			{
				int[] d = parser.getDelimiters();
				IData delims = IDataFactory.create(new Object[][] {
					{"record", d[0] == -1 ? null : String.valueOf((char)d[0])},
					{"field", d[1] == -1 ? null : String.valueOf((char)d[1])},
					{"subfield", d[2] == -1 ? null : String.valueOf((char)d[2])},
					{"release", d[3] == -1 ? null : String.valueOf((char)d[3])}});
				Object env = ValuesEmulator.get(values, "ISA");
				if (env == null)
					env = ValuesEmulator.get(values, "UNB");
				if (env instanceof IData[])
					env = ((IData[])env)[0];
				if (env instanceof IData)
					ValuesEmulator.put((IData)env, "@delimiters", delims);
				ValuesEmulator.put(pipeline, "EDIValues", values);
			}
			if (parser.isDone())
			{
				ValuesEmulator.remove(pipeline, "ffIterator");
			}
			else
			{
				ValuesEmulator.put(pipeline, "ffIterator", parser);
				ValuesEmulator.put(pipeline, "ediObject", parser);
			}
			if (returnErrors.equals("asArray") || returnErrors.equals("both"))
				ValuesEmulator.put(pipeline, "errorArray", parser.getErrorsAsIData());
			if (validate)
				ValuesEmulator.put(pipeline, "isValid", parser.hasErrors() ? "false" : "true");
		}
		catch (ServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			cur.destroy();
		}
	}

	/**
	 * The flat file schema of a transaction: name, standard, version give
	 * ffSchemaName "EDIFFSchema.&lt;standard&gt;.V&lt;version&gt;:T&lt;name&gt;".
	 */
	public static final void getEDIFFSchemaName(IData pipeline)
		throws ServiceException
	{
		String name = ValuesEmulator.getString(pipeline, "name");
		String standard = ValuesEmulator.getString(pipeline, "standard");
		String version = ValuesEmulator.getString(pipeline, "version");
		ValuesEmulator.put(pipeline, "ffSchemaName", "EDIFFSchema." + standard + ".V" + version + ":T" + name);
	}
}
