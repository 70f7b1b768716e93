package wm.b2b.editn.db;

import java.sql.SQLException;

/**
 * PrimaryKeyViolationException is a SQL Exception that indicates that a primary key integrity violation has occurred.
 */
public class PrimaryKeyViolationException extends SQLException {

/*==================================================================
 *                       Constructors
 *==================================================================*/	

	public PrimaryKeyViolationException() {
		super();
	}

	/**
	 * addNewEDIIDTypeMap throws this with a formatted message when an insert hits the qualifier
	 * table's unique key.
	 */
	public PrimaryKeyViolationException(String reason) {
		super(reason);
	}

	public PrimaryKeyViolationException(String reason, String sqlState) {
		super(reason, sqlState);
	}

}
