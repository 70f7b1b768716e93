/*
 * SQLException subclass that reports a clashing control number, keeping the actual and expected
 * values as strings. The numeric constructors build the message and fill both fields; the
 * message-only constructors leave them null.
 */
package wm.b2b.editn.db;

import java.math.BigDecimal;
import java.sql.SQLException;

import wm.b2b.editn.EDIDocTypeCommon;

/**
 * Indicates to the Request handler that a docment with the control number already exists in the db.
 *
 */
public class DuplicateControlNumberException extends SQLException
{
  String _actual;
  String _expected;
  
  public DuplicateControlNumberException(BigDecimal actual, BigDecimal expected) 
  {
    // The message arguments put the expected value first and the actual value second. A null
    // BigDecimal becomes the text "null".
    super(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000248", new String[]{ String.valueOf(expected), String.valueOf(actual) }));       
    _actual = String.valueOf(actual);
    _expected = String.valueOf(expected);
  }
  
  public DuplicateControlNumberException(long actual, long expected) 
  {
      super(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000248", new String[]{ String.valueOf(expected), String.valueOf(actual) }));
      _actual = String.valueOf(actual);
      _expected = String.valueOf(expected);
  }
  
  /**
   * The two control-number getters return null for exceptions built this way.
   */
  public DuplicateControlNumberException(String reason) 
  {
    super(reason);
  }

  public DuplicateControlNumberException(String reason, String sqlState) 
  {
    super(reason, sqlState);
  }
  
  public String getActualControlNumber()
  {
     return _actual;
  }

  public String getExpectedControlNumber()
  {
     return _expected;
  }
}
