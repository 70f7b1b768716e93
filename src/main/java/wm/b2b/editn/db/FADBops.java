/*
 * Records EDI documents in the EDITracking table and tracks their functional-acknowledgement
 * status, using the server's Datastore connection pool. Each instance method borrows a connection,
 * runs one statement and releases the connection in a finally block, so no connection or statement
 * outlives the call. Work with a fixed shape binds values into the SQL constants. Filter-driven
 * work builds SQL text with the static helpers: getUpdateWhereStmt or getPersistedDocWhereStmt
 * opens the WHERE clause, addGenericInfo and addOrderBy extend it, and addWhereAnd picks WHERE or
 * AND for each added condition.
 */
package wm.b2b.editn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.Query;
import com.wm.app.tn.db.QueryResult;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

public class FADBops
{
	/**
	 * Shared instance returned by getInstance; it stays null until the first call.
	 */
	protected static FADBops _instance;

	/**
	 * The eleven placeholders are bound by insertDoc in this exact column order, so the column
	 * list and the setXxx indexes must change together.
	 */
	protected static final String INSERT_SQL =  
		"INSERT INTO EDITracking\n" +
		" (DocID, DocTypeID, SenderID, ReceiverID,\n" +
		" EnvelopeID, GroupID, TransactionSetID, GroupType,\n" +
		" GroupVersion, FAStatus, DocTimestamp )\n" +
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n";
	/**
	 * Bound by reconcile(String, Date, int, String) as status, related document, timestamp, then
	 * the DocID key.
	 */
	protected static final String RECONCILE_SQL =
		"UPDATE EDITracking SET\n" +
		" FAStatus = ?,\n" +
		" RelatedDocID = ?,\n" +
		" FATimestamp = ?\n" +
		"WHERE\n" +
		" DocID = ?\n";
	/**
	 * The thirteen selected columns line up one-to-one with ALL_KEYS, which names the keys of each
	 * row DBUtil builds; reordering one without the other mislabels values.
	 */
	protected static final String ALL_DATA_SQL =
		"SELECT\n" +
		" DocID,\n" +
		" DocTypeID,\n" +
		" SenderID, \n" +
		" ReceiverID, EnvelopeID, GroupID, TransactionSetID, GroupType,\n" +
		" GroupVersion, DocTimestamp, FATimestamp, FAStatus, RelatedDocID \n" +
		"FROM\n EDITracking\n";
	/**
	 * The comparison is strict, so rows stamped exactly at the cutoff are kept.
	 */
	protected static final String DELETE_OLD_SQL =
		"DELETE\n" +
		"FROM\n EDITracking\n" +
		"WHERE\n" +
		" DocTimestamp < ?\n";
	
	protected static final String UPDATE_SQL =
		"UPDATE EDITRACKING \n" +
		"SET FASTATUS = \n" +
		"? WHERE DOCID = ? \n";
	
	/**
	 * Keys for the result records, positionally matching the columns of ALL_DATA_SQL.
	 */
	public static final String[] ALL_KEYS = { "DOCID", "DOCTYPEID",
		"SENDERID", "RECEIVERID", "ENVELOPEID", "GROUPID", "TRANSACTIONSETID",
		"GROUPTYPE", "GROUPVERSION", "DOCTIMESTAMP", "FATIMESTAMP",
		"FASTATUS", "RelatedDocID" };
	
	/**
	 * Returns a single count row, which docIDexists reads.
	 */
	public static final String FIND_BY_ID = "SELECT count(*) FROM EDITracking WHERE DOCID = ?";
		
	/**
	 * Sort codes for genericQuery's orderBy array, mapped to column names in addOrderBy; a code
	 * outside 1..13 adds no column name.
	 */
	public static final int ORDER_BY_DOCID = 1;
	public static final int ORDER_BY_DOCTYPEID = 2;
	public static final int ORDER_BY_SENDERID = 3;
	public static final int ORDER_BY_RECEIVERID = 4;
	public static final int ORDER_BY_ENVELOPEID = 5;
	public static final int ORDER_BY_GROUPID = 6;
	public static final int ORDER_BY_TRANSACTIONSETID = 7;
	public static final int ORDER_BY_GROUPTYPE = 8;
	public static final int ORDER_BY_GROUPVERSION = 9;
	public static final int ORDER_BY_DOCTIMESTAMP = 10;
	public static final int ORDER_BY_FATIMESTAMP = 11;
	public static final int ORDER_BY_FASTATUS = 12;
	public static final int ORDER_BY_RELATEDDOCID = 13;
	
