/*
 * Signals a SQL failure caused by existing related records, carrying envelope info, GS pairs and
 * control-number records that callers read back through the getters.
 */
package wm.b2b.editn.db;

import com.wm.data.IData;

import java.sql.SQLException;

public class RelatedRecordsFoundException extends SQLException {

	// related record set, if needed
	IData[] _gsPairs;
	IData[] _envInfo;
	IData[] _cntrlNums;
	
	/**
	 * Arguments come envelope info first, then GS pairs, unlike the field order.
	 */
	public RelatedRecordsFoundException (IData[] envInfo, IData[] gsPairs, IData[] cntrlNums) {
		super();
		_gsPairs = gsPairs;
		_envInfo = envInfo;
		_cntrlNums = cntrlNums;
	}

	/**
	 * All three record arrays stay null here, so each getter returns null.
	 */
	public RelatedRecordsFoundException(String reason) {
		super(reason);
	}

	public IData[] getEnvelopeInfo() {
		return _envInfo;
	}

	public IData[] getGSPairs() {
		return _gsPairs;
	}

	public IData[] getControlNumbers() {
		return _cntrlNums;
	}

}
