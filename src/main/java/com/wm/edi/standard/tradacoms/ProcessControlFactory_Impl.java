package com.wm.edi.standard.tradacoms;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.tpa.TPAException;
import com.wm.app.tn.tpa.TPAStoreException;
import com.wm.edi.EDIConfig;
import com.wm.edi.TNUtils;
import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.ProcessControl;
import com.wm.edi.standard.framework.ProcessControlFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

/**
 * Process control factory.
 * 
 * This implementation returns BizDocEnvelope objects based on the loaded TN
 * document types as well as ProcessControl objects for the STX, BAT and MHD
 * levels.
 *
 * This implementation is specific to TN type activity logging and
 * routing.
 */

public class ProcessControlFactory_Impl implements ProcessControlFactory
{
	public static final String CUSTOM_SETTING_ENFORCE_APPLICATION_REFERENCE = "enforce";
	public static final String CUSTOM_SETTING_ALTERNATE_STORAGE = "altStorage";

	//partner ids computed from the sender and receiver id
	private String _senderID;
	private String _receiverID;

	// InternalSettings object representing our settings.
	private TPAInternalSettings _internalSettings;

	// levels of process controls supported
	private ProcessControl _stxProcessControl;
	private ProcessControl _batProcessControl;
	private ProcessControl _mhdProcessControl;

	/**
	 * Returns null, no root.
	 */
	public ProcessControl getRootControl()
	{
		return null;
	}

	/**
	 * Returns the control corresponding to the given framing type ID
	 * 
	 */
	public ProcessControl getControlFor(String id, DocumentInfo info)
	{
		// Only an "STX" request rebuilds the three controls. BAT and MHD controls returned later
		// share the sender, receiver and settings from the most recent STX, and they are null
		// before the first STX. Any other id returns null.
		ProcessControl retval = null;
		if ("STX".equals(id))
		{
			newControls(info);
			retval = _stxProcessControl;
		}
		else if ("BAT".equals(id))
			retval = _batProcessControl;
		else if ("MHD".equals(id))
			retval = _mhdProcessControl;
		return retval;
	}

	private void newControls(DocumentInfo info)
	{
		determineSenderReceiver(info);
		// This must run after determineSenderReceiver, because the settings are looked up with the
		// _senderID and _receiverID set there.
		determineInternalSettings(info);

		// Levels 0, 1 and 2 stand for STX, BAT and MHD. PC uses these numbers in shouldValidate (2
		// means MHD), shouldValidateControlNumber and shouldSplit.
		_stxProcessControl = new PC(0);
		_batProcessControl = new PC(1);
		_mhdProcessControl = new PC(2);
	}

	/**
	 * Convert the existing Docinfo DOC TYPE (message type and version)
	 * to a TN internal ID
	 * 
	 * @param info
	 *            The DocumentInfo from which to take the Doctype
	 * @param isMHD
	 *            True if this is an MHD envelope, false for STX and BAT.
	 */
	private String determineBizDoctypeInternalId(DocumentInfo info, boolean isMHD)
	{
		String retval = null;

		// For MHD the document type is reverse-looked-up to a file name first. If no file matches,
		// null is returned and buildBizDocEnvelope falls back to the fixed default type.
		if (isMHD)
		{
			// we need to override the message type with the TN-style name of
			// the file by reversing the lookup from the serial data name
			FileMessageStructure file = TradacomsConfig.getTradacomsConfig().reverseLookup(info.getDocType());
			if (file != null)
				retval = EDIConfig.getInternalId("TRADACOMS", info.getVersion(), file.getFileName());
		}
		else
			retval = EDIConfig.getInternalId("TRADACOMS", info.getVersion(), info.getDocType());
		return retval;
	}

	/**
	 * Return a new Bizdoc envelope for use by the parser
	 * 
	 * @param info
	 *            The DocumentInfo from which to take payload values
	 * @param isMHD
	 *            True if this will be an MHD envelope, false for STX and BAT.
	 */

	public BizDocEnvelope buildBizDocEnvelope(DocumentInfo info, boolean isMHD)
	{
		String docTypeString = determineBizDoctypeInternalId(info, isMHD);
		BizDocType type = null;
		if (docTypeString != null) 
			type = TNUtils.getBizDocTypeByInternalID(docTypeString);
		
		// fall back on the default document type
		if(type == null)
			type = TNUtils.getBizDocTypeByInternalID("000000000000000000111111");
		
		BizDocEnvelope retval = type.newEnvelope();
		retval.setSenderId(_senderID);
		retval.setReceiverId(_receiverID);

		// Attributes with a null key or value are skipped. All others are copied as string values
		// onto the envelope.
		Iterator it = info.getAttributeKeys();
		while (it.hasNext())
		{
			String key = (String) it.next();
			String value = info.getAttribute(key);
			if (key != null && value != null)
				retval.setStringValue(key, value);
		}
		return retval;
	}