	protected FADBops()
	{

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static FADBops getInstance()
	{
		if  ( _instance == null )
		{
			_instance = new FADBops();

		}

		return _instance;
	}

	/**
	 * Returns true only when exactly one row has this DocID; a count of zero, or of two or more,
	 * gives false.
	 */
	public boolean docIDexists(String id) throws SQLException
	{
		boolean retval = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(FIND_BY_ID);
			stmt.setString(1, id);
			results = stmt.executeQuery();
			if ( results.next() )
			{
				int result = results.getInt(1);
				if ( result == 1 ) retval = true;
			}
		}
		finally
		{
			// Statement, result set and connection are all released here, including when the query
			// throws.
			SQLWrappers.close(stmt);
			SQLWrappers.close(results);
			Datastore.releaseConnection(conn);
		}
		return retval;
	}
	
	/**
	 * Returns true when the insert reports at least one affected row; a null docTimeStamp throws
	 * before the statement runs, because getTime is called on it.
	 */
	public boolean insertDoc(String docId, String docTypeId,
		String senderId, String receiverId, String envelopeId,
		String groupId, String transSetId, String groupType,
		String groupVersion, int faStatus, Date docTimeStamp)
		throws SQLException
	{
		boolean retval = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(INSERT_SQL);
			stmt.setString(1, docId);
			stmt.setString(2, docTypeId);
			stmt.setString(3, senderId);
			stmt.setString(4, receiverId);
			stmt.setString(5, envelopeId);
			stmt.setString(6, groupId);
			stmt.setString(7, transSetId);
			stmt.setString(8, groupType);
			stmt.setString(9, groupVersion);
			stmt.setInt(10, faStatus);
			// java.util.Date is converted to java.sql.Timestamp, keeping the milliseconds, so that
			// the JDBC driver accepts it.
			stmt.setTimestamp(11, new Timestamp(docTimeStamp.getTime()));
			retval = (stmt.executeUpdate() > 0);
		}
		finally
		{
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		return retval;
	}

	/**
	 * Returns DocID and FAStatus pairs for rows matching every non-null identifier; null arguments
	 * add no condition. When persistedDocOnly is true, only rows that also have a bizdoc row are
	 * returned.
	 */
	public DocQueryResults[] queryDocIds(String senderId, String receiverId,
		String envelopeId, String groupId, String transSetId,
		String groupType, String groupVersion, boolean persistedDocOnly) throws SQLException
	{
		DocQueryResults[] matches = null;
		String sql = genQueryDocIdsStmt(senderId, receiverId, envelopeId, groupId,
			transSetId, groupType, groupVersion, persistedDocOnly);
		Connection conn = null;
		Statement stmt = null;
		ResultSet results = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.createStatement();
			results = stmt.executeQuery(sql);
			Vector tmp = new Vector();
			while ( results.next() )
			{
				// Columns 1 and 2 are DocID and FAStatus, in the order genQueryDocIdsStmt selects
				// them.
				String docId = results.getString(1);
				int faStatus = results.getInt(2);
				tmp.addElement(new DocQueryResults(docId, faStatus));
			}
			int size = tmp.size();
			// When nothing matches, the method returns null rather than an empty array, so callers
			// must check for null.
			if ( size > 0 )
			{
				matches = new DocQueryResults[size];
				tmp.copyInto(matches);
			}
		}
		finally
		{
			SQLWrappers.close(results);
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		return matches;
	}

