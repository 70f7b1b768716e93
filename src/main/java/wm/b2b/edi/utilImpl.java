/*
 * Implements EDI utility services that work on the pipeline: convertToValues parses EDI data with
 * a flat file schema, installEnvelopeSchemas builds envelope schemas from SEF files, and
 * generateFA builds an X12 997 or EDIFACT CONTRL acknowledgement for an inbound interchange.
 * generateFA cuts the interchange into segments with segments, cut, fld and comp. It checks each
 * transaction in check by invoking getEDIFFSchemaName and the wm.b2b.edi convertToValues service,
 * folds statuses upward with worse and childStatus, and may wrap its result with addICEnvelope or
 * addICEnvelopeEDIFACT. Those two envelope services share delim, count, number and fromTable for
 * delimiters, trailer counts and control numbers.
 */
package wm.b2b.edi;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.BuildRec;
import com.wm.ff.parse.BuildUtil;
import com.wm.ff.parse.DelimiterExtractorContainer;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeExtractorImpl;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.Parser;
import com.wm.ff.parse.interfaces;
import com.wm.lang.ns.NSName;
import wm.b2b.editn.db.CntrlNumDBOps;
import wm.b2b.editn.db.DBConst;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Services of the folder wm.b2b.edi.util that have no class of their own.
 */
