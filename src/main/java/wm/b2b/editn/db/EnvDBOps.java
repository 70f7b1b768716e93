package wm.b2b.editn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.QueryResult;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.util.IDMaker;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import wm.b2b.editn.EDIDocTypeCommon;

public class EnvDBOps {

	// SQL Statements
	protected static final String GET_ENV_SQL =
		"SELECT\n" +
		"  EnvelopeID\n" +
		"FROM\n" +
		"  EDIEnvelope\n" +
		"WHERE\n" +
		"  SenderID = ? AND\n" +
		"  SenderQual = ? AND \n" +
		"  ReceiverID = ? AND \n" +
		"  ReceiverQual = ?";

	protected static final String GET_ENV_INFO_SQL =
		"SELECT\n" +
		"  InbndInfo,\n" +
		"  OutbndInfo\n" +
		"FROM\n" +
		"  EDIEnvelopeInfo\n" +
		"WHERE\n" +
		"  EnvelopeID = ?\n" +
		" AND  ProductionMode = ?\n";

	protected static final String ENV_UPDATE_SQL =
		"UPDATE EDIEnvelopeInfo SET\n" +
		"  InbndInfo = ?,\n" +
		"  OutbndInfo = ?\n" +
		"WHERE\n" +
		"  EnvelopeID = ? AND\n" +
		"  ProductionMode = ?\n";

	protected static final String INSERT_ENV_SQL =
		"INSERT INTO EDIEnvelope\n" +
		" (SenderID,\n" +
		"  SenderQual,\n" +
		"  ReceiverID,\n" +
		"  ReceiverQual,\n" +
		"  EnvelopeID)\n" +
		"VALUES (?,?,?,?,?)\n";

	protected static final String INSERT_ENV_INFO_SQL =
		"INSERT INTO EDIEnvelopeInfo\n" +
		" (EnvelopeID, \n" +
		"  ProductionMode,\n" +
		"  InbndInfo,\n" +
		"  OutbndInfo)\n" +
		"VALUES (?,?,?,?)\n";


	/**
	 * Deletes by the four pair parts rather than by EnvelopeID.
	 */
	protected static final String DELETE_ENV_SQL =
		"DELETE FROM\n" +
		"  EDIEnvelope\n" +
		"WHERE\n" +
		"  SenderID = ? AND\n" +
		"  SenderQual = ? AND \n" +
		"  ReceiverID = ? AND \n" +
		"  ReceiverQual = ?";

	protected static final String DELETE_ALL_ENV_INFO_SQL =
		"DELETE FROM\n" +
		"  EDIEnvelopeInfo\n" +
		"WHERE\n" +
		"  EnvelopeID = ?\n";

	protected static final String DELETE_ONE_ENV_INFO_SQL =
		"DELETE FROM\n" +
		"  EDIEnvelopeInfo\n" +
		"WHERE\n" +
		"  EnvelopeID = ? AND\n" +
		"  ProductionMode = ?";

	/**
	 * Joins on EnvelopeID, so it returns one row per mode that has information stored for the
	 * pair. An empty result means none is left.
	 */
	protected static final String GET_ENV_INFO_FOR_IDPAIR_SQL =
		"SELECT\n" +
		"  ProductionMode\n" +
		"FROM\n" +
		"  EDIEnvelope,\n" +
		"  EDIEnvelopeInfo\n" +
		"WHERE\n" +
		"  EDIEnvelope.EnvelopeID = EDIEnvelopeInfo.EnvelopeID AND\n" +
		"  SenderID = ? AND\n" +
		"  SenderQual = ? AND \n" +
		"  ReceiverID = ? AND \n" +
		"  ReceiverQual = ?";


	// Singleton pattern
	protected static EnvDBOps _instance = null;
	protected EnvDBOps() { }
	/**
	 * Lazily creates the single instance. The method is synchronized so concurrent first calls
	 * cannot create two instances.
	 */
	public static synchronized EnvDBOps getInstance() {
		if (_instance == null) _instance = new EnvDBOps();
		return _instance;
	}


