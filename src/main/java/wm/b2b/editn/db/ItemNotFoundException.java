/*
 * SQLException subtype whose constructors pass the message and SQL state straight to SQLException.
 */
package wm.b2b.editn.db;

import java.sql.SQLException;

public class ItemNotFoundException extends SQLException
{
	public ItemNotFoundException()
	{
		super();
	}
	public ItemNotFoundException( String reason )
	{
		super( reason );
	}
	public ItemNotFoundException( String reason, String SQLState )
	{
		super( reason, SQLState );
	}
}
