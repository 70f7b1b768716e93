package wm.b2b;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.edi.EDIBizDocEnvelope;
import com.wm.util.tspace.Reservation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import wm.b2b.editn.EDIDocTypeCommon;
import wm.b2b.editn.EDIEnvelopeDocType;
import wm.b2b.editn.EDIGroupDocType;
import wm.b2b.editn.EDIdata;
import wm.b2b.editn.db.QualInfoDBOps;

/**
 * Implementation of the EDI for Trading Networks services (wm.b2b.editn).
 */
public final class editnImpl
{
	/**
	 * Standards whose envelope and group document types the start-up registers.
	 */
	static final String[] STANDARDS = {"X12", "UNEDIFACT", "EANCOM", "ODETTE", "UCS", "VICS", "VDA"};

	/**
	 * Start-up service: registers the envelope and group document types of the
	 * standards with TN ("&lt;std&gt; Envelope", "&lt;std&gt; Group"), and the TRADACOMS
	 * root type ("TRADACOMS Transmission") and batch type ("TRADACOMS Batch"), where missing.
	 */
	public static final void init(IData pipeline)
		throws ServiceException
	{
		// Each type is looked up by name before it is saved, so running init again saves only the
		// types still missing.
		try
		{
			for (int i = 0; i < STANDARDS.length; i++)
			{
				if (BizDocTypeStore.getByName(STANDARDS[i] + " Envelope", false, false) == null)
				{
					// The type name and standard go in through setIData on a fresh envelope type,
					// e.g. TypeName "X12 Envelope" with standard "X12".
					IData data = IDataFactory.create(new Object[][] {
						{"TypeName", STANDARDS[i] + " Envelope"}, {"standard", STANDARDS[i]}});
					BizDocType type = (BizDocType)EDIEnvelopeDocType.create();
					type.setIData(data);
					BizDocTypeStore.save(type);
				}
				// VDA gets only an envelope type; every other standard also gets a "<std> Group"
				// type.
				if (!"VDA".equals(STANDARDS[i]) &&
					BizDocTypeStore.getByName(STANDARDS[i] + " Group", false, false) == null)
				{
					IData data = IDataFactory.create(new Object[][] {
						{"TypeName", STANDARDS[i] + " Group"}, {"standard", STANDARDS[i]}});
					BizDocType type = (BizDocType)EDIGroupDocType.create();
					type.setIData(data);
					BizDocTypeStore.save(type);
				}
			}
			if (BizDocTypeStore.getByName("TRADACOMS Transmission", false, false) == null)
			{
				// Only the transmission type is built with the extra true argument; the batch type
				// below is built without it.
				BizDocType type = new EDIBizDocEnvelope("TRADACOMS", "1", "STX", true);
				type.setName("TRADACOMS Transmission");
				BizDocTypeStore.save(type);
			}
			if (BizDocTypeStore.getByName("TRADACOMS Batch", false, false) == null)
			{
				BizDocType type = new EDIBizDocEnvelope("TRADACOMS", "1", "BATCH");
				type.setName("TRADACOMS Batch");
				BizDocTypeStore.save(type);
			}
		}
		catch (Exception e)
		{
			// Types saved before a failure stay saved, and a rerun skips them because of the name
			// checks.
			throw new ServiceException(e);
		}
	}

	/**
	 * Reads the envelope structure of EDI data.
	 * In: edidata (String, byte[] or InputStream), encoding (optional), _MAIN_RID_
	 * (Reservation holding the data, optional).
	 * Out: editn_env (IData[] from EDIdata.buildEnvelope), standard and version of the
	 * first interchange (the standard as EDIdata read it where the envelope doesn't say:
	 * VDA), encodingUsed.
	 */
	public static final void getICDetail(IData pipeline)
		throws ServiceException
	{
		IDataCursor cur = pipeline.getCursor();
		try
		{
			Object o = IDataUtil.get(cur, "edidata");
			Object rid = IDataUtil.get(cur, "_MAIN_RID_");
			String enc = IDataUtil.getString(cur, "encoding");
			EDIdata d;
			// A Reservation in _MAIN_RID_ wins over edidata, which is then ignored.
			if (rid instanceof Reservation)
				d = new EDIdata(null, ((Reservation)rid).getInputStream(), enc);
			else if (o instanceof String)
				d = new EDIdata((String)o, null, enc);
			else if (o instanceof byte[])
				d = new EDIdata(null, new ByteArrayInputStream((byte[])o), enc);
			else if (o instanceof InputStream)
				d = new EDIdata(null, (InputStream)o, enc);
			else
				throw new ServiceException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000208", null));
			// Standard and version below come from the first interchange only; with no
			// interchanges both are put as null.
			IData[] env = d.buildEnvelope();
			IDataUtil.put(cur, "editn_env", env);
			String standard = env == null || env.length == 0 ? null : ValuesEmulator.getString(env[0], "standard");
			// The fallback applies only when at least one interchange was found.
			if (standard == null && env != null && env.length > 0)
				standard = d.getStandardString(); // a VDA transmission's envelope doesn't name it
			IDataUtil.put(cur, "standard", standard);
			IDataUtil.put(cur, "version", env == null || env.length == 0 ? null : ValuesEmulator.getString(env[0], "version"));
			IDataUtil.put(cur, "encodingUsed", d.getEncodingUsed());
		}
		catch (ServiceException e)
		{
			// Rethrown as is, so the message-bearing exception from the input check isn't wrapped
			// a second time below.
			throw e;
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			// The cursor is released on every path, including the error paths.
			cur.destroy();
		}
	}