	/**
	 * Looks up the internal partner ID for the sender and receiver
	 */
	private void determineSenderReceiver(DocumentInfo info)
	{
		_senderID = lookupId(info.getSenderQualifier(), info.getSenderID());
		// A null result and the all-zero ID are both treated as unknown. The ID is set to the
		// all-zero value, an error entry is logged, and the ID is still stored on info so later
		// steps never see a null sender.
		if (_senderID == null || "000000000000000000000000".equals(_senderID))
		{
			_senderID = "000000000000000000000000";
			info.addActivityLogEntries(0,
					com.wm.edi.base.standard.tradacoms.Resources.getMessage
							(com.wm.edi.base.standard.tradacoms.Resources.UNKNOWN_SENDER_ID_SHORT),
					com.wm.edi.base.standard.tradacoms.Resources.getMessage(
							com.wm.edi.base.standard.tradacoms.Resources.UNKNOWN_SENDER_ID_LONG, info.getSenderQualifier(),
							info.getSenderID()));
		}
		info.setTNSender(_senderID);

		_receiverID = lookupId(info.getReceiverQualifier(), info.getReceiverID());
		// The receiver is handled the same way as the sender above.
		if (_receiverID == null || "000000000000000000000000".equals(_receiverID))
		{
			_receiverID = "000000000000000000000000";
			info.addActivityLogEntries(0,com.wm.edi.base.standard.tradacoms.Resources.getMessage
							(com.wm.edi.base.standard.tradacoms.Resources.UNKNOWN_RECEIVER_ID_SHORT),
					com.wm.edi.base.standard.tradacoms.Resources.getMessage(
							com.wm.edi.base.standard.tradacoms.Resources.UNKNOWN_RECEIVER_ID_LONG, info.getReceiverQualifier(),
							info.getReceiverID()));
		}
		info.setTNReceiver(_receiverID);
	}

