/*
 * SQLException subtype whose constructors pass the message and SQL state straight to SQLException.
 */
package wm.b2b.editn.db;

import java.sql.SQLException;

public class ItemExistsException extends SQLException
{
	public ItemExistsException()
	{
		super();
	}
	public ItemExistsException( String reason )
	{
		super( reason );
	}
	public ItemExistsException( String reason, String SQLState )
	{
		super( reason, SQLState );
	}
}