	/**
	 * Finds the TN partner of an EDI id.
	 * In: identifier, qualifier (mapped to a TN external id type by the qualifier
	 * table; without a mapping the id must be unique over all id types).
	 * Out: id (internal id of the partner), or none.
	 */
	public static final void ediPartnerIDToTNPartnerID(IData pipeline)
		throws ServiceException
	{
		IDataCursor cur = pipeline.getCursor();
		try
		{
			String identifier = IDataUtil.getString(cur, "identifier");
			String qualifier = IDataUtil.getString(cur, "qualifier");
			String idType = null;
			// A null or blank qualifier means no id type, and the lookup runs over all id types.
			if (qualifier != null && qualifier.trim().length() > 0)
			{
				try
				{
					// The qualifier is trimmed before the lookup, so " 01" and "01" map the same
					// way.
					idType = QualInfoDBOps.getInstance().getEDIIDType(qualifier.trim());
				}
				catch (Exception e)
				{
					// A failed qualifier lookup is not an error; it widens the search to all id
					// types.
					idType = null;
				}
			}
			String id = ProfileStore.getInternalId(identifier, idType);
			// With no match, "id" is not written, so a value already in the pipeline under "id" is
			// left as it was.
			if (id != null)
				IDataUtil.put(cur, "id", id);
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
	 * Validation service of the envelope and group types: the envelope headers of the
	 * document's content are read again and each header error becomes an error of the document.
	 * TRADACOMS documents (com.wm.edi.EDIBizDocEnvelope) were validated by their templates
	 * while they were parsed, so there is nothing more to check for them.
	 * In: bizdoc.
	 */
	public static final void validateEnvelope(IData pipeline)
		throws ServiceException
	{
		BizDocEnvelope env = (BizDocEnvelope)ValuesEmulator.get(pipeline, "bizdoc");
		// TRADACOMS types get no second envelope check here.
		if (env.getDocType() instanceof com.wm.edi.EDIBizDocEnvelope)
			return;
		try
		{
			IData p = env.getDocType().createPipeline(env);
			// When the document yields no pipeline, nothing is validated and no errors are added.
			if (p == null)
				return;
			// getICDetail reads edidata, encoding and _MAIN_RID_ from the document's own pipeline,
			// not from the caller's.
			getICDetail(p);
			IData[] envs = (IData[])ValuesEmulator.get(p, "editn_env");
			for (int i = 0; envs != null && i < envs.length; i++)
			{
				// Each interchange may carry several header errors, and each one becomes its own
				// error entry on the document.
				IData[] errors = (IData[])ValuesEmulator.get(envs[i], "hasError");
				for (int j = 0; errors != null && j < errors.length; j++)
					EDIDocTypeCommon.addError(env, "Envelope Validation Error",
						ValuesEmulator.getString(errors[j], "errorMessage"));
			}
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Validation service of the transaction types: the transaction is parsed and
	 * validated with its flat-file schema; each error becomes an error of the document.
	 * In: bizdoc.
	 */
	public static final void validateTransaction(IData pipeline)
		throws ServiceException
	{
		BizDocEnvelope env = (BizDocEnvelope)ValuesEmulator.get(pipeline, "bizdoc");
		try
		{
			// A document whose type is not a transaction type fails this cast, and the failure
			// surfaces as a ServiceException.
			wm.b2b.editn.EDITransactionDocType type = (wm.b2b.editn.EDITransactionDocType)env.getDocType();
			IData p = type.createPipeline(env);
			if (p == null)
				return;
			IData t = IDataFactory.create(new Object[][] {{"name", type.getTransaction()},
				{"packageName", "WmEDIforTN"}, {"standard", type.getStandard()}, {"version", type.getVersion()}});
			// The template is read back from t, so getTemplate must leave templateObject in the
			// input record.
			Service.doInvoke("wm.b2b.edi.templateMgr", "getTemplate", t);
			IData v = IDataFactory.create(new Object[][] {{"edidata", ValuesEmulator.get(p, "edidata")},
				{"EDItemplate", ValuesEmulator.get(t, "templateObject")}, {"validate", "true"},
				{"returnErrors", "asArray"}});
			Service.doInvoke("wm.b2b.edi", "convertToValues", v);
			IData[] errors = (IData[])ValuesEmulator.get(v, "errors");
			for (int j = 0; errors != null && j < errors.length; j++)
				EDIDocTypeCommon.addError(env, "Transaction Validation Error", errors[j].toString());
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Reprocesses a rejected document (EDIEnvelopeDocType.reprocessDocument).
	 * In: internalID, generateFA, updateControlNumber ("true" or "false", default false).
	 * Out: bizdoc.
	 */
	public static final void reprocess(IData pipeline)
		throws ServiceException
	{
		try
		{
			// Only the exact lowercase "true" sets a flag; null, "TRUE" or anything else counts as
			// false.
			IData out = EDIEnvelopeDocType.reprocessDocument(ValuesEmulator.getString(pipeline, "internalID"),
				"true".equals(ValuesEmulator.getString(pipeline, "generateFA")),
				"true".equals(ValuesEmulator.getString(pipeline, "updateControlNumber")));
			// Only bizdoc is copied back from the reprocessing result.
			ValuesEmulator.put(pipeline, "bizdoc", ValuesEmulator.get(out, "bizdoc"));
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * The EDI data of a stored document, as createPipeline gives it.
	 * In: bizdoc. Out: edidata (String, or InputStream for a large document), encoding.
	 */
	public static final void getTspace(IData pipeline)
		throws ServiceException
	{
		BizDocEnvelope env = (BizDocEnvelope)ValuesEmulator.get(pipeline, "bizdoc");
		try
		{
			IData p = EDIDocTypeCommon.createPipeline(env);
			// The keys of the document's pipeline, edidata and encoding among them, are copied
			// into the caller's pipeline.
			IDataUtil.merge(p, pipeline);
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}
}