public final class utilImpl
{
	/**
	 * A shared instance with factory and cast helpers; every method shown here is static, so the
	 * instance carries no state.
	 */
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
	 * errorArray and/or into the records; maxErrors limits them. flags:
	 * reportUnexpectedSegments, addRecordCount, detailedErrors, skipToFirstRecord.
	 */
	public static final void convertToValues(IData pipeline)
		throws ServiceException
	{
		IDataCursor cur = pipeline.getCursor();
		try
		{
			Parser parser = null;
			// A parser left in the pipeline by an earlier iterating call is taken first, from
			// ffIterator and then ediObject. When one is found, the whole setup block below is
			// skipped, so schema, encoding, flags and maxErrors of this call have no effect; only
			// returnErrors and validate are read again for the outputs.
			if (cur.first("ffIterator"))
				parser = (Parser)cur.getValue();
			if (parser == null && cur.first("ediObject"))
				parser = (Parser)cur.getValue();
			String returnErrors = ValuesEmulator.getString(pipeline, "returnErrors");
			// Unset returnErrors means asArray, so callers get errorArray by default.
			if (returnErrors == null)
				returnErrors = "asArray";
			boolean validate = "true".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "validate"));
			if (parser == null)
			{
				String name = ValuesEmulator.getString(pipeline, "EDIFFSchema");
				IData tmpl = (IData)ValuesEmulator.get(pipeline, "EDItemplate");
				// EDIFFSchema wins; templateName of EDItemplate is used only when EDIFFSchema is
				// null or blank.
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
				// A String is turned into bytes with the chosen encoding; byte[] and InputStream
				// data are handed to the parser unchanged.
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
				// keepResults and skipWhiteSpace default to true: only the exact text "false" (any
				// case) turns them off.
				parser.setKeepResults(!"false".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "keepResults")));
				parser.setValidation(validate);
				parser.setErrorsInStruct(returnErrors.equals("inResults") || returnErrors.equals("both"));
				parser.setIsNullable("true".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "createIfNull")));
				parser.setSkipWhiteSpace(!"false".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "skipWhiteSpace")));
				IData flags = (IData)ValuesEmulator.get(pipeline, "flags");
				parser.setReportUnexpectedSegments("true".equalsIgnoreCase(ValuesEmulator.getString(flags, "reportUnexpectedSegments")));
				parser.setAddRecordCount("true".equalsIgnoreCase(ValuesEmulator.getString(flags, "addRecordCount")));
				parser.setDetailSyntaxErrors("true".equalsIgnoreCase(ValuesEmulator.getString(flags, "detailedErrors")));
				// Errors are reported at start only when skipToFirstRecord is explicitly "false";
				// leaving it unset behaves like "true".
				parser.setReportErrorsAtStart("false".equalsIgnoreCase(ValuesEmulator.getString(flags, "skipToFirstRecord")));
				String max = ValuesEmulator.getString(pipeline, "maxErrors");
				try
				{
					// A blank maxErrors leaves the parser's limit alone; text that is not an
					// integer, such as "ten", ends the call with a ServiceException.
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
				// Each delimiter slot holds -1 when the data had none of that kind; such a slot
				// becomes null rather than a character.
				int[] d = parser.getDelimiters();
				IData delims = IDataFactory.create(new Object[][] {
					{"record", d[0] == -1 ? null : String.valueOf((char)d[0])},
					{"field", d[1] == -1 ? null : String.valueOf((char)d[1])},
					{"subfield", d[2] == -1 ? null : String.valueOf((char)d[2])},
					{"release", d[3] == -1 ? null : String.valueOf((char)d[3])}});
				// Only the ISA record, else the UNB record, receives @delimiters; when the record
				// repeats, only the first occurrence gets them, and other data gets none.
				Object env = ValuesEmulator.get(values, "ISA");
				if (env == null)
					env = ValuesEmulator.get(values, "UNB");
				if (env instanceof IData[])
					env = ((IData[])env)[0];
				if (env instanceof IData)
					ValuesEmulator.put((IData)env, "@delimiters", delims);
				ValuesEmulator.put(pipeline, "EDIValues", values);
			}
			// Once the parser is done both keys are removed, so the next call builds a new parser;
			// otherwise the same parser is stored under both names for the caller to pass back.
			if (parser.isDone())
			{
				ValuesEmulator.remove(pipeline, "ffIterator");
				ValuesEmulator.remove(pipeline, "ediObject");
			}
			else
			{
				ValuesEmulator.put(pipeline, "ffIterator", parser);
				ValuesEmulator.put(pipeline, "ediObject", parser);
			}
			// Any returnErrors value other than asArray or both, for example inResults, leaves
			// errorArray out.
			if (returnErrors.equals("asArray") || returnErrors.equals("both"))
				ValuesEmulator.put(pipeline, "errorArray", parser.getErrorsAsIData());
			if (validate)
				ValuesEmulator.put(pipeline, "isValid", parser.hasErrors() ? "false" : "true");
		}
		catch (ServiceException e)
		{
			// ServiceExceptions pass through unchanged; every other failure is wrapped so the
			// service throws only ServiceException.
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
		// Plain concatenation: name 850, standard X12, version 4010 give
		// "EDIFFSchema.X12.V4010:T850"; a missing input appears as the text "null".
		ValuesEmulator.put(pipeline, "ffSchemaName", "EDIFFSchema." + standard + ".V" + version + ":T" + name);
	}

	/**
	 * Entries without a colon are node names placed under wm.b2b.edi.EDIFFSchema; entries with a
	 * colon are already full schema names.
	 */
	static final String[] ENVELOPE_SCHEMAS = {"ICS4X12_large", "ICS4UNEDIFACTDEF_large",
		"EDIFFSchema.UNEDIFACT.envelope:V3", "EDIFFSchema.UNEDIFACT.envelope:V4"};
	/**
	 * Source of control numbers when none is given (see number).
	 */
	static final Random random = new Random();

	/**
	 * Startup service: builds the interchange envelope schemas
	 * wm.b2b.edi.EDIFFSchema:ICS4X12_large and :ICS4UNEDIFACTDEF_large, and the
	 * EDIFACT header schemas EDIFFSchema.UNEDIFACT.envelope:V3 and :V4 (UNB and
	 * UNG alone, each with its own dictionary), from the SEF files in the
	 * package's resources folder, where they are not there yet.
	 * Fields of the ID type are kept as {code}, as in 4.x templates.
	 */
	public static final void installEnvelopeSchemas(IData pipeline)
		throws ServiceException
	{
		try
		{
			for (int i = 0; i < ENVELOPE_SCHEMAS.length; i++)
			{
				// For "ICS4X12_large" this gives schema "wm.b2b.edi.EDIFFSchema:ICS4X12_large"
				// with the shared dictionary "wm.b2b.edi.EDIFFSchema:dictionary". For
				// "EDIFFSchema.UNEDIFACT.envelope:V3" it gives that name with its own dictionary
				// "EDIFFSchema.UNEDIFACT.envelope.V3:dictionary".
				boolean ics = ENVELOPE_SCHEMAS[i].indexOf(':') < 0;
				String name = ics ? "wm.b2b.edi.EDIFFSchema:" + ENVELOPE_SCHEMAS[i] : ENVELOPE_SCHEMAS[i];
				String dict = ics ? "wm.b2b.edi.EDIFFSchema:dictionary" : name.replace(':', '.') + ":dictionary";
				// An existing schema is left as it is, so the startup service can run every time
				// without rebuilding.
				if (NodeUtil.getDocument(name) != null)
					continue;
				// The SEF file name is the entry with ':' turned into '.', e.g.
				// resources/EDIFFSchema.UNEDIFACT.envelope.V3.sef under the WmEDI package
				// directory.
				File sef = new File(Server.getResources().getPackageDir("WmEDI"), "resources/" + ENVELOPE_SCHEMAS[i].replace(':', '.') + ".sef");
				BufferedReader reader = new BufferedReader(new FileReader(sef));
				try
				{
					new BuildRec(reader, "ICS", ics, true, dict, null, true, name, null).save("WmEDI");
				}
				finally
				{
					// The reader is closed even when building or saving fails.
					reader.close();
				}
				// A builder on the same dictionary collects the composite definitions made below;
				// they are stored only by saveTarget after all records are done.
				BuildUtil util = new BuildUtil(dict, null, true);
				// The schema just saved is loaded again so its record fields can be rewritten in
				// place.
				DocumentDefinition dd = NodeUtil.getDocument(name);
				interfaces.NodeContainerIterator it = dd.getNodeUsageContainer().getContainerIterator();
				while (it.next())
				{
					NodeDefinition rec = it.getNodeUsage().getRelatedNode();
					NodeUsage[] fields = rec.getNodeUsages();
					for (int f = 0; f < fields.length; f++)
					{
						String fn = fields[f].getName();
						// Only fields read by the ID extractor or of the ID data type are
						// rewritten; all other fields keep their definition.
						if (!(fields[f].getExtractor() instanceof NodeExtractorImpl.IDNodeExtractor)
							&& fields[f].getRelatedNode().getDataType() != BuildRec.getDataType("ID"))
							continue;
						// Builds a composite named after the field whose single child "code" takes
						// component 0, giving the {code} shape.
						NodeUsage code = new NodeUsage(fn, (short)2, NSName.create(dict), true, 1, 1, false);
						code.setName("code");
						code.setExtractor(new NodeExtractorImpl.NthFieldExtractor(0));
						NodeDefinition comp = new NodeDefinition((short)1);
						comp.setNodeUsages(new NodeUsage[] {code});
						util.addToTarget(fn, comp);
						// The field becomes a reference to that composite, read at the position
						// taken from the field name's last two characters, e.g. "ISA05" gives 5. A
						// field name not ending in two digits makes parseInt throw, which ends the
						// service.
						fields[f] = new NodeUsage(fn, (short)1, NSName.create(dict), true, 1, 1, false);
						fields[f].setExtractor(new NodeExtractorImpl.CompositeExtractor(
							Integer.parseInt(fn.substring(fn.length() - 2))));
					}
					// The edited array is written back to the record so the changed usages take
					// effect.
					rec.setNodeUsages(fields);
				}
				util.saveTarget();
				// Registers the rewritten definition under the schema name in WmEDI so later
				// lookups see the composite fields.
				NodeUtil.addDocument(name, "WmEDI", dd);
			}
		}
		catch (Exception e)
		{
			// Because the loop runs inside the try, a failure on one schema also skips the schemas
			// after it.
			throw new ServiceException(e);
		}
	}

	/** The segments of an interchange: each a String[] of its fields, the raw text last. */
	static List segments(String data, int[] d)
	{
		List segs = new ArrayList();
		// A leading UNA service string advice is skipped: "UNA" plus its six service characters
		// make 9 characters.
		int i = data.trim().startsWith("UNA") ? data.indexOf("UNA") + 9 : 0;
		StringBuffer rec = new StringBuffer();
		// The loop runs one step past the end, where a record delimiter is fed in, so a last
		// segment without a terminator is still emitted.
		for (; i <= data.length(); i++)
		{
			char c = i < data.length() ? data.charAt(i) : (char)d[0];
			// A release character and the character after it are both kept, so an escaped
			// delimiter never ends the segment. When the data has no release character, d[3] is
			// -1, which no char equals, so this branch never runs.
			if (c == d[3] && i + 1 < data.length())
				rec.append(c).append(data.charAt(++i));
			else if (c == d[0])
			{
				String raw = rec.toString().trim();
				rec.setLength(0);
				// Segments are trimmed, so line breaks between segments vanish and empty segments
				// are dropped.
				if (raw.length() == 0)
					continue;
				List f = cut(raw, d[1], d[3]);
				// The raw segment text goes last, e.g. "ST*850*0001" with '*' gives {"ST", "850",
				// "0001", "ST*850*0001"}.
				f.add(raw);
				segs.add(f.toArray(new String[f.size()]));
			}
			else
				rec.append(c);
		}
		return segs;
	}

	/** s split at sep outside releases. */
	static List cut(String s, int sep, int release)
	{
		List parts = new ArrayList();
		int start = 0;
		for (int i = 0; i < s.length(); i++)
		{
			// A release character skips the next character, so it is never a split point, and both
			// stay in the part: "A:B?:C" with ':' and '?' gives ["A", "B?:C"].
			if (s.charAt(i) == release)
				i++;
			else if (s.charAt(i) == sep)
			{
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}
		// The text after the last separator is always added, so the result has at least one part;
		// an empty string gives [""].
		parts.add(s.substring(start));
		return parts;
	}

	/** Field i of segment seg (the raw text is not a field), else "". */
	static String fld(String[] seg, int i)
	{
		// Index 0 is the tag, so fld(isa, 13) is ISA13. The last array slot holds the raw text and
		// is excluded; a null segment or a position past the fields gives "".
		return seg != null && i < seg.length - 1 ? seg[i] : "";
	}

	/** Component i of a composite field. */
	static String comp(String field, int i, int[] d)
	{
		List c = cut(field, d[2], d[3]);
		// Components are cut at the subfield delimiter; a position past the last component gives
		// "".
		return i < c.size() ? (String)c.get(i) : "";
	}

	/** A, E, P or R for a rejection rule's value; unknown values reject. */
	static String ruleStatus(String rule)
	{
		if ("Accepted".equals(rule))
			return "A";
		if ("Accepted, But Errors Were Noted".equals(rule))
			return "E";
		if ("Partially Accepted".equals(rule))
			return "P";
		// Null or any unknown rule text falls through to R.
		return "R";
	}

	/** The worse of two statuses: A, E, P, R in rising order. */
	static String worse(String a, String b)
	{
		// Ranks by position in "AEPR", e.g. worse("E", "P") is "P"; equal statuses return a.
		return "AEPR".indexOf(a) >= "AEPR".indexOf(b) ? a : b;
	}

	/** The status of a group (or interchange) from those of its children. */
	static String childStatus(List statuses, String childRejected)
	{
		int rejected = 0;
		String s = "A";
		for (int i = 0; i < statuses.size(); i++)
		{
			String c = (String)statuses.get(i);
			if ("R".equals(c))
				rejected++;
			else
				s = worse(s, c);
		}
		// All children rejected makes R. Some rejected merges the rule of childRejected into the
		// status of the rest. Example: [A, R, E] with "Partially Accepted" gives worse(E, P) = P.
		// An empty list stays A.
		if (rejected > 0)
			s = rejected == statuses.size() ? "R" : worse(s, ruleStatus(childRejected));
		return s;
	}

	/**
	 * A blank number is replaced by a random one from 1 to 999999999. With leadingZero it is
	 * padded to len, e.g. "42" with 9 gives "000000042"; longer values are left at their length.
	 */
	static String number(String ctl, boolean leadingZero, int len)
	{
		if (ctl == null || ctl.trim().length() == 0)
			ctl = String.valueOf(1 + random.nextInt(999999999));
		ctl = ctl.trim();
		while (leadingZero && ctl.length() < len)
			ctl = "0" + ctl;
		return ctl;
	}

	/**
	 * Captures the name that follows "record" or "field" in an error message, e.g. the segment or
	 * element the parser names.
	 */
	static final Pattern ERROR_NODE = Pattern.compile("(?:record|Record|field|Field) (\\S+)");

	/**
	 * One transaction (X12 ST..SE, EDIFACT UNH..UNT) of an inbound interchange,
	 * checked against its flat file schema.
	 */
	static final class Txn
	{
		/**
		 * segs holds the transaction's segments from header to trailer. codes holds
		 * transaction-level error codes, of which the 997 writes up to five and CONTRL one.
		 */
		List segs = new ArrayList();
		String status = "A";
		List codes = new ArrayList();
		List notes = new ArrayList(); // {segment id, position, element position or null, error code}
	}

	/** A group with its transactions; the interchange's own transactions are in a group without header. */
	static final class Grp
	{
		/**
		 * head and trail stay null for the group that holds transactions sent outside any group.
		 */
		String[] head;
		String[] trail;
		List txns = new ArrayList();
		String status;
		List codes = new ArrayList();
	}

	/**
	 * Checks txn against EDIFFSchema.&lt;std&gt;.V&lt;version&gt;:T&lt;name&gt;, giving it the
	 * envelope segments of its interchange so that either kind of schema reads it.
	 */
	static void check(Txn txn, List before, List after, String std, String version, String name,
		boolean x12, int[] d, String encoding, IData pipeline)
		throws Exception
	{
		// The schema name is got by invoking the getEDIFFSchemaName service, so check relies on
		// that service's naming.
		IData p = IDataFactory.create(new Object[][] {{"name", name}, {"standard", std}, {"version", version}});
		Service.doInvoke("wm.b2b.edi.util", "getEDIFFSchemaName", p);
		String schema = ValuesEmulator.getString(p, "ffSchemaName");
		// A transaction with no schema is rejected with code 1 (X12) or 17 (EDIFACT) and is not
		// parsed.
		if (NodeUtil.getDocument(schema) == null)
		{
			txn.status = "R";
			txn.codes.add(x12 ? "1" : "17");
			return;
		}
		// Rebuilds parseable text from the raw segments: interchange header, group header if any,
		// the transaction, then the trailers made by the caller.
		StringBuffer sb = new StringBuffer();
		List all = new ArrayList(before);
		all.addAll(txn.segs);
		all.addAll(after);
		for (int i = 0; i < all.size(); i++)
		{
			String[] seg = (String[])all.get(i);
			sb.append(seg[seg.length - 1]).append((char)d[0]);
		}
		if (!x12)
			sb.insert(0, "UNA" + (char)d[2] + (char)d[1] + "." + (char)(d[3] == -1 ? ' ' : d[3]) + " " + (char)d[0]);
		p = IDataFactory.create(new Object[][] {{"EDIFFSchema", schema}, {"edidata", sb.toString()},
			{"encoding", encoding}, {"validate", "true"}, {"returnErrors", "asArray"}});
		Service.doInvoke("wm.b2b.edi", "convertToValues", p);
		IData[] errors = (IData[])ValuesEmulator.get(p, "errors");
		for (int i = 0; errors != null && i < errors.length; i++)
		{
			String code = ValuesEmulator.getString(errors[i], "errorCode");
			// Subtracting the envelope segments before the transaction makes position 1 the
			// transaction header.
			int pos = Integer.parseInt(ValuesEmulator.getString(errors[i], "recordNumber")) - before.size();
			Matcher m = ERROR_NODE.matcher(ValuesEmulator.getString(errors[i], "errorMessage"));
			String node = m.find() ? m.group(1) : "";
			String ref = ValuesEmulator.getString(errors[i], "reference");
			// Only errors whose reference path runs through ST or UNH belong to this transaction;
			// errors in the surrounding envelope are skipped.
			if ((ref + "/").indexOf(x12 ? "/ST/" : "/UNH/") < 0)
				continue; // the envelope around it is not this transaction's
			String step = ref.substring(ref.lastIndexOf('/') + 1);
			// The segment tag is taken from the transaction at that position when the position is
			// inside it, else the last step of the reference path is used.
			String seg = pos >= 1 && pos <= txn.segs.size() ? ((String[])txn.segs.get(pos - 1))[0] : step;
			String elem = null;
			String err;
			if ("10".equals(code))
			{
				seg = node;
				err = x12 ? "3" : "13";
			}
			else if ("11".equals(code))
			{
				seg = step;
				err = x12 ? "5" : "35";
			}
			else if ("15".equals(code))
				err = x12 ? "2" : "15";
			else
			{
				// Element position comes from the node's last two digits without a leading zero.
				// Inside a composite, the composite's position from the step is put first with the
				// subfield delimiter, e.g. step ending "04", node ending "02" and ':' give "4:2".
				String tail = node.substring(Math.max(0, node.length() - 2)).replaceFirst("^0", "");
				elem = step.equals(seg) ? tail
					: step.substring(step.length() - 2).replaceFirst("^0", "") + (char)d[2] + tail;
				// Parser codes 12 and 13 map to their own X12 and EDIFACT codes; every other
				// element-level code maps to 4 (X12) or 40 (EDIFACT).
				err = "12".equals(code) ? (x12 ? "1" : "13") : "13".equals(code) ? (x12 ? "5" : "39") : (x12 ? "4" : "40");
			}
			// Notes are {segment tag, position in the transaction, element position or null for a
			// segment error, error code}.
			txn.notes.add(new String[] {seg, String.valueOf(pos), elem, err});
		}
		if (!txn.notes.isEmpty())
		{
			// Any note lowers the status to the rule of syntaxErrorStatus; only X12 also gets
			// transaction code 5.
			txn.status = worse(txn.status, ruleStatus(ValuesEmulator.getString(pipeline, "syntaxErrorStatus")));
			if (x12)
				txn.codes.add("5");
		}
	}

	/**
	 * Generates the functional acknowledgement (X12 997, EDIFACT CONTRL) of the
	 * interchange edidata (String or InputStream in encoding). Each transaction is
	 * checked against its flat file schema; a transaction with errors gets the
	 * status of syntaxErrorStatus, one whose trailer count or control number does not
	 * match the header that of logicalErrorStatus, one without schema or trailer R.
	 * A group or interchange is R when all its children are, else the worst status
	 * of those accepted, or childTransactionRejectedStatus when some are rejected.
	 * FALevel Default reports groups (X12 AK1/AK9) or the interchange (UCI),
	 * TransactionSet also each transaction (AK2/AK5, UCF/UCM), Segment also the
	 * segments in error (AK3, UCS), Element also the elements (AK4, UCD).
	 * addGroups puts the FA into a group (GS/UNG), addICEnvelopes into an
	 * interchange from the inbound one with sender and receiver swapped.
	 * generateControlNumber FromInboundDocument takes the inbound control numbers,
	 * else new ones are made (with ctlNumberWleadingZero padded to 9 digits).
	 * MessageIdentifier {S00902, S00903, S00904} gives the CONTRL version (D:3:UN).
	 * Output: outDocument (String[] of the FA) and Envelope
	 * {ControlNumber, Status, Group[]{ControlNumber, Status, Transaction[]{Status}},
	 * Transaction[]{Status}} with the inbound control numbers.
	 */
	public static final void generateFA(IData pipeline)
		throws ServiceException
	{
		try
		{
			String encoding = ValuesEmulator.getString(pipeline, "encoding");
			if (encoding == null || encoding.trim().length() == 0)
				encoding = templateMgr.getEncoding();
			Object o = ValuesEmulator.get(pipeline, "edidata");
			String data;
			// A stream is read to its end and decoded with encoding; a String is used as is.
			if (o instanceof InputStream)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = ((InputStream)o).read(buf)) > 0;)
					bytes.write(buf, 0, n);
				data = new String(bytes.toByteArray(), encoding);
			}
			else if (o instanceof String)
				data = (String)o;
			else
				throw new ServiceException("edidata is missing or not a String or InputStream");
			// Delimiters are found in the data itself and used for both parsing and writing the
			// FA.
			int[] d = DelimiterExtractorContainer.getEDIExtractor().getDelimiters(data);
			List segs = segments(data, d);
			String[] ic = segs.isEmpty() ? null : (String[])segs.get(0);
			// The first segment decides the standard; anything other than ISA or UNB is refused.
			boolean x12 = ic != null && ic[0].equals("ISA");
			if (ic == null || !x12 && !ic[0].equals("UNB"))
				throw new ServiceException("edidata is not an X12 or EDIFACT interchange");
			String level = ValuesEmulator.getString(pipeline, "FALevel");
			// Element 3, Segment 2, TransactionSet 1; any other value, null included, means 0
			// (Default).
			int lvl = "Element".equals(level) ? 3 : "Segment".equals(level) ? 2 : "TransactionSet".equals(level) ? 1 : 0;
			String logical = ruleStatus(ValuesEmulator.getString(pipeline, "logicalErrorStatus"));
			String childRejected = ValuesEmulator.getString(pipeline, "childTransactionRejectedStatus");
			boolean inbound = "FromInboundDocument".equals(ValuesEmulator.getString(pipeline, "generateControlNumber"));
			boolean zero = "true".equals(ValuesEmulator.getString(pipeline, "ctlNumberWleadingZero"));

			// read the envelope, check every transaction
			List groups = new ArrayList();
			// top collects transactions outside any group; it is not in groups, so it is handled
			// apart below.
			Grp top = new Grp();
			Grp grp = top;
			Txn txn = null;
			String[] icTrail = null;
			// Starts at 1 because segment 0 is the interchange header already read.
			for (int i = 1; i < segs.size(); i++)
			{
				String[] seg = (String[])segs.get(i);
				String tag = seg[0];
				// While a transaction is open, every segment but its trailer is added to it, group
				// and interchange trailers included. A new header inside it means the trailer is
				// missing: the open transaction is rejected with code 2/13 and the header falls
				// through to start a new one.
				if (txn != null && !tag.equals(x12 ? "SE" : "UNT"))
				{
					txn.segs.add(seg);
					if (!tag.equals(x12 ? "ST" : "UNH"))
						continue;
					txn.status = "R";
					txn.codes.add(x12 ? "2" : "13");
					txn = null;
				}
				if (tag.equals(x12 ? "GS" : "UNG"))
				{
					grp = new Grp();
					grp.head = seg;
					groups.add(grp);
				}
				else if (tag.equals(x12 ? "ST" : "UNH"))
				{
					txn = new Txn();
					txn.segs.add(seg);
					grp.txns.add(txn);
				}
				else if (tag.equals(x12 ? "SE" : "UNT"))
				{
					// A trailer with no open transaction is ignored.
					if (txn == null)
						continue;
					txn.segs.add(seg);
					String[] head = (String[])txn.segs.get(0);
					String std = x12 ? "X12" : "UNEDIFACT";
					// X12 takes the version from GS08; EDIFACT takes component 2 of UNH02, e.g.
					// "ORDERS:D:96A:UN" gives "96A".
					String version = x12 ? fld(grp.head, 8) : comp(fld(head, 2), 2, d);
					if (x12)
						version = version.length() > 6 ? version.substring(2, 6) : version.length() > 2 ? version.substring(2) : version;
					List before = new ArrayList();
					before.add(ic);
					List after = new ArrayList();
					if (grp.head != null)
					{
						before.add(grp.head);
						// Trailers are made up to close the envelope, each with count 1 and the
						// header's control number, so the schema parse sees a complete
						// interchange.
						after.add(new String[] {x12 ? "GE" : "UNE", "1", fld(grp.head, x12 ? 6 : 5),
							(x12 ? "GE" : "UNE") + (char)d[1] + "1" + (char)d[1] + fld(grp.head, x12 ? 6 : 5)});
					}
					after.add(new String[] {x12 ? "IEA" : "UNZ", "1", fld(ic, x12 ? 13 : 5),
						(x12 ? "IEA" : "UNZ") + (char)d[1] + "1" + (char)d[1] + fld(ic, x12 ? 13 : 5)});
					// X12 transaction names come from ST01; EDIFACT names from component 0 of
					// UNH02, e.g. "ORDERS".
					check(txn, before, after, std, version, x12 ? fld(head, 1) : comp(fld(head, 2), 0, d),
						x12, d, encoding, pipeline);
					// The trailer count must equal all segments from header to trailer, both
					// included. The trailer control number must equal the header's (ST02, or UNH01
					// for EDIFACT).
					if (!fld(seg, 1).equals(String.valueOf(txn.segs.size())) || !fld(seg, 2).equals(fld(head, x12 ? 2 : 1)))
					{
						txn.status = worse(txn.status, logical);
						// When both differ, the control number code wins over the count code.
						txn.codes.add(!fld(seg, 2).equals(fld(head, x12 ? 2 : 1)) ? (x12 ? "3" : "12") : (x12 ? "4" : "16"));
					}
					txn = null;
				}
				else if (tag.equals(x12 ? "GE" : "UNE"))
				{
					// A group trailer closes the group and later segments go back to top; a
					// trailer outside any group is set on top.
					grp.trail = seg;
					grp = top;
				}
				else if (tag.equals(x12 ? "IEA" : "UNZ"))
					icTrail = seg;
			}
			// A transaction still open at the end of the data has no trailer and is rejected.
			if (txn != null)
			{
				txn.status = "R";
				txn.codes.add(x12 ? "2" : "13");
			}

			// statuses of groups and interchange
			List icStatuses = new ArrayList();
			IData[] gOut = new IData[groups.size()];
			for (int g = 0; g < groups.size(); g++)
			{
				grp = (Grp)groups.get(g);
				List st = new ArrayList();
				IData[] tOut = new IData[grp.txns.size()];
				for (int t = 0; t < grp.txns.size(); t++)
				{
					st.add(((Txn)grp.txns.get(t)).status);
					tOut[t] = IDataFactory.create(new Object[][] {{"Status", st.get(t)}});
				}
				grp.status = childStatus(st, childRejected);
				String ctl = fld(grp.head, x12 ? 6 : 5);
				// Only the first problem found is coded: a missing trailer, then a control number
				// mismatch, then a wrong transaction count.
				if (grp.trail == null)
					grp.codes.add(x12 ? "3" : "13");
				else if (!fld(grp.trail, 2).equals(ctl))
					grp.codes.add(x12 ? "4" : "12");
				else if (!fld(grp.trail, 1).equals(String.valueOf(grp.txns.size())))
					grp.codes.add(x12 ? "5" : "16");
				if (!grp.codes.isEmpty())
					grp.status = worse(grp.status, grp.trail == null ? "R" : logical);
				icStatuses.add(grp.status);
				gOut[g] = IDataFactory.create(new Object[][] {{"ControlNumber", ctl}, {"Status", grp.status}});
				if (lvl > 0)
					ValuesEmulator.put(gOut[g], "Transaction", tOut);
			}
			IData[] tOut = new IData[top.txns.size()];
			for (int t = 0; t < top.txns.size(); t++)
			{
				// Transactions outside groups count directly toward the interchange status.
				icStatuses.add(((Txn)top.txns.get(t)).status);
				tOut[t] = IDataFactory.create(new Object[][] {{"Status", ((Txn)top.txns.get(t)).status}});
			}
			String icStatus = childStatus(icStatuses, childRejected);
			// A missing interchange trailer rejects the interchange whatever its children's
			// statuses are.
			if (icTrail == null)
				icStatus = "R";
			IData env = IDataFactory.create(new Object[][] {{"ControlNumber", fld(ic, x12 ? 13 : 5)}, {"Status", icStatus}});
			// X12 always reports groups; EDIFACT reports them only from TransactionSet level up.
			if (x12 || lvl > 0)
				ValuesEmulator.put(env, "Group", gOut);
			if (lvl > 0 && tOut.length > 0)
				ValuesEmulator.put(env, "Transaction", tOut);

			// the FA
			String rs = String.valueOf((char)d[0]);
			String fs = String.valueOf((char)d[1]);
			Date now = new Date();
			boolean addGroups = "true".equals(ValuesEmulator.getString(pipeline, "addGroups"));
			StringBuffer fa = new StringBuffer();
			int faCount = 0;
			String gctl;
			if (x12)
			{
				String[] first = groups.isEmpty() ? null : ((Grp)groups.get(0)).head;
				// A single control number is used for the FA group (and, in EDIFACT, the inbound
				// interchange's is taken when requested); an empty or missing source gives a
				// random one.
				gctl = number(inbound ? fld(first, 6) : null, zero, 9);
				// The FA group's sender and receiver are the inbound GS03 and GS02, swapped, with
				// the first group's version GS08.
				if (addGroups)
					fa.append("GS" + fs + "FA" + fs + fld(first, 3) + fs + fld(first, 2) + fs
						+ new SimpleDateFormat("yyyyMMdd").format(now) + fs + new SimpleDateFormat("HHmm").format(now)
						+ fs + gctl + fs + "X" + fs + fld(first, 8) + rs);
				for (int g = 0; g < groups.size(); g++)
				{
					grp = (Grp)groups.get(g);
					// Each 997 gets a four-digit control number: the inbound GS06, or the group's
					// order, e.g. group 1 gives "0001".
					String stctl = inbound ? number(fld(grp.head, 6), true, 4) : number(String.valueOf(g + 1), true, 4);
					List out = new ArrayList();
					out.add("ST" + fs + "997" + fs + stctl);
					out.add("AK1" + fs + fld(grp.head, 1) + fs + fld(grp.head, 6));
					// Accepted transactions are counted for AK9 even at level 0, where no AK2 to
					// AK5 are written.
					int accepted = 0;
					for (int t = 0; t < grp.txns.size(); t++)
					{
						txn = (Txn)grp.txns.get(t);
						if (!"R".equals(txn.status))
							accepted++;
						if (lvl == 0)
							continue;
						String[] head = (String[])txn.segs.get(0);
						out.add("AK2" + fs + fld(head, 1) + fs + fld(head, 2));
						for (int n = 0; lvl > 1 && n < txn.notes.size(); n++)
						{
							String[] note = (String[])txn.notes.get(n);
							boolean elem = note[2] != null;
							// AK3 leaves the loop identifier empty; an element error is written as
							// code 8 on AK3, with its own code on AK4 only at Element level.
							out.add("AK3" + fs + note[0] + fs + note[1] + fs + fs + (elem ? "8" : note[3]));
							if (elem && lvl > 2)
								out.add("AK4" + fs + note[2] + fs + fs + note[3]);
						}
						String ak5 = "AK5" + fs + txn.status;
						// AK5 takes at most five codes.
						for (int c = 0; c < txn.codes.size() && c < 5; c++)
							ak5 += fs + txn.codes.get(c);
						out.add(ak5);
					}
					// AK9 gives the group status, the count from GE01 (or the counted transactions
					// when there is no GE), the received count and the accepted count, then the
					// group's codes.
					String ak9 = "AK9" + fs + grp.status + fs + (grp.trail == null ? String.valueOf(grp.txns.size()) : fld(grp.trail, 1))
						+ fs + grp.txns.size() + fs + accepted;
					for (int c = 0; c < grp.codes.size(); c++)
						ak9 += fs + grp.codes.get(c);
					out.add(ak9);
					// SE counts every segment of this 997, SE itself included, hence out.size() +
					// 1.
					out.add("SE" + fs + (out.size() + 1) + fs + stctl);
					for (int n = 0; n < out.size(); n++)
						fa.append(out.get(n)).append(rs);
					// One 997 per inbound group; faCount becomes GE01.
					faCount++;
				}
				if (addGroups)
					fa.append("GE" + fs + faCount + fs + gctl + rs);
			}
			else
			{
				String ss = String.valueOf((char)d[2]);
				IData mi = (IData)ValuesEmulator.get(pipeline, "MessageIdentifier");
				// Missing parts of MessageIdentifier default to D, 3 and UN.
				String ver = ValuesEmulator.getString(mi, "S00902");
				String rel = ValuesEmulator.getString(mi, "S00903");
				String agency = ValuesEmulator.getString(mi, "S00904");
				gctl = number(inbound ? fld(ic, 5) : null, zero, 9);
				// The FA group's sender is the inbound receiver UNB03 and its receiver the inbound
				// sender UNB02; date and time are joined by the subfield delimiter.
				if (addGroups)
					fa.append("UNG" + fs + "CONTRL" + fs + fld(ic, 3) + fs + fld(ic, 2) + fs
						+ new SimpleDateFormat("yyMMdd").format(now) + ss + new SimpleDateFormat("HHmm").format(now)
						+ fs + gctl + fs + "UN" + fs + (ver == null ? "D" : ver) + ss + (rel == null ? "3" : rel) + rs);
				String ref = inbound ? fld(ic, 5) : number(null, zero, 9);
				List out = new ArrayList();
				out.add("UNH" + fs + ref + fs + "CONTRL" + ss + (ver == null ? "D" : ver) + ss + (rel == null ? "3" : rel)
					+ ss + (agency == null ? "UN" : agency));
				// UCI repeats the inbound UNB05, sender and receiver, with 4 when the interchange
				// is rejected, else 7, and code 13 when UNZ is missing.
				out.add("UCI" + fs + fld(ic, 5) + fs + fld(ic, 2) + fs + fld(ic, 3) + fs + ("R".equals(icStatus) ? "4" : "7")
					+ (icTrail == null ? fs + "13" : ""));
				// Groups come first and the groupless transactions last; only groups with a header
				// get a UCF, and UCF and UCM carry only their first code.
				List all = new ArrayList(groups);
				all.add(top);
				for (int g = 0; lvl > 0 && g < all.size(); g++)
				{
					grp = (Grp)all.get(g);
					if (grp.head != null)
						out.add("UCF" + fs + fld(grp.head, 5) + fs + fld(grp.head, 2) + fs + fld(grp.head, 3) + fs
							+ ("R".equals(grp.status) ? "4" : "7") + (grp.codes.isEmpty() ? "" : fs + grp.codes.get(0)));
					for (int t = 0; t < grp.txns.size(); t++)
					{
						txn = (Txn)grp.txns.get(t);
						String[] head = (String[])txn.segs.get(0);
						out.add("UCM" + fs + fld(head, 1) + fs + fld(head, 2) + fs + ("R".equals(txn.status) ? "4" : "7")
							+ (txn.codes.isEmpty() ? "" : fs + txn.codes.get(0)));
						for (int n = 0; lvl > 1 && n < txn.notes.size(); n++)
						{
							String[] note = (String[])txn.notes.get(n);
							// A segment error gives UCS with position and code; an element error
							// gives UCS with position only and, at Element level, UCD with code
							// and element position.
							if (note[2] == null)
								out.add("UCS" + fs + note[1] + fs + note[3]);
							else
							{
								out.add("UCS" + fs + note[1]);
								if (lvl > 2)
									out.add("UCD" + fs + note[3] + fs + note[2]);
							}
						}
					}
				}
				// All CONTRL content is one message; UNT counts its segments including itself, and
				// its reference repeats UNH01.
				out.add("UNT" + fs + (out.size() + 1) + fs + ref);
				for (int n = 0; n < out.size(); n++)
					fa.append(out.get(n)).append(rs);
				if (addGroups)
					fa.append("UNE" + fs + "1" + fs + gctl + rs);
			}

			String text = fa.toString();
			if ("true".equals(ValuesEmulator.getString(pipeline, "addICEnvelopes")))
			{
				// The envelope is written with the inbound delimiters; a missing release character
				// stays null.
				IData delims = IDataFactory.create(new Object[][] {{"record", rs}, {"field", fs},
					{"subfield", String.valueOf((char)d[2])}, {"release", d[3] == -1 ? null : String.valueOf((char)d[3])}});
				IData p;
				if (x12)
				{
					// Sender and receiver with their qualifiers are swapped: the inbound ISA08
					// becomes the receiver and ISA06 the sender.
					p = IDataFactory.create(new Object[][] {{"documents", new String[] {text}},
						{"receiver", fld(ic, 6)}, {"receiverQual", fld(ic, 5)}, {"sender", fld(ic, 8)},
						{"senderQual", fld(ic, 7)}, {"authQual", fld(ic, 1)}, {"authInfo", fld(ic, 2)},
						{"securityQual", fld(ic, 3)}, {"securityInfo", fld(ic, 4)}, {"ctlVersion", fld(ic, 12)},
						{"repSeparator", fld(ic, 11)}, {"testIndicator", fld(ic, 15)}, {"delimiters", delims}});
					if (inbound)
						ValuesEmulator.put(p, "ctlNumber", fld(ic, 13));
					Service.doInvoke("wm.b2b.edi.util", "addICEnvelope", p);
				}
				else
				{
					String s1 = fld(ic, 1);
					// EDIFACT sender and receiver are swapped the same way: the receiver comes
					// from the components of UNB02 and the sender from UNB03.
					p = IDataFactory.create(new Object[][] {{"documents", new String[] {text}},
						{"receiverId", comp(fld(ic, 2), 0, d)}, {"receiverQual", comp(fld(ic, 2), 1, d)},
						{"routingAddress", comp(fld(ic, 2), 2, d)},
						{"senderId", comp(fld(ic, 3), 0, d)}, {"senderQual", comp(fld(ic, 3), 1, d)},
						{"reverseRoute", comp(fld(ic, 3), 2, d)},
						{"syntaxId", comp(s1, 0, d)}, {"syntaxVersion", comp(s1, 1, d)},
						{"directoryVersionNumber", comp(s1, 2, d)}, {"characterEncoding", comp(s1, 3, d)},
						{"syntaxReleaseNumber", comp(s1, 4, d)}, {"applReference", "CONTRL"},
						{"testIndicator", fld(ic, 11)}, {"ctlNumberWleadingZero", zero ? "true" : "false"},
						{"delimiters", delims}});
					if (inbound)
						ValuesEmulator.put(p, "ICreference", fld(ic, 5));
					Service.doInvoke("wm.b2b.edi.util", "addICEnvelopeEDIFACT", p);
				}
				// The enveloped text replaces the bare FA.
				text = ValuesEmulator.getString(p, "outDocument");
			}
			// outDocument is always a one-element array and Envelope a one-element list.
			ValuesEmulator.put(pipeline, "outDocument", new String[] {text});
			ValuesEmulator.put(pipeline, "Envelope", new IData[] {env});
		}
		catch (ServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/** The delimiter of that kind from delimiters {record, field, subfield, release}, else dflt. */
	static String delim(IData delimiters, String kind, String dflt)
	{
		String s = ValuesEmulator.getString(delimiters, kind);
		// A null or empty delimiter falls back to dflt.
		return s == null || s.length() == 0 ? dflt : s;
	}

	/** The number of segments with that tag in the documents. */
	static int count(String[] documents, String tag, String rs, String fs)
	{
		int n = 0;
		for (int i = 0; documents != null && i < documents.length; i++)
		{
			// Splits at the literal record delimiter. A segment counts when its trimmed text
			// starts with the tag and the field delimiter, so "GS" does not match "GSX*".
			String[] segs = documents[i].split(Pattern.quote(rs));
			for (int s = 0; s < segs.length; s++)
				if (segs[s].trim().startsWith(tag + fs))
					n++;
		}
		return n;
	}

	/**
	 * The control number given under key; else, with ctlFromTable "true", the
	 * next one of the control number table for the sender and receiver, the
	 * standard, ctlVersion and the mode of testIndicator (T or 1 test, else
	 * production), group type ENVELOPE; else null.
	 */
	static String fromTable(IData pipeline, String key, String sid, String sq, String rid, String rq, String std)
		throws ServiceException
	{
		String ctl = ValuesEmulator.getString(pipeline, key);
		// A value under key, even an empty one, is returned as is; number later replaces a blank
		// one with a random one. Without ctlFromTable "true" the result is null.
		if (ctl != null || !"true".equals(ValuesEmulator.getString(pipeline, "ctlFromTable")))
			return ctl;
		String test = ValuesEmulator.getString(pipeline, "testIndicator");
		try
		{
			// Sender and receiver ids are trimmed before the lookup; test mode is chosen only for
			// testIndicator T or 1.
			return CntrlNumDBOps.getInstance().getNextControlNumber(ValuesEmulator.getString(pipeline, sid).trim(),
				ValuesEmulator.getString(pipeline, sq), ValuesEmulator.getString(pipeline, rid).trim(),
				ValuesEmulator.getString(pipeline, rq), std, "T".equals(test) || "1".equals(test) ? DBConst.PROD_MODE_TEST : DBConst.PROD_MODE_PRODUCTION,
				ValuesEmulator.getString(pipeline, "ctlVersion"), "ENVELOPE", true).toString();
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Puts the documents (X12 groups) into an interchange: ISA from sender,
	 * senderQual, receiver, receiverQual, authQual, authInfo, securityQual,
	 * securityInfo, repSeparator, ctlVersion, ctlNumber (else, with ctlFromTable,
	 * the table's next, else a new one, of 9 digits as ISA13 always is) and testIndicator,
	 * written with delimiters {record, field, subfield}; IEA counts the groups.
	 * Output: outDocument.
	 */
	public static final void addICEnvelope(IData pipeline)
		throws ServiceException
	{
		IData dl = (IData)ValuesEmulator.get(pipeline, "delimiters");
		// Defaults are ~ for records, * for fields and : for subfields.
		String rs = delim(dl, "record", "~");
		String fs = delim(dl, "field", "*");
		String[] docs = (String[])ValuesEmulator.get(pipeline, "documents");
		// ISA13 is always padded to 9 digits.
		String ctl = number(fromTable(pipeline, "ctlNumber", "sender", "senderQual", "receiver", "receiverQual", "X12"), true, 9);
		Date now = new Date();
		StringBuffer sb = new StringBuffer("ISA");
		// Each row is {pipeline key, width, default}: a missing or blank value takes the default,
		// e.g. no authQual gives "00", and is sized to the width by pad with "left".
		String[][] f = {{"authQual", "2", "00"}, {"authInfo", "10", ""}, {"securityQual", "2", "00"},
			{"securityInfo", "10", ""}, {"senderQual", "2", "ZZ"}, {"sender", "15", ""}, {"receiverQual", "2", "ZZ"},
			{"receiver", "15", ""}};
		for (int i = 0; i < f.length; i++)
		{
			String v = ValuesEmulator.getString(pipeline, f[i][0]);
			sb.append(fs).append(pad(v == null || v.trim().length() == 0 ? f[i][2] : v, Integer.parseInt(f[i][1]), "left"));
		}
		String rep = ValuesEmulator.getString(pipeline, "repSeparator");
		String ver = ValuesEmulator.getString(pipeline, "ctlVersion");
		String test = ValuesEmulator.getString(pipeline, "testIndicator");
		// ISA09 to ISA16: date yyMMdd, time HHmm, repetition separator (default U), version
		// (default 00401), control number, "0", test indicator (default P) and the subfield
		// delimiter.
		sb.append(fs).append(new SimpleDateFormat("yyMMdd").format(now)).append(fs)
			.append(new SimpleDateFormat("HHmm").format(now)).append(fs).append(rep == null ? "U" : rep)
			.append(fs).append(ver == null ? "00401" : ver).append(fs).append(ctl).append(fs).append("0")
			.append(fs).append(test == null ? "P" : test).append(fs).append(delim(dl, "subfield", ":")).append(rs);
		for (int i = 0; docs != null && i < docs.length; i++)
			sb.append(docs[i]);
		// IEA01 is the number of GS segments in the documents; IEA02 repeats ISA13.
		sb.append("IEA").append(fs).append(count(docs, "GS", rs, fs)).append(fs).append(ctl).append(rs);
		ValuesEmulator.put(pipeline, "outDocument", sb.toString());
	}

	/**
	 * Puts the documents (EDIFACT groups or messages) into an interchange UNB ..
	 * UNZ: S001 from syntaxId, syntaxVersion, directoryVersionNumber,
	 * characterEncoding, syntaxReleaseNumber; sender senderId:senderQual with
	 * reverseRoute or senderInternalId:senderInternalSubId, the receiver likewise
	 * (routingAddress); ICreference (else, with ctlFromTable, the table's next,
	 * else a new one), password:passwordQual,
	 * applReference, ackRequested, agreementId, testIndicator. UNA is written
	 * when the delimiters are not ' + : ?. Output: outDocument.
	 */
	public static final void addICEnvelopeEDIFACT(IData pipeline)
		throws ServiceException
	{
		IData dl = (IData)ValuesEmulator.get(pipeline, "delimiters");
		// Defaults are ' + : ?, the values for which no UNA is needed.
		String rs = delim(dl, "record", "'");
		String fs = delim(dl, "field", "+");
		String ss = delim(dl, "subfield", ":");
		String rl = delim(dl, "release", "?");
		String[] docs = (String[])ValuesEmulator.get(pipeline, "documents");
		// Leading zeros are added only when ctlNumberWleadingZero is "true".
		String ctl = number(fromTable(pipeline, "ICreference", "senderId", "senderQual", "receiverId", "receiverQual", "UNEDIFACT"),
			"true".equals(ValuesEmulator.getString(pipeline, "ctlNumberWleadingZero")), 9);
		Date now = new Date();
		// Each row is one UNB element and its entries its components. null entries are empty
		// places; rows 3 and 4 are filled below with date/time and the control reference.
		String[][] f = {
			{"syntaxId", "syntaxVersion", "directoryVersionNumber", "characterEncoding", "syntaxReleaseNumber"},
			{"senderId", "senderQual", "reverseRoute", null}, {"receiverId", "receiverQual", "routingAddress", null},
			{null}, {null}, {"password", "passwordQual"}, {"applReference"}, {null}, {"ackRequested"}, {"agreementId"},
			{"testIndicator"}};
		// A given internal id replaces the reverse route as third component and adds the internal
		// sub id as fourth.
		if (ValuesEmulator.getString(pipeline, "senderInternalId") != null)
			f[1] = new String[] {"senderId", "senderQual", "senderInternalId", "senderInternalSubId"};
		if (ValuesEmulator.getString(pipeline, "receiverInternalId") != null)
			f[2] = new String[] {"receiverId", "receiverQual", "receiverInternalId", "receiverInternalSubId"};
		String[] fields = new String[f.length];
		int last = 0;
		for (int i = 0; i < f.length; i++)
		{
			StringBuffer c = new StringBuffer();
			int end = 0;
			// Components are joined with the subfield delimiter, and end marks the length after
			// the last non-empty one, so trailing empties are cut while inner ones stay: "ABC",
			// "14" and empties give "ABC:14"; "ABC", empty, "RR" give "ABC::RR".
			for (int k = 0; k < f[i].length; k++)
			{
				String v = f[i][k] == null ? null : ValuesEmulator.getString(pipeline, f[i][k]);
				if (k > 0)
					c.append(ss);
				if (v != null && v.length() > 0)
				{
					c.append(v);
					end = c.length();
				}
			}
			fields[i] = c.substring(0, end);
		}
		fields[3] = new SimpleDateFormat("yyMMdd").format(now) + ss + new SimpleDateFormat("HHmm").format(now);
		fields[4] = ctl;
		StringBuffer sb = new StringBuffer();
		// UNA is written only when some delimiter differs from ' + : ?; the decimal mark is always
		// '.' and the reserved place a space.
		if (!"'".equals(rs) || !"+".equals(fs) || !":".equals(ss) || !"?".equals(rl))
			sb.append("UNA").append(ss).append(fs).append('.').append(rl).append(' ').append(rs);
		sb.append("UNB");
		// Trailing empty elements are left out of UNB; empty elements before the last filled one
		// stay as empty fields.
		for (int i = 0; i < fields.length; i++)
			if (fields[i].length() > 0)
				last = i;
		for (int i = 0; i <= last; i++)
			sb.append(fs).append(fields[i]);
		sb.append(rs);
		for (int i = 0; docs != null && i < docs.length; i++)
			sb.append(docs[i]);
		int n = count(docs, "UNG", rs, fs);
		// UNZ01 counts UNG groups when there are any, else UNH messages; UNZ02 repeats the control
		// reference.
		sb.append("UNZ").append(fs).append(n > 0 ? n : count(docs, "UNH", rs, fs)).append(fs).append(ctl).append(rs);
		ValuesEmulator.put(pipeline, "outDocument", sb.toString());
	}
}