	/**
	 * Builds the SQL in this order: identifier filters, then status and date-range filters, then
	 * ORDER BY, with the column list prepended last. With every filter null, faStatus equal to
	 * FA_STATUS_ANY and orderBy null, this is just ALL_DATA_SQL, which returns every row.
	 */
	public static IData genericQuery(String senderId, String receiverId,
		String envelopeId, String groupId, String transSetId,
		String groupType, String groupVersion, int faStatus, Date docAfter,
		Date docBefore, Date faAfter, Date faBefore, int[] orderBy,
		boolean page, int pageSize)
		throws SQLException, IOException, ServiceException
	{
		IData retval = null;
		String sql = getUpdateWhereStmt(senderId, receiverId, envelopeId,
			groupId, transSetId, groupType, groupVersion);
		sql = addGenericInfo(sql,faStatus,docAfter,docBefore,faAfter,faBefore);
		sql = addOrderBy(sql, orderBy);
		sql = ALL_DATA_SQL + sql;
		if ( page )
		{
			// The paged branch hands the finished SQL and ALL_KEYS to QueryResult.RunQuery and
			// returns its IData unchanged.
			retval = QueryResult.RunQuery(sql, ALL_KEYS, pageSize,
				0, 0, -1, null, false);
		}
		else
		{
			Connection conn = null;
			Statement stmt = null;
			ResultSet results = null;
			try
			{
				conn = Datastore.getConnection();
				stmt = conn.createStatement();
				results = stmt.executeQuery(sql);
				IData[] tmp = DBUtil.getIDataFromResultSet(results, ALL_KEYS);
				// The unpaged branch wraps the row array under the single key "results".
				retval = IDataFactory.create( new Object[][] {
					{ "results", tmp } } );
				results.close();
			}
			finally
			{
				SQLWrappers.close(results);
				SQLWrappers.close(stmt);
				Datastore.releaseConnection(conn);
			}
		}
		return retval;
	}

	/**
	 * Updates every row matching the non-null identifier filters, using statement text built by
	 * genReconcileStmt. If all seven filters are null, the WHERE clause is empty and every row in
	 * the table is updated. Returns the affected row count.
	 */
	public int reconcile(String senderId, String receiverId,
		String envelopeId, String groupId, String transSetId,
		String groupType, String groupVersion, Date faTimeStamp,
		int faStatus, String relatedDocId) throws SQLException
	{
		int rowcount = 0;
		String sql = genReconcileStmt(senderId, receiverId, envelopeId, groupId,
			transSetId, groupType, groupVersion, faTimeStamp, faStatus,
			relatedDocId);
		Connection conn = null;
		Statement stmt = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.createStatement();
			rowcount = stmt.executeUpdate(sql);
		}
		finally
		{
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		return rowcount;
	}

	/**
	 * Updates one row by DocID and returns the number of rows changed, which is 0 when the DocID
	 * is not present.
	 */
	public int reconcile(String docId, Date faTimeStamp, int faStatus,
		String relatedDocId) throws SQLException
	{
		int rowcount = 0;
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(RECONCILE_SQL);
			stmt.setInt(1, faStatus);
			stmt.setString(2, relatedDocId);
			// A null faTimeStamp clears FATimestamp by binding an SQL NULL of type TIMESTAMP.
			if ( faTimeStamp == null )
			{
				stmt.setNull(3, java.sql.Types.TIMESTAMP);
			}
			else
			{
				stmt.setTimestamp(3, new Timestamp(faTimeStamp.getTime()));
			}
			stmt.setString(4, docId);
			rowcount = stmt.executeUpdate();
		}
		finally
		{
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		return rowcount;
	}

