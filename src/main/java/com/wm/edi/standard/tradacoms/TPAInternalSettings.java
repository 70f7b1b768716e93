/*
 * Loads TRADACOMS parsing options for one sender/receiver pair from a trading partner agreement of
 * type EDITPA and exposes them through read-only getters. The constructor picks the agreement,
 * falling back to the constant ID pair when either ID is missing or the specific lookup returns
 * null, and records that fallback in _useDefaultTPA. loadTPASettings then turns the agreement's
 * string values into flags and integer codes. Anything absent from the agreement leaves the Java
 * defaults of false flags and zero codes.
 */
package com.wm.edi.standard.tradacoms;

import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAException;
import com.wm.app.tn.tpa.TPAStoreException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.edi.TNUtils;

public class TPAInternalSettings implements InternalSettings
{
	protected boolean _persistMultipleEnvelopeDoc;
	protected int _splitOption;
	protected boolean _validateTransmissionControlNumber;
	protected boolean _validateBatchControlNumber;
	protected boolean _validateFileControlNumber;
	protected int _dupControlNumberAction;
	protected int _oosControlNumberAction;
	protected boolean _useDefaultTPA;
	protected boolean _enforceApplicationReference;
	protected boolean _useAlternateStorage;

	public TPAInternalSettings(String senderID, String receiverID)
			throws TPAStoreException, TPAException
	{
		// if no specific TPA can be retrieved revert to bank TPA
		if(senderID == null || receiverID == null 
				|| senderID.equals("000000000000000000000000")
				|| receiverID.equals("000000000000000000000000"))
		{
			senderID = receiverID = "000000000000000000000000";
			_useDefaultTPA = true;
		}
		// If even the constant-pair lookup returns null, no settings load and every getter returns
		// its default; exceptions from either lookup propagate to the caller, which in the factory
		// logs them.
		TPA tpa = TNUtils.getTPA(senderID, receiverID, "EDITPA");
		if (tpa == null)
		{
			tpa = TNUtils.getTPA("000000000000000000000000", "000000000000000000000000",
					"EDITPA");
			_useDefaultTPA = true;
		}
		if (tpa != null)
			loadTPASettings(tpa.getTPAData());

	}

	public boolean useDefaultTPA()
	{
		return _useDefaultTPA;
	}
	
	/**
	 * Returns whether the application reference should be enforced for this
	 * sender/receiver pair
	 */
	public boolean enforceApplicationReference()
	{
		return _enforceApplicationReference;
	}
	
	private void loadTPASettings(IData data)
	{
		IDataCursor cur = data.getCursor();
		// Every option sits under the agreement's TRADACOMS subrecord; without it, loading stops
		// and all fields stay at their defaults.
		IData tradacomsData = (IData) IDataUtil.get(cur, "TRADACOMS");
		cur.destroy();
		if (tradacomsData != null)
		{
			String tmp;
			cur = tradacomsData.getCursor();
			tmp = (String) IDataUtil.get(cur, "persistMultipleEnvelopeDoc");
			if ("true".equalsIgnoreCase(tmp))
				_persistMultipleEnvelopeDoc = true;
			else
				_persistMultipleEnvelopeDoc = false;
			tmp = (String) IDataUtil.get(cur, "splitOption");
			// Matching is case-sensitive here, unlike the boolean options: "Batch" gives 1, which
			// makes only the transmission-level control split, while a missing or misspelled value
			// falls through to 2, splitting at both transmission and batch levels.
			if ("Transmission".equals(tmp))
				_splitOption = 0;
			else if ("Batch".equals(tmp))
				_splitOption = 1;
			else
				_splitOption = 2;
			
			tmp = (String) IDataUtil.get(cur, "enforceApplicationReference");
			if ("true".equalsIgnoreCase(tmp))
				_enforceApplicationReference = true;
			else
				_enforceApplicationReference = false;
			
			tmp = (String) IDataUtil.get(cur, "storageOption");
			// Only the exact text "N Messages" turns alternate storage on.
			if ("N Messages".equals(tmp))
				_useAlternateStorage = true;
			else
				_useAlternateStorage = false;
			IData controlNumber = (IData) IDataUtil.get(cur,
					"ControlNumberManagement");
			cur.destroy();
			cur = controlNumber.getCursor();
			tmp = (String) IDataUtil.get(cur,
					"validateInboundTransmissionControlNumbers");
			// These flags are only ever set to true, relying on each instance being freshly built
			// with false defaults.
			if ("true".equalsIgnoreCase(tmp))
			{
				_validateTransmissionControlNumber = true;
			}
			tmp = (String) IDataUtil.get(cur,
					"validateInboundBatchControlNumbers");
			if ("true".equalsIgnoreCase(tmp))
			{
				_validateBatchControlNumber = true;
			}
			tmp = (String) IDataUtil.get(cur,
					"validateInboundFileControlNumbers");
			if ("true".equalsIgnoreCase(tmp))
			{
				_validateFileControlNumber = true;
			}
			
			// both duplicate and out of sequence actions are mapped the same way
			tmp = (String) IDataUtil.get(cur,
					"duplicateControlNumberAction");
			// "Process Normally" maps to 4 and "Reject" to 5, compared ignoring case; any other or
			// missing value yields 3, and the same mapping is repeated for out-of-sequence numbers
			// below.
			if ("Process Normally".equalsIgnoreCase(tmp))
				_dupControlNumberAction = 4;
			else if ("Reject".equalsIgnoreCase(tmp))
				_dupControlNumberAction = 5;
			else
				_dupControlNumberAction = 3;
			
			tmp = (String) IDataUtil.get(cur,
					"outOfSequenceControlNumberAction");
			if ("Process Normally".equalsIgnoreCase(tmp))
				_oosControlNumberAction = 4;
			else if ("Reject".equalsIgnoreCase(tmp))
				_oosControlNumberAction = 5;
			else
				_oosControlNumberAction = 3;
			cur.destroy();
		}

	}

	public boolean validateTransmissionControlNumber()
	{
		return _validateTransmissionControlNumber;
	}

	public boolean validateBatchControlNumber()
	{
		return _validateBatchControlNumber;
	}

	public boolean validateFileControlNumber()
	{
		return _validateFileControlNumber;
	}

	public int getSplitLevel()
	{
		return _splitOption;
	}

	public boolean persistMultipleEnvelopes()
	{
		return _persistMultipleEnvelopeDoc;
	}
	
	public int getOutOfSequenceControlNumberAction()
	{
		return _oosControlNumberAction;
	}
	
	public int getDuplicateControlNumberAction()
	{
		return _dupControlNumberAction;
	}
	
	public boolean useAlternateStorage()
	{
		return _useAlternateStorage;
	}
}