	/**
	 * Determines which internal settings to use (the bank vs the specified sender/receiver) and retrieves the settings.
	 */
	private void determineInternalSettings(DocumentInfo info)
	{
		try
		{
			// When either ID is the all-zero one, the constructor switches to the default TPA
			// itself. If it throws, _internalSettings keeps its previous value and only the stack
			// trace is logged.
			_internalSettings = new TPAInternalSettings(_senderID, _receiverID);
			
			if (_internalSettings.useDefaultTPA())
				info.addActivityLogEntries(2,
						com.wm.edi.base.standard.tradacoms.Resources.getMessage
										(com.wm.edi.base.standard.tradacoms.Resources.USE_DEFAULT_TPA),
						com.wm.edi.base.standard.tradacoms.Resources.getMessage(
										com.wm.edi.base.standard.tradacoms.Resources.USE_DEFAULT_TPA ));
			else
			{
				try
				{
					// Partner names are only needed for this log message. If the profile store
					// fails, this log entry is omitted.
					String message = com.wm.edi.base.standard.tradacoms.Resources.getMessage
							(com.wm.edi.base.standard.tradacoms.Resources.USE_SPECIFIC_TPA ,
							TNUtils.getPartnerName(_senderID),
							TNUtils.getPartnerName(_receiverID));
					info.addActivityLogEntries(2, message, message);
				}
				catch (ProfileStoreException e)
				{	
				}		
			}
			
		} 
		catch (TPAStoreException ex)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			info.addActivityLogEntries(0,
					com.wm.edi.base.standard.tradacoms.Resources.getMessage
								(com.wm.edi.base.standard.tradacoms.Resources.CANT_FIND_TPA),
					sw.toString());

		} 
		catch (TPAException ex)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			info.addActivityLogEntries(0,
					com.wm.edi.base.standard.tradacoms.Resources.getMessage
							(com.wm.edi.base.standard.tradacoms.Resources.CANT_FIND_TPA),
					sw.toString());
		}
	}

	/**
	 * Validation can be separately toggled via engine routing. Determine the
	 * state of the validate toggle from the first matching routing rule.
	 * 
	 * @param info
	 *            The DocumentInfo to pull values from for routing.
	 * @param isMHD
	 *            True if this will be an MHD envelope, false for STX and BAT.
	 * @return true if validation should be performed, false if not.
	 */
	private boolean determineLogicalValidationMode(DocumentInfo info, boolean isMHD)
	{
		boolean retval = false;
		BizDocEnvelope env = buildBizDocEnvelope(info, isMHD);
		// The first matching routing rule decides. Only "yes" or "true", in any case, enables
		// validation; any other value, including null, disables it. A full envelope is built on
		// every call.
		RoutingRule rr = RoutingRuleStore.getFirstMatch(env);
		PreRoutingFlags flags = rr.getPreRoutingFlags();
		String tmp = flags.getValidate();
		if ("yes".equalsIgnoreCase(tmp) || "true".equalsIgnoreCase(tmp))
		{
			retval = true;
		}
		return retval;
	}

	/**
	 * Returns the lookup tool.
	 */
	protected PartnerIDLookupTool getLookupTool()
	{
		// This is protected so that a subclass can supply a different lookup tool.
		return TradacomsConfig.getTradacomsConfig().getPartnerIDLookupTool();
	}

	/**
	 * Look up the internal ID for the given external ID and qualifier.
	 */
	private String lookupId(String qualifier, String id)
	{
		// Any exception from the lookup yields the all-zero ID, which determineSenderReceiver
		// treats as an unknown partner.
		String retval = "000000000000000000000000";
		try
		{
			retval = getLookupTool().getInternalID(qualifier, id);
		} catch (Exception ex)
		{
		}
		return retval;
	}

	/**
	 * This is an implementation of process control that pulls extra values
	 * from the bank tpa specific to TRADACOMS
	 */
	class PC implements ProcessControl
	{
		int _level;

		public PC(int level)
		{
			_level = level;
		}

		/**
		 * Returns true if this level should be validated (validate toggle can
		 * be toggled via routing rule)
		 */
		public boolean shouldValidate(DocumentInfo info)
		{
			// Level 2 is MHD, whose document type needs the reverse file-name lookup.
			return determineLogicalValidationMode(info, _level == 2);
		}

		/**
		 * Returns true if the level's control number should be validated
		 */
		public boolean shouldValidateControlNumber()
		{
			boolean retval = false;
			switch (_level)
			{
				case 0:
					retval = _internalSettings.validateTransmissionControlNumber();
					break;
				case 1:
					retval = _internalSettings.validateBatchControlNumber();
					break;
				case 2:
					retval = _internalSettings.validateFileControlNumber();
					break;
				default:
					break;
			}
			return retval;
		}

		/**
		 * Returns true if addChild should split at this level.
		 */
		public boolean shouldSplit()
		{
			boolean retval = false;
			// The split level is 0 (Transmission), 1 (Batch) or 2 (any other value). At 1 only STX
			// splits, at 2 STX and BAT split, and at 0 nothing splits. For example, "Batch" gives
			// 1, so shouldSplit is true for level 0 only.
			int splitLevel = _internalSettings.getSplitLevel();
			switch (splitLevel)
			{
				case 1: 
					// batch
					if (_level == 0)
						retval = true;
					break;
				case 2: 
					// file
					if (_level != 2)
						retval = true;
					break;
				default:
					break;
			}
			return retval;
		}

		/**
		 * Returns the sender internal id
		 */
		public String identifySender(DocumentInfo parentInfo, DocumentInfo info)
		{
			// The result comes from the factory's most recent STX, not from the given infos.
			return _senderID;
		}

		/**
		 * Returns the receiver internal id
		 */
		public String identifyReceiver(DocumentInfo parentInfo, DocumentInfo info)
		{
			return _receiverID;
		}

		/**
		 * Returns the named custom setting as "true" or "false", or null if
		 * the setting is unknown.
		 */
		public String getCustomSetting(String settingName)
		{
			String retval = null;
			// The field is read directly and holds the same value that
			// enforceApplicationReference() returns.
			if (CUSTOM_SETTING_ENFORCE_APPLICATION_REFERENCE.equals(settingName))
			{
				if (_internalSettings._enforceApplicationReference)
					retval = "true";
				else
					retval = "false";
			}
			else if (CUSTOM_SETTING_ALTERNATE_STORAGE.equals(settingName))
			{
				if (_internalSettings.useAlternateStorage())
					retval = "true";
				else
					retval = "false";
			}
			return retval;
		}
		
		
		public int getOutOfSequenceAction()
		{
			return _internalSettings.getOutOfSequenceControlNumberAction();
		}

		public int getDuplicateAction()
		{
			return _internalSettings.getDuplicateControlNumberAction();
		}
	}
}
