/*
 * Keeps one EDIRejectedDoc row per rejected document, keyed by its internal id, holding the
 * rejection status and a Locked flag. Each public method borrows a Datastore connection and
 * releases it in finally. SQL errors from rejectDoc and removeRejectedDoc are rewrapped with
 * messages from the wm.b2b.editn.Resources bundle. lock reads the status, then switches Locked
 * from 0 to 1 with a conditional update, so a second caller fails until unlock switches it back.
 */
package wm.b2b.editn.db;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.doc.BizDocEnvelope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Keeps the TN documents rejected for their control number (DBConst.STATUS_DUPLICATE,
 * STATUS_OUTOFSEQUENCE) or their FA status (STATUS_REJECTED), and locks one while it is
 * being reprocessed.
 */
public class StatusDBops
{
	/**
	 * Created on first use under getInstance's class lock and shared afterwards.
	 */
	protected static StatusDBops _instance;

	protected static final String INSERT_SQL =
		"INSERT INTO EDIRejectedDoc (DocID, Status) VALUES (?, ?)\n";
	protected static final String UPDATE_SQL =
		"UPDATE EDIRejectedDoc SET Status = ? WHERE DocID = ?\n";
	/**
	 * The row changes only if Locked still holds the expected value, so the update count shows
	 * whether the switch happened.
	 */
	protected static final String LOCK_SQL =
		"UPDATE EDIRejectedDoc SET Locked = ? WHERE DocID = ? AND Locked = ?\n";
	protected static final String STATUS_SQL =
		"SELECT Status FROM EDIRejectedDoc WHERE DocID = ?\n";
	protected static final String DELETE_SQL =
		"DELETE FROM EDIRejectedDoc WHERE DocID = ?\n";

	protected StatusDBops()
	{

	}

	public static synchronized StatusDBops getInstance()
	{
		if  ( _instance == null )
		{
			_instance = new StatusDBops();
		}

		return _instance;
	}

	/**
	 * Records that the document was rejected with the status (120, 210 or 180);
	 * a document rejected before gets the new status.
	 */
	public void rejectDoc(BizDocEnvelope env, int status) throws SQLException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(UPDATE_SQL);
			stmt.setInt(1, status);
			stmt.setString(2, env.getInternalId());
			// The update runs first; zero rows means no earlier rejection, so a row is inserted. A
			// 210 rejection after a 120 one overwrites the status.
			if ( stmt.executeUpdate() == 0 )
			{
				// Closed here so that finally closes only the insert statement.
				SQLWrappers.close(stmt);
				stmt = conn.prepareStatement(INSERT_SQL);
				stmt.setString(1, env.getInternalId());
				stmt.setInt(2, status);
				stmt.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			// The message carries no detail; the original exception is kept as the cause.
			throw new SQLException(formatMessage("EDIFTN.000010.000260", null), e);
		}
		finally
		{
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Locks the rejected document for reprocessing.
	 * @return the status it was rejected with
	 * @throws SQLException if it is not a rejected document or it is locked already
	 */
	public int lock(String docId) throws SQLException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(STATUS_SQL);
			stmt.setString(1, docId);
			results = stmt.executeQuery();
			if ( !results.next() )
			{
				throw new ItemNotFoundException(formatMessage("EDIFTN.000040.000020", new String[] { docId }));
			}
			int status = results.getInt(1);
			// Zero rows switched from 0 to 1 means the lock is already held.
			if ( setLock(conn, docId, 1, 0) == 0 )
			{
				throw new SQLException(formatMessage("EDIFTN.000040.000022", new String[] { docId }));
			}
			return status;
		}
		finally
		{
			SQLWrappers.close(results);
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Releases the lock taken by lock.
	 */
	public void unlock(String docId) throws SQLException
	{
		Connection conn = null;
		try
		{
			conn = Datastore.getConnection();
			// The update count is ignored, so unlocking a document that is unlocked or absent
			// changes nothing and raises nothing.
			setLock(conn, docId, 0, 1);
		}
		finally
		{
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Forgets the rejected document.
	 */
	public void removeRejectedDoc(String docId) throws SQLException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(DELETE_SQL);
			stmt.setString(1, docId);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new SQLException(formatMessage("EDIFTN.000010.000261", new String[] { e.getMessage() }), e);
		}
		finally
		{
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Returns 1 when the row held from and now holds to, else 0; it uses the caller's connection
	 * and leaves releasing it to the caller.
	 */
	protected int setLock(Connection conn, String docId, int to, int from) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement(LOCK_SQL);
			stmt.setInt(1, to);
			stmt.setString(2, docId);
			stmt.setInt(3, from);
			return stmt.executeUpdate();
		}
		finally
		{
			SQLWrappers.close(stmt);
		}
	}

	protected static String formatMessage(String key, String[] args)
	{
		// The bundle is looked up on each call, and the message's placeholders are filled from
		// args; callers pass null where a message takes none.
		return MessageFormat.format(ResourceBundle.getBundle("wm.b2b.editn.Resources").getString(key), (Object[])args);
	}
}
