package wm.b2b.editn.db;

import java.math.BigDecimal;
import java.sql.SQLException;

import wm.b2b.editn.EDIDocTypeCommon;

/** <code>OutOfSequenceControlNumberException</code> is a SQL Exception that indicates that one or more of an
 *  envelopes control numbers are out of sequence from the database's copy.
 */
public class OutOfSequenceControlNumberException extends SQLException {

	//(optional)the control number values found in the envelope itself 
	String _actual;
	
	//(optional)the control number values found in the database
	String _expected;
	
	/** Constructor when provided the actual and expected control numbers*/
	public OutOfSequenceControlNumberException (BigDecimal actual, BigDecimal expected) {
		// Arguments go to the message template expected first, then actual. String.valueOf turns a
		// null BigDecimal into "null" instead of throwing.
		super(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000252", new String[]{String.valueOf(expected), String.valueOf(actual)}));
		_actual = String.valueOf(actual);
		_expected = String.valueOf(expected);
	}
	
	/*==================================================================
	 *                       Constructors
	 *==================================================================*/	

	public OutOfSequenceControlNumberException(String reason) {
		// When built from a reason alone, both control number getters return null.
		super(reason);
	}

	public OutOfSequenceControlNumberException(String reason, String sqlState) {
		super(reason, sqlState);
	}
	
	public String getActualControlNumber() {
		return _actual;
	}
	
	public String getExpectedControlNumber () {
		return _expected;
	}

}
