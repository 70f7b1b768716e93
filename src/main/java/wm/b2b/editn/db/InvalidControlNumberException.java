/*
 * SQLException subtype that can carry the actual control number as text. Constructors that take an
 * actual value first set the message and then store the value's string form.
 * getActualControlNumber returns null for any other constructor.
 */
package wm.b2b.editn.db;

import java.math.BigDecimal;
import java.sql.SQLException;

public class InvalidControlNumberException extends SQLException
{
	String _expected;
	String _actual;

	public InvalidControlNumberException()
	{
		super();
	}

	public InvalidControlNumberException( String reason,
		BigDecimal actual )
	{
		this( reason );
		_actual = actual.toString();
	}

	public InvalidControlNumberException( String reason,
		long actual )
	{
		this( reason );
		_actual = String.valueOf( actual );
	}

	public InvalidControlNumberException( String reason )
	{
		super( reason );
	}

	public InvalidControlNumberException( String reason, String SQLState )
	{
		super( reason, SQLState );
	}

	public String getActualControlNumber()
	{
		return _actual;
	}
}