	/**
	 * Removes every row in EDITracking without any condition.
	 */
	public void deleteAll() throws SQLException
	{
		Connection conn = null;
		Statement stmt = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.createStatement();
			stmt.execute("DELETE FROM EDITracking");
		}
		finally
		{
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Returns the number of rows deleted; date must not be null, because getTime is called on it.
	 */
	public int deleteAllPriorToDate(Date date) throws SQLException
	{
		Connection conn = null;
		int retval = 0;
		PreparedStatement stmt = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(DELETE_OLD_SQL);
			stmt.setTimestamp(1, new Timestamp(date.getTime()));
			retval = stmt.executeUpdate();
		}
		finally
		{
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		return retval;
	}

	/**
	 * Loads the entire table as one record per row, keyed by ALL_KEYS.
	 */
	public IData[] getAllData() throws SQLException
	{
		IData[] retval = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet results = null;
		try
		{
			conn = Datastore.getConnection();
			stmt = conn.createStatement();
			results = stmt.executeQuery(ALL_DATA_SQL);
			retval = DBUtil.getIDataFromResultSet(results, ALL_KEYS);
			results.close();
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
	 * Concatenates the UPDATE ... SET text with the WHERE text, so the result is a complete UPDATE
	 * statement, as printed by main.
	 */
	protected static String genReconcileStmt(String senderId, String receiverId,
		String envelopeId, String groupId, String transSetId, String groupType,
		String groupVersion, Date faTimeStamp, int faStatus, String relatedDocId)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(getUpdateSetStmt(faTimeStamp, faStatus, relatedDocId));
		buf.append(getUpdateWhereStmt(senderId, receiverId, envelopeId,
			groupId, transSetId, groupType, groupVersion));
		return buf.toString();
	}

	/**
	 * Both branches select DocID and FAStatus. The persisted branch qualifies columns with the
	 * table name because its WHERE clause includes a correlated subquery on bizdoc.
	 */
	protected static String genQueryDocIdsStmt(String senderId, String receiverId,
		String envelopeId, String groupId, String transSetId, String groupType,
		String groupVersion, boolean persistedDocOnly)
	{
		StringBuffer buf = new StringBuffer();
		if(!persistedDocOnly)
		{
			buf.append("SELECT\n");
			buf.append(" DocID, FAStatus\n");
			buf.append("FROM\n");
			buf.append(" EDITracking\n");
			buf.append(getUpdateWhereStmt(senderId, receiverId, envelopeId,
				groupId, transSetId, groupType, groupVersion));
		} 
		else
		{
			buf.append("SELECT\n");
			buf.append(" EDITracking.DocID, EDITracking.FAStatus\n");
			buf.append("FROM\n");
			buf.append(" EDITracking\n");
			buf.append(getPersistedDocWhereStmt(senderId, receiverId, envelopeId,
				groupId, transSetId, groupType, groupVersion));
		}
		return buf.toString();	
	}

	/**
	 * Writes values as literals. For example, faStatus 100 with a null relatedDocId and a null
	 * faTimeStamp gives "FAStatus = 100, RelatedDocID = NULL, FATimestamp = NULL" across three
	 * lines.
	 */
	protected static String getUpdateSetStmt(Date faTimeStamp, int faStatus,
		String relatedDocId)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("UPDATE EDITracking\n");
		buf.append("SET\n");
		buf.append(" FAStatus = ");
		buf.append(String.valueOf(faStatus));
		buf.append(",\n");
		buf.append(" RelatedDocID = ");
		// quotes are doubled so the value stays inside the SQL literal
		buf.append(relatedDocId == null ? "NULL" : "'" + relatedDocId.replace("'", "''") + "'");
		buf.append(",\n");
		buf.append(" FATimestamp = ");
		// The timestamp goes into a JDBC escape such as {ts '2020-01-02 03:04:05.0'}, using the
		// text form from Timestamp.toString.
		buf.append(faTimeStamp == null ? "NULL" : "{ts '" + new Timestamp(faTimeStamp.getTime()).toString() + "'}");
		buf.append("\n");
		return buf.toString();
	}

	/**
	 * Each non-null argument adds one equality test. The first one opens WHERE and later ones are
	 * joined with AND, in the order sender, receiver, group, envelope, transaction set, group type
	 * and version. If every argument is null, the result is the empty string.
	 */
	protected static String getUpdateWhereStmt(String senderId,
		String receiverId, String envelopeId, String groupId, String transSetId,
		String groupType, String groupVersion)
	{
		StringBuffer buf = new StringBuffer();
		boolean started = false;
		if ( senderId != null )
		{
			started = true;
			buf.append("WHERE\n");
			buf.append(" SenderID ");
			buf.append(Query.generateComp("=",senderId, 0));
		}
		if ( receiverId != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" ReceiverID ");
			buf.append(Query.generateComp("=", receiverId, 0));
		}
		if ( groupId != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" GroupID ");
			buf.append(Query.generateComp("=", groupId, 0));
		}
		if ( envelopeId != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" EnvelopeID ");
			buf.append(Query.generateComp("=", envelopeId, 0));
		}
		if ( transSetId != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" TransactionSetID");
			buf.append(Query.generateComp("=", transSetId, 0));
		}
		if ( groupType != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" GroupType ");
			buf.append(Query.generateComp("=", groupType, 0));
		}
		if ( groupVersion != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" GroupVersion ");
			buf.append(Query.generateComp("=", groupVersion, 0));
		}
		// The closing newline is added only when a clause was written, so an empty result stays
		// empty, which addGenericInfo relies on.
		if ( started ) buf.append("\n");
		return buf.toString();
	}

	/**
	 * Same filters as getUpdateWhereStmt, but column-qualified, and it always ends with an EXISTS
	 * test against bizdoc. Because of that final test, the result is never empty.
	 */
	protected static String getPersistedDocWhereStmt(String senderId,
		String receiverId, String envelopeId, String groupId, String transSetId,
		String groupType, String groupVersion)
	{
		StringBuffer buf = new StringBuffer();
		boolean started = false;
		if ( senderId != null )
		{
			started = true;
			buf.append("WHERE\n");
			buf.append(" EDITracking.SenderID ");
			buf.append(Query.generateComp("=", senderId, 0));
		}
		if ( receiverId != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" EDITracking.ReceiverID ");
			buf.append(Query.generateComp("=", receiverId, 0));
		}
		if ( groupId != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" EDITracking.GroupID ");
			buf.append(Query.generateComp("=", groupId, 0));
		}
		if ( envelopeId != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" EDITracking.EnvelopeID ");
			buf.append(Query.generateComp("=", envelopeId, 0));
		}
		if ( transSetId != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" EDITracking.TransactionSetID");
			buf.append(Query.generateComp("=", transSetId, 0));
		}
		if ( groupType != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" EDITracking.GroupType ");
			buf.append(Query.generateComp("=", groupType, 0));
		}
		if ( groupVersion != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" EDITracking.GroupVersion ");
			buf.append(Query.generateComp("=", groupVersion, 0));
		}
		// Runs whether or not any filter was written, so the EXISTS condition becomes either the
		// sole WHERE condition or one more AND term.
		started = addWhereAnd(buf, started);
		buf.append("Exists (select 1 from bizdoc where bizdoc.docid = editracking.docid) ");
		if ( started ) buf.append("\n");
		return buf.toString();
	}

	/**
	 * Decides from the incoming text whether a WHERE clause already exists: blank text means the
	 * first added condition must open WHERE. Example: an empty stmt with only docAfter set gives
	 * "WHERE" followed by a DocTimestamp greater-than test.
	 */
	protected static String addGenericInfo(String stmt, int faStatus,
		Date docAfter, Date docBefore, Date faAfter, Date faBefore)
	{
		boolean started = true;
		if ( stmt == null || stmt.trim().length() == 0 ) started = false;
		StringBuffer buf = new StringBuffer();
		buf.append(stmt);
		// a status of 195 means no filter on FAStatus
		if ( faStatus != FADBConst.FA_STATUS_ANY )
		{
			started = addWhereAnd(buf, started);
			buf.append(" FAStatus = " + faStatus);
		}
		// Both bounds are strict, so a row stamped exactly at docAfter or docBefore is excluded.
		if ( docAfter != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" DocTimestamp > {ts '" +
				genTimestamp(docAfter) + "'}\n");
		}
		if ( docBefore != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" DocTimestamp < {ts '" +
				genTimestamp(docBefore) + "'}\n");
		}
		if ( faAfter != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" FATimestamp > {ts '" +
				genTimestamp(faAfter) + "'}\n");
		}
		if ( faBefore != null )
		{
			started = addWhereAnd(buf, started);
			buf.append(" FATimestamp < {ts '" +
				genTimestamp(faBefore) + "'}\n");
		}
		return buf.toString();
	}

	/**
	 * Always returns true; callers store the result back in their started flag, so that the next
	 * condition is joined with AND.
	 */
	protected static boolean addWhereAnd(StringBuffer buf, boolean started)
	{
		if ( ! started )
		{
			buf.append("WHERE\n");
			started = true;
		}
		else buf.append(" AND\n");
		return started;
	}

	/**
	 * Formats the Date in Timestamp.toString form so it fits inside the {ts '...'} escapes built
	 * by addGenericInfo.
	 */
	protected static String genTimestamp(Date date)
	{
		return new Timestamp(date.getTime()).toString();
	}

	/**
	 * Appends columns in array order. For example, {ORDER_BY_SENDERID, ORDER_BY_DOCTIMESTAMP} adds
	 * "ORDER BY SenderID, DocTimestamp". A null array returns stmt unchanged, and an empty array
	 * adds nothing either.
	 */
	protected static String addOrderBy(String stmt, int[] orderBy)
	{
		if ( orderBy == null ) return stmt;
		boolean started = false;
		StringBuffer buf = new StringBuffer();
		buf.append(stmt);
		for ( int i=0; i<orderBy.length; i++ )
		{
			if ( ! started )
			{
				started = true;
				buf.append(" ORDER BY\n ");
			}
			else
			{
				buf.append(", ");
			}
			switch ( orderBy[i] )
			{
				case ORDER_BY_DOCID:
					buf.append("DocID");
					break;
				case ORDER_BY_DOCTYPEID:
					buf.append("DocTypeID");
					break;
				case ORDER_BY_SENDERID:
					buf.append("SenderID");
					break;
				case ORDER_BY_RECEIVERID:
					buf.append("ReceiverID");
					break;
				case ORDER_BY_ENVELOPEID:
					buf.append("EnvelopeID");
					break;
				case ORDER_BY_GROUPID:
					buf.append("GroupID");
					break;
				case ORDER_BY_TRANSACTIONSETID:
					buf.append("TransactionSetID");
					break;
				case ORDER_BY_GROUPTYPE:
					buf.append("GroupType");
					break;
				case ORDER_BY_GROUPVERSION:
					buf.append("GroupVersion");
					break;
				case ORDER_BY_DOCTIMESTAMP:
					buf.append("DocTimestamp");
					break;
				case ORDER_BY_FATIMESTAMP:
					buf.append("FATimestamp");
					break;
				case ORDER_BY_FASTATUS:
					buf.append("FAStatus");
					break;
				case ORDER_BY_RELATEDDOCID:
					buf.append("RelatedDocID");
					break;
				default:
			}
		}
		return buf.toString();
	}

	/**
	 * Sets FAStatus for one DocID and returns the number of rows changed. A failure is printed to
	 * standard error and then rethrown to the caller.
	 */
	public int updateFAStatus(String docId, int faStatus) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(UPDATE_SQL);
			stmt.setInt(1, faStatus);
			stmt.setString(2, docId);
			return stmt.executeUpdate();
		}
		catch(SQLException e){
			e.printStackTrace();
			throw e;
		}
		finally{
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}

	}

	/**
	 * Prints three generated reconcile statements to standard output. Each later one passes more
	 * null filters, which shows how the WHERE clause shrinks.
	 */
	public static void main(String argv[])
	{
		String stmt = genReconcileStmt("SenderID", "ReceiverID", "EnvId", "GroupId",
			"TransSetId", "GroupType", "GroupVersion", new Date(), 100,
			"RelatedId");
		System.out.println("==============");
		System.out.println("STATEMENT#1:");
		System.out.print(stmt);

		System.out.println("==============");
		stmt = genReconcileStmt("SenderID", "ReceiverID", "EnvId", "GroupId",
			null, "GroupType", "GroupVersion", new Date(), 100,
			"RelatedId");
		System.out.println("==============");
		System.out.println("STATEMENT#2:");
		System.out.print(stmt);

		stmt = genReconcileStmt("SenderID", "ReceiverID", "EnvId", "GroupId",
			null, null, null, new Date(), 100, "RelatedId");
		System.out.println("==============");
		System.out.println("STATEMENT#3:");
		System.out.print(stmt);		
	}
}