   /**
    * Sets the envelope information attached to an IdPair
    * @param envPair the IdPair to set information for
    * @param productionMode the integer 0 or 1 to specify whether this information is for
    *        test mode or production mode processing
    * @param inboundInfo the IData document associated with the envPair for inbound
    *        transactions in the specified production mode
    * @param outboundInfo the IData document associated with the envPair for outbound
    *        transactions in the specified production mode
    * @param createIfNotFound if true create a new IdPair and its generated
    *        envelopeID column if no match is found for envPair in the database, and
    *        insert the information if none exists for the specified mode
    * @param doNotUpdate if true, existing information for the specified mode is not
    *        overwritten
    * @throws SQLException if a database error occurs
    * @throws ItemNotFoundException if createIfNotFound is false and envPair or its
    *         information for the specified mode does not exist in the database
    * @throws IOException if the inboundInfo or outboundInfo IData can not be converted
    *         to bytes for database storage
    * @throws TooManyResultsException if the database returns the wrong number of rows
    *         for the query of the input pair.  This indicates a deeper problem than any
    *         client can fix.
    * @throws ItemExistsException if doNotUpdate is true and information for envPair in
    *         the specified mode already exists in the database
    */
	public void setEnvelopeInfo(IdPair envPair, int productionMode, IData inboundInfo,
								IData outboundInfo, boolean createIfNotFound, boolean doNotUpdate)
										throws SQLException, ItemNotFoundException, IOException,
											   TooManyResultsException
	{
		Connection conn = null;
		PreparedStatement stmt = null;

		try
		{
			String envelopeId = null;
			// Get the table key for the input pair
			try {
				envelopeId = getEnvelopeId(envPair);
			}
			catch (ItemNotFoundException e)
			{
				if (createIfNotFound)
				{
					// The new pair is written on its own connection, outside the transaction
					// opened below. If the information write fails later, the EDIEnvelope row is
					// not undone by that rollback.
					envelopeId = addNewEnvelopePair(envPair);
				}
				else
				{
					throw new ItemNotFoundException();
				}
			}

			// Set the Envelope Info information for the pair identified by envelopeId
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);

			DBUtil.makeNotNull(envPair.getSenderId());
			DBUtil.makeNotNull(envPair.getSenderQual());
			DBUtil.makeNotNull(envPair.getReceiverId());
			DBUtil.makeNotNull(envPair.getReceiverQual());
			stmt = conn.prepareStatement(ENV_UPDATE_SQL);
			SQLWrappers.setBytes(stmt, 1, inboundInfo);
			SQLWrappers.setBytes(stmt, 2, outboundInfo);
			SQLWrappers.setString(stmt, 3, envelopeId);
			stmt.setInt(4, productionMode);
			int updateCount = stmt.executeUpdate();

			// (updateCount == 0)?
			if (updateCount == 0)
			{
				// Zero rows means no information exists for this mode yet. The rollback only ends
				// the empty transaction, and the INSERT below runs in a new one on the same
				// connection.
				conn.rollback();

				// createIfNotFound controls both creating the pair and inserting missing mode
				// information. doNotUpdate only guards against overwriting a row that exists, so
				// an insert still goes ahead when it is true.
				if (createIfNotFound)
				{
					SQLWrappers.close(stmt);
					stmt = conn.prepareStatement(INSERT_ENV_INFO_SQL);
					SQLWrappers.setString(stmt, 1, envelopeId);
					stmt.setInt(2, productionMode);
					SQLWrappers.setBytes(stmt, 3, inboundInfo);
					SQLWrappers.setBytes(stmt, 4, outboundInfo);
					stmt.executeUpdate();
					conn.commit();
				}
				else
				{
					throw new ItemNotFoundException();
				}
			}
			// (updateCount > 1)?
			else if (updateCount > 1)
			{
				conn.rollback();
				throw new TooManyResultsException();
			}
			else
			{
				// the pair already has information for this mode and this is the add-only method
				if (doNotUpdate == true)
				{
					// roll back and report that it already exists and can't be added
					conn.rollback();
					throw new ItemExistsException(
						EDIDocTypeCommon.formatMessage("EDIFTN.000040.000007", null));
				}

				// update successful
				conn.commit();
			}
		}
		finally {
			// Auto-commit is restored before the connection is released, so whoever gets it next
			// gets the default mode.
			SQLWrappers.close(stmt);
			if (conn != null) conn.setAutoCommit(true);
			Datastore.releaseConnection(conn);
		}
	}


   /**
    * Adds a new IdPair and envelopeID to the EDIEnvelope table.  Throws an exception
    * if the new IdPair is already a parent of a cross reference group pair or
    * duplicates an existing IdPair.
    * @return the envelopeID of the new IdPair
    * @throws SQLException if an error occurs saving the IdPair, or if the IdPair
    *         duplicates an existing IdPair
    */
	public String addNewEnvelopePair(IdPair envPair) throws SQLException {

		Connection conn = null;
		String retval = null;


		XRefDBOps xRefOps = XRefDBOps.getInstance();
		try
		{
			// findParent returning normally means the pair is already a parent of a cross
			// reference group pair, which is rejected. The SQLException is not caught by the
			// handler below, which only takes ItemNotFoundException.
			xRefOps.findParent(envPair);
			throw new SQLException(EDIDocTypeCommon.formatMessage("EDIFTN.000040.000010", null));
		}

		catch (ItemNotFoundException e)
		{
			// The IdPair was not found as a parent of a cross reference GS pair
			// This is expected and okay.
		}
		PreparedStatement stmt = null;
		try
		{
			// Make a new connection and generate a unique ID
			conn = Datastore.getConnection();
			retval = IDMaker.get();

			// Use this envelopeID to add a new row in EDIEnvelope for the IdPair envPair
			stmt = conn.prepareStatement(INSERT_ENV_SQL);
			// Only the qualifiers go through makeNotNull on insert. The IDs are stored exactly as
			// given, null included.
			stmt.setString(1, envPair.getSenderId());
			stmt.setString(2, DBUtil.makeNotNull(envPair.getSenderQual()));
			stmt.setString(3, envPair.getReceiverId());
			stmt.setString(4, DBUtil.makeNotNull(envPair.getReceiverQual()));
			stmt.setString(5, retval);
			stmt.execute();
		}
		catch (SQLException e)
		{
			String msg = e.getMessage();
			// Duplicates are recognised only by the driver's message text: either the unique index
			// name or the generic duplicate-key wording. Any other SQLException is rethrown
			// unchanged.
			if ( (msg != null)
					   &&
				( (msg.indexOf("idx_EDIENVELOPE") >= 0)
					   ||
				  (msg.indexOf("duplicate key value in a unique or primary key constraint") >= 0) )
			)
			{
				// The pair already exists
				throw new PrimaryKeyViolationException(EDIDocTypeCommon.formatMessage("EDIFTN.000040.000007", null));
			}
			throw e;
		}
		finally
		{
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}

		return retval;
	}


	/**
	 * If one exists, gets the envelopeID column for the specified IdPair
	 * from the EDIEnvelope table.
	 * @param envPair The IdPair finds the matching envelopeID
	 * @return the matching envelopeID for the IdPair envPair
	 * @throws SQLException if a database error occurs
	 * @throws TooManyResultsException if there is more than one
	 *         envelopeID column for envPair in the database (this is unexpected
	 *         but indicates a deeper problem like database corruption)
	 * @throws ItemNotFoundException if the envPair or one of its
	 *         elements does not exist (one or more of the four IdPair
	 *         elements is not in the database)
	 */
	public String getEnvelopeId(IdPair envPair) throws SQLException,
		ItemNotFoundException, TooManyResultsException
	{
		String retval = null;

		// Get envelope ID
		String senderId = DBUtil.makeNotNull(envPair.getSenderId());
		String senderQual = DBUtil.makeNotNull(envPair.getSenderQual());
		String receiverId = DBUtil.makeNotNull(envPair.getReceiverId());
		String receiverQual = DBUtil.makeNotNull(envPair.getReceiverQual());
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(GET_ENV_SQL);
			stmt.setString(1, senderId);
			stmt.setString(2, senderQual);
			stmt.setString(3, receiverId);
			stmt.setString(4, receiverQual);
			results = stmt.executeQuery();
			// No row means one or more of the four parts does not match any stored pair.
			if (!results.next())
			{
				throw new ItemNotFoundException();
			}
			retval = results.getString(1);
			// More than one row for the same four parts is reported as an error rather than
			// returning the first match.
			if (results.next())
			{
				throw new TooManyResultsException();
			}

		}
		finally
		{
			SQLWrappers.close(results);
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		return retval;

	}



	/**
	 * Returns the envelope information saved for an IdPair in the
	 * specified production mode.
	 *
	 * <p>The return value is an IData document with two top-level elements
	 * INBOUND and OUTBOUND.  The element values are the IData saved as envelope
	 * information for this IdPair in the specified mode.
	 *
	 * <p>The following table describes the XML representation of the returned IData:
	 *
	 *	<TABLE border="1" cellspacing="0" cellpadding="5" background="white">
	 *		<TR>
	 * 			<TD> <B> Element </B> </TD>
	 * 			<TD> <B> Definition </B> </TD>
	 * 		</TR>
	 * 		<TR>
	 *			<TD> INBOUND </TD>
	 *			<TD> IData document to use for inbound communication </TD>
	 *		</TR>
	 *		<TR>
	 * 			<TD> OUTBOUND </TD>
	 * 			<TD> IData document to use for outbound communication </TD>
	 * 		</TR>
	 *	</table>
	 *
	 * @param envPair the IdPair to retrieve envelope information for
	 * @param prodMode the integer 0 or 1 to specify whether these envelope settings
	 *        are for test mode or production mode processing
	 * @return an IData object containing the envelope information saved in the database
	 *         for this IdPair in the specified processing mode
	 * @throws SQLException if an error occurs reading the information from the database
	 * @throws ItemNotFoundException if the IdPair is not in the database for any production
	 *         mode, or if the database has the IdPair but not for the specified mode
	 * @throws TooManyResultsException if the database returns the wrong number of rows
	 *         for the query of the input pair.  This indicates a deeper problem.
	 * @throws IOException if a problem occurs converting the stored bytes
	 *         to IData objects
	 */
	public IData getEnvelopeInfo(IdPair envPair, int prodMode) throws SQLException,
		ItemNotFoundException, TooManyResultsException, IOException
	{
		String envId = getEnvelopeId(envPair);
		return getEnvelopeInfo(envId, prodMode);
	}
	/**
	 * Looks up the information directly by envelope ID, skipping the pair lookup. An INBOUND or
	 * OUTBOUND column that is null fails in getIDataFromBytes.
	 */
	public IData getEnvelopeInfo(String envId, int prodMode) throws SQLException,
		ItemNotFoundException, TooManyResultsException, IOException
	{
		IData retval = null;

		// Get the envelope information for this pair
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;

		try
		{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(GET_ENV_INFO_SQL);
			stmt.setString(1, envId);
			stmt.setInt(2, prodMode);
			results = stmt.executeQuery();
			// The envelope can exist without information for this mode, which is also reported as
			// not found.
			if (!results.next())
			{
				throw new ItemNotFoundException();
			}
			byte[] inbound = results.getBytes(1);
			byte[] outbound = results.getBytes(2);

			IData inIdata = EnvDBOps.getIDataFromBytes(inbound);
			IData outIdata = EnvDBOps.getIDataFromBytes(outbound);

			retval = IDataFactory.create(
				new Object [][] { {"INBOUND", inIdata}, {"OUTBOUND", outIdata} });
			// The result is built from the first row before the check. A second row for the same
			// envelope and mode still fails the call.
			if (results.next())
			{
				throw new TooManyResultsException();
			}
		}
		finally
		{
			SQLWrappers.close(results);
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		return retval;
	}


	/**
	 * Deletes the envelope information saved in one processing mode (PROD or TEST) for an
	 * IdPair &lt;senderID, senderQual, receiverID, receiverQual&gt;.  The
	 * production mode to delete the info for is specified by prodMode.
	 *
	 * @param envPair the IdPair to delete envelope information for
	 * @param prodMode the integer 0 or 1 to specify whether the envelope info
	 *        is for production or test mode processing
	 * @throws SQLException if a database error occurs
	 * @throws ItemNotFoundException if the IdPair does not exist in the database or
	 *         does not have any envelope info for the specified processing mode
	 * @throws TooManyResultsException if the database contains multiple matches for
	 *         the IdPair or its EnvelopeID
	 * @throws RelatedRecordsFoundException declared by the cleanup of the IdPair
	 */
	public void deleteEnvelopeInfo(IdPair envPair, int prodMode)
		throws SQLException, ItemNotFoundException,
			   TooManyResultsException, RelatedRecordsFoundException,
			   ServiceException
	{
		// Look up the envelope ID; throws if the pair does not exist
		String envelopeId = getEnvelopeId(envPair);

		// Delete the envelope info for prodMode
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(DELETE_ONE_ENV_INFO_SQL);
			stmt.setString(1, envelopeId);
			stmt.setInt(2, prodMode);
			int cnt = stmt.executeUpdate();

			// Exactly one row must have been deleted
			if (cnt != 1)
			{
				if (cnt == 0)
				{
					conn.rollback();
					throw new ItemNotFoundException();
				}
				else
				{
					conn.rollback();
					throw new TooManyResultsException();
				}
			}
			// Commit before cleanup. cleanUpEnvelope reads on a separate connection and must see
			// this row gone to decide whether the pair is now empty.
			conn.commit();
			SQLWrappers.close(stmt);
			cleanUpEnvelope(envPair);
		}
		catch (SQLException e)
		{
			// The finally block does not close stmt, so it is closed here on database errors
			// before rethrowing.
			SQLWrappers.close(stmt);
			throw e;
		}
		finally
		{
			if (conn != null) conn.setAutoCommit(true);
			Datastore.releaseConnection(conn);
		}

		// Now clean up the IdPair from EDIEnvelope if it has no more envelope info
		cleanUpEnvelope(envPair);
	}





	/**
	 * Deletes the IdPair from EDIEnvelope, together with its group pairs,
	 * if it no longer has any envelope information in any production mode.
	 *
	 * @param envPair this IdPair is deleted from EDIEnvelope if it has
	 *        no other envelope information for it
	 * @throws SQLException if a database error occurs
	 * @throws TooManyResultsException if the database contains multiple matches
	 *         for the IdPair
	 */
	public void cleanUpEnvelope(IdPair envPair)
		throws SQLException, RelatedRecordsFoundException,
			   ServiceException, TooManyResultsException,
			   ItemNotFoundException
	{
		boolean deleteEnv = false;
		Connection conn = null;
		ResultSet results = null;
		PreparedStatement stmt = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(GET_ENV_INFO_FOR_IDPAIR_SQL);
			stmt.setString(1, envPair.getSenderId());
			stmt.setString(2, DBUtil.makeNotNull(envPair.getSenderQual()));
			stmt.setString(3, envPair.getReceiverId());
			stmt.setString(4, DBUtil.makeNotNull(envPair.getReceiverQual()));
			results = stmt.executeQuery();

			// No joined row means the pair has no information left in either production mode, so
			// it is force-deleted with its group pairs.
			if (!results.next()) deleteEnv = true;
		}
		finally
		{
			SQLWrappers.close(results);
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}

		if (deleteEnv)
		{
			try
			{
				deleteEnvelope(envPair, true);
			}
			catch(ItemNotFoundException e) { }
		}
	}

	/**
	 * Deletes an IdPair from the envelope table (EDIEnvelope) and
	 * removes its envelope information and group pairs also.
	 * @param envPair the IdPair to delete
	 * @param forceDelete if false will not allow the delete operation to
	 *        proceed if the IdPair has envelope information or participates
	 *        in any cross-reference group pairs (will throw a
	 *        RelatedRecordsFoundException to report this), otherwise proceed
	 *        and remove the IdPair from the table and remove all its
	 *        envelope information
	 */
	public void deleteEnvelope(IdPair envPair, boolean forceDelete)
		throws SQLException, RelatedRecordsFoundException,
			   ServiceException, TooManyResultsException,
			   ItemNotFoundException
	{
		// Make sure there are no related records for this IdPair, then delete it
		XRefDBOps xrefOps = XRefDBOps.getInstance();
		CntrlNumDBOps cntrlOps = CntrlNumDBOps.getInstance();
		// A non-forced delete is refused while the pair has information rows, control numbers or
		// group pairs. The whole set is passed in the exception so callers can report what blocks
		// it.
		if (forceDelete == false)
		{
			try
			{
				IData query = queryEnvelopeInfo(envPair.getSenderId(),
							DBUtil.makeNotNull(envPair.getSenderQual()), envPair.getReceiverId(),
							DBUtil.makeNotNull(envPair.getReceiverQual()),
							null, null, true, false, 0);
				IData[] envInfo = (IData[])ValuesEmulator.get(query, "results");

				query = cntrlOps.queryControlNumberInfo(
							envPair.getSenderId(),
							DBUtil.makeNotNull(envPair.getSenderQual()),
							envPair.getReceiverId(),
							DBUtil.makeNotNull(envPair.getReceiverQual()),
							null, null, null, true, true, null, null, true, false, 0);
				IData[] cntrlNums = (IData[])ValuesEmulator.get(query, "results");

				IData[] gsPairs = xrefOps.getGSPairs(envPair);
				if ( ((gsPairs != null) && (gsPairs.length > 0))
						  ||
					 (  ((envInfo != null) && (envInfo.length > 0))
							||
						((cntrlNums != null) && (cntrlNums.length > 0)) )
				)
				{
					throw new RelatedRecordsFoundException(envInfo,
														   gsPairs, cntrlNums);
				}
			}
			catch(IOException e) { throw new ServiceException(e); }
		}

		// Throws ItemNotFoundException before any transaction is opened if the pair does not
		// exist.
		String envelopeId = getEnvelopeId(envPair);

		Connection conn = null;
		boolean committed = false;
		PreparedStatement stmt = null;
		try
		{
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);

			// Delete all group pairs that involve this IdPair
			xrefOps.deleteAllGSPair(envelopeId, conn);

			// Delete all envelope info associated with this IdPair
			stmt = conn.prepareStatement(DELETE_ALL_ENV_INFO_SQL);
			stmt.setString(1, envelopeId);
			stmt.execute();
			SQLWrappers.close(stmt);

			// Delete the EDIEnvelope row for this IdPair
			stmt = conn.prepareStatement(DELETE_ENV_SQL);
			stmt.setString(1, envPair.getSenderId());
			stmt.setString(2, DBUtil.makeNotNull(envPair.getSenderQual()));
			stmt.setString(3, envPair.getReceiverId());
			stmt.setString(4, DBUtil.makeNotNull(envPair.getReceiverQual()));
			stmt.execute();

			conn.commit();
			committed = true;
		}
		finally
		{
			SQLWrappers.close(stmt);
			// Any exit before the commit, including an exception, rolls back the partial deletes.
			if (!committed && conn != null) conn.rollback();
			if (conn != null) conn.setAutoCommit(true);
			Datastore.releaseConnection(conn);
		}
	}



	/**
	 * Queries the IdPairs in EDIEnvelope for rows that match
	 * the search parameters.  The default behavior when a parameter is
	 * passed as null is to match all values of that field in the database.
	 *
	 * <p>The results are a dynamic IData document with at least one key,
	 * "results", whose value is an array of IData documents.  The
	 * fields in this document can be seen in the following table:
	 *
	 *	<TABLE border="1" cellspacing="0" cellpadding="5" background="white">
	 *		<TR>
	 * 			<TD> <B> Field </B> </TD>
	 * 			<TD> <B> Meaning </B> </TD>
	 * 		</TR>
	 *		<TR>
	 *			<TD> results[i].senderID </TD>
	 *			<TD> the sender ID of an IdPair </TD>
	 *		</TR>
	 *		<TR>
	 *			<TD> results[i].senderQual </TD>
	 *			<TD> the sender qualifier of an IdPair </TD>
	 *		</TR>
	 *		<TR>
	 *			<TD> results[i].receiverID </TD>
	 *			<TD> the receiver ID of an IdPair </TD>
	 *		</TR>
	 *		<TR>
	 *			<TD> results[i].receiverQual </TD>
	 *			<TD> the receiver qualifier of an IdPair </TD>
	 *		</TR>
	 *		<TR>
	 *			<TD> results[i].productionMode </TD>
	 *			<TD> an integer 0 or 1 indicated the processing mode for
	 *			envelope info set for this IdPair &lt;senderID,
	 *			senderQual, receiverID, receiverQual&gt;</TD>
	 *		</TR>
	 * 	</TABLE>
	 * @param senderID the sender ID to query for (see search parameters)
	 * @param senderQual the sender qualifier to query for
	 * @param receiverID the receiver sender ID to query for
	 * @param receiverQual the receiver qualifier to query for
	 * @param productionMode specify the integer 0 or 1 to retrieve rows related
	 *        to test mode or production mode processing, specify null to do both
	 * @param sortOrder an array of integers, one for each column you want to sort by.
	 * 		  If null is passed, then returned list is sorted by DBConst.LOOKUP_ORDER_BY
	 * @param ascending currently not used
	 * @param page specify whether to output a dynamic IData page
	 * @param pageSize the number of rows per page of dynamic IData
	 * @return an IData document containing a dynamic page of IData documents for
	 *         the IdPairs in EDIEnvelope that match the query parameters of the
	 *         function call.  The page size is capped off by pageSize.
	 * @throws SQLException if an error occurs reading the rows from the database
	 * @throws IOException if a failure occurs to convert the column lists to bytes
	 * @throws ServiceException if a failure occurs to convert the database table
	 *         columns to external fields (may indicate a bug)
	 */
	public IData queryEnvelopeInfo(
		String senderID, String senderQual,
		String receiverID, String receiverQual,
		int[] productionMode, int[] sortOrder, boolean ascending,
		boolean page, int pageSize
	)
	throws SQLException, IOException, ServiceException
	{

		IData retval = null;

		// DYNAMIC_QUERY_BASE already opens the WHERE clause with the join condition, so every
		// added filter joins onto it.
		boolean started = true;
		StringBuffer buf = new StringBuffer();
		buf.append(DYNAMIC_QUERY_BASE);
		started = DBUtil.addStringWhereClause(buf, started, "SenderID", senderID);
		started = DBUtil.addStringWhereClause(buf, started, "SenderQual", senderQual);
		started = DBUtil.addStringWhereClause(buf, started, "ReceiverID", receiverID);
		started = DBUtil.addStringWhereClause(buf, started, "ReceiverQual", receiverQual);
		started = DBUtil.addIntWhereClause(buf, started, "ProductionMode", productionMode);
		// When sortOrder is null, rows are ordered by DBConst.LOOKUP_ORDER_BY.
		DBUtil.addOrderBy(buf, DBConst.LOOKUP_ORDER_BY, sortOrder);
		String sql = buf.toString();

		// With paging, only pageSize rows are returned. Without it, every matching row is loaded
		// into memory.
		if (page)
		{
			// Browse one page of results for this search criteria
			retval = QueryResult.RunQuery(sql, EXTERNAL_COL_NAMES, pageSize,
						0, 0, -1,
						null, false);
		}
		else	// !page
		{
			// get an IData[] of all rows that meet the search criteria
			Connection conn = null;
			Statement stmt = null;
			ResultSet results = null;
			try {
				conn = Datastore.getConnection();
				stmt = conn.createStatement();
				results = stmt.executeQuery(sql);
				// Values are keyed by EXTERNAL_COL_NAMES in the column order of
				// DYNAMIC_QUERY_BASE, so both lists must stay aligned.
				IData[] tmp = DBUtil.getIDataFromResultSet(results, EXTERNAL_COL_NAMES);
				retval = IDataFactory.create(
					new Object [][] { {"results", tmp} });
				results.close();
			}
			finally {
				SQLWrappers.close(stmt);
				Datastore.releaseConnection(conn);
			}
		}

		return retval;
	}

	// Constant arrays for query operations
	protected static final String[] EXTERNAL_COL_NAMES =
		{"senderID", "senderQual", "receiverID", "receiverQual", "productionMode"};

	// SQL query strings
	protected static final String DYNAMIC_QUERY_BASE =
		"SELECT\n" +
		"  SenderID,\n" +
		"  SenderQual,\n" +
		"  ReceiverID,\n" +
		"  ReceiverQual,\n" +
		"  ProductionMode\n" +
		"FROM\n" +
		"  EDIEnvelope,\n" +
		"  EDIEnvelopeInfo\n" +
		"WHERE\n" +
		"  EDIEnvelope.EnvelopeID = EDIEnvelopeInfo.EnvelopeID\n";


	/**
	 * Converts a byte[] to an IData using an IDataBinCoder.
	 * @param b the byte[] to convert
	 * @return IData decoded from the byte[] b
	 * @throws IOException if a problem occurs during the conversion process
	 */
	public static IData getIDataFromBytes(byte[] b) throws IOException
	{
		// b must not be null: the stream constructor reads its length.
		IDataBinCoder coder = new IDataBinCoder();
		ByteArrayInputStream in = new ByteArrayInputStream(b);
		return coder.decode(in);
	}


}
