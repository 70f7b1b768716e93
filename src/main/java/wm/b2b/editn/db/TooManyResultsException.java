package wm.b2b.editn.db;

import java.sql.SQLException;

/**
 * TooManyResultsException is a SQL Exception that indicates that a look-up meant to match one row matched several.
 */
public class TooManyResultsException extends SQLException
{
	/**
	 * Carries nothing beyond SQLException; callers tell it apart by its type.
	 */
	public TooManyResultsException()
	{
		super();
	}
	public TooManyResultsException( String reason )
	{
		super( reason );
	}
	public TooManyResultsException( String reason, String SQLState )
	{
		super( reason, SQLState );
	}
}
