package wm.b2b.editn.db;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.util.IDMaker;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import wm.b2b.editn.EDIDocTypeCommon;

/** <code>QualInfoDBOps</code> handles all database functions for dealing with the qualifier
 *  table.
 */
public class QualInfoDBOps {

/*==================================================================
 *                         Instance
 *================================================================== */

    protected static QualInfoDBOps _instance;

    /**
     * Synchronized so that concurrent first calls create one instance only. Once set, the instance
     * is never replaced.
     */
    public static synchronized QualInfoDBOps getInstance()
    {
        if ( _instance == null ) {

            _instance = new QualInfoDBOps();
        }
        return _instance;
    }

/*==================================================================
 *                       Constructors
 *==================================================================*/	

	protected QualInfoDBOps() {
		
	}

/*==================================================================
 *                       Constants
 *==================================================================*/	

	/*
	 * Names for the columns in the EDIIDTypeMap document.
	 */
    protected final static String[] EXTERNAL_COL_NAMES = {"MapId", "IDCode", "idType", "qualifier"};
    
    /*
     * SQL to retrieve all records.
     */
    protected final static String SELECT_ALL_SQL =
    	"SELECT\n" +
    	" MapId,\n" +
    	" IDType IDCode,\n" +
    	" Description idType,\n" +
    	" Qualifier qualifier\n" +
    	"FROM\n" +
    	" EDI_QUALIFIER_INFO, IDTYPE\n" + 
    	"WHERE\n" +
    	" EDI_QUALIFIER_INFO.IDType = IDTYPE.Type\n";
    
    /*
     * Retrieve all qualifiers for a specific id type description.
     */
    protected final static String GET_QUALIFIER_FOR_IDTYPE_SQL =
    	"SELECT\n" +
    	" Qualifier\n" +
    	"FROM\n" +
    	" EDI_QUALIFIER_INFO, IDTYPE\n" + 
    	"WHERE\n" +
    	" EDI_QUALIFIER_INFO.IDType = IDTYPE.Type AND\n" +
    	" Description = ?\n";

    /*
     * Query to get the IDType (Description) for a qualifier.
     */
    protected final static String GET_IDTYPE_FOR_QUALIFIER_SQL =
    	"SELECT\n" +
    	" Description\n" +
    	"FROM\n" +
    	" EDI_QUALIFIER_INFO, IDTYPE\n" + 
    	"WHERE\n" +
    	" EDI_QUALIFIER_INFO.IDType = IDTYPE.Type AND\n" +
    	" Qualifier = ?\n";

	/*
	 * Insert an EDIIDTypeMap document.
	 */
    protected final static String INSERT_SQL=
    	"INSERT INTO EDI_QUALIFIER_INFO\n" +
    	" (MapId, IDType, Qualifier)\n" +
    	"VALUES (?, ?, ?)\n";

	/*
	 * Get the actual type code for an ID Type.
	 */
    protected final static String SELECT_TYPE_SQL=
    	"SELECT Type from IDTYPE where Description = ?\n";
    
    /*
     * Remove an ID Type.  This includes all qualifiers for the type.
     */
    protected final static String REMOVE_IDTYPE_SQL =
    	"DELETE\n" +
    	"FROM\n" +
    	" EDI_QUALIFIER_INFO\n" +
    	"WHERE\n" +
    	" IDType in (SELECT Type from IDTYPE where Description = ?)\n";

    /*
     * Remove all qualifier records.
     */
    protected final static String REMOVE_ALL_SQL =
    	"DELETE\n" +
    	"FROM\n" +
    	" EDI_QUALIFIER_INFO\n";
    
    /*
     * Remove the records for a specified qualifier.
     */
    protected final static String REMOVE_QUALIFIER_SQL =
    	"DELETE\n" +
    	"FROM\n" +
    	" EDI_QUALIFIER_INFO\n" +
    	"WHERE\n" +
    	" Qualifier = ?\n";
    
    /*
     * Update a qualifier for an ID Type.
     */
	protected final static String UPDATE_QUALIFIER_FOR_IDTYPE_SQL =
		"UPDATE EDI_QUALIFIER_INFO SET\n" +
		"  Qualifier = ?\n" +
		"WHERE\n" + 
		" IDType in (SELECT Type from IDTYPE where Description = ?)\n";

    /*
     * Update an ID Type for a qualifier.
     */
	protected final static String UPDATE_IDTYPE_FOR_QUALIFIER_SQL =
		"UPDATE EDI_QUALIFIER_INFO SET\n" +
		"  IDType = (SELECT Type from IDTYPE where Description = ?)\n" +
		"WHERE\n" + 
		" Qualifier = ?\n";

/*==================================================================
 *                       Database Operations
 *==================================================================*/	

	/** Delete a set of EDI IDType map records.  The records to delete are identified
	 *  either by qualifier or by ID type.  Note that deleting a type code removes
	 *  all of its qualifiers.
	 */
	public int deleteEDIIDMap(String value, boolean byQualifier) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Datastore.getConnection();
			// With byQualifier true, rows whose Qualifier matches are deleted. With it false,
			// every row of the ID type whose Description matches is deleted, so one call can
			// remove many qualifiers.
			stmt = conn.prepareStatement(byQualifier ? REMOVE_QUALIFIER_SQL : REMOVE_IDTYPE_SQL);

			value = DBUtil.cleanID(value);
			stmt.setString(1, value);
			
			// The result is the number of rows removed, and zero when nothing matched.
			return stmt.executeUpdate();
		} finally {
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
	} 
	
	/** Delete all EDI Qualifier records from the database.
	 *  
	 */
	public int deleteEDIIDMap() throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(REMOVE_ALL_SQL);

			return stmt.executeUpdate();
		} finally {
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/** Update a set of records in the qualifier table.  If the <code>cleanup</code> variable
	 *  is true, then all exisiting records will be removed before updating. 
	 */
	public void updateEDIIDTypeMap(IData[] map, boolean cleanup) throws SQLException {
		// The full delete and each following add run as separate operations. If one entry fails,
		// the table stays emptied, and the entries already added stay committed.
		if (cleanup)
			deleteEDIIDMap();

		// Each entry is matched by qualifier, so when a qualifier repeats in map, the later
		// entry's ID type wins.
		for (int i = 0; i < map.length; i++) {
			String qualifier = ValuesEmulator.getString(map[i], "qualifier");
			String idType = ValuesEmulator.getString(map[i], "idType");
			addOrUpdateEDIIDTypeMap(qualifier, idType, true);
		}
	}

	/**  Set the qualifier type <code> idType </code> for the qualifier
	 * <code>qualifier</code>, adding a new record if none exists and
	 * <code>createIfNotFound</code> is true.
	 * Returns the MapId of the new record.
	 */
	public String addOrUpdateEDIIDTypeMap (String qualifier, String idType, boolean createIfNotFound)
	   throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		String retval = null;
		ResultSet results = null;
		try {
			conn = Datastore.getConnection();
			
			//Disable auto-commit to perform the following steps in an atomic transaction
			conn.setAutoCommit(false);
			
			qualifier = DBUtil.makeNotNull(qualifier);
			idType = DBUtil.makeNotNull(idType);

			//Check the best case scenario: the qualifier exits and we only need to
			//update the idtype.
			stmt =  conn.prepareStatement(UPDATE_IDTYPE_FOR_QUALIFIER_SQL);

			SQLWrappers.setString(stmt, 1, idType);
			SQLWrappers.setString(stmt, 2, qualifier);
			
			//If we updated records we're done, else we need to insert a new record.
			int updateCount = stmt.executeUpdate();
			
			// Zero rows means no record has this qualifier. The rollback ends the empty update's
			// transaction. With createIfNotFound false, ItemNotFoundException follows and nothing
			// is changed.
			if (updateCount == 0) {
				conn.rollback();
				if (!createIfNotFound)
					throw new ItemNotFoundException();
				
				// The description must exist in IDTYPE. Otherwise ItemNotFoundException is thrown
				// before anything is inserted.
				stmt2 = conn.prepareStatement(SELECT_TYPE_SQL);
				stmt2.setString(1, idType);
				int actualIDType = 0;
				results = stmt2.executeQuery();
				if (results.next())
		        	actualIDType = results.getInt(1);
		    	else
		    		throw new ItemNotFoundException();
				// The update statement is closed here so that stmt can hold the insert. The
				// finally block closes only the statement stmt holds last.
				SQLWrappers.close(stmt);
				
				stmt =  conn.prepareStatement(INSERT_SQL);
				// The new MapId becomes the return value. It stays null when an existing row was
				// only updated.
				retval = IDMaker.get();
				stmt.setString(1,retval);
				stmt.setInt(2,actualIDType);
				stmt.setString(3,qualifier);
				stmt.executeUpdate();
			}
			// Commits either the update or the insert as one unit. An exception skips the commit.
			conn.commit();
		} finally {
			SQLWrappers.close(stmt);
			SQLWrappers.close(stmt2);
			SQLWrappers.close(results);
			// conn is null if getConnection failed. Auto-commit is restored before the connection
			// is released, so its next user does not inherit manual commits.
			if (conn != null)
				conn.setAutoCommit(true);
			Datastore.releaseConnection(conn);
		}
		return retval; // MapId, or null if an existing record was just updated
	}

	/**  Add a new qualifier e.g. <code>qualifier</code>  with 
	 * the given qualifier type:  <code> idType </code> .
	 * Returns the MapId of the new record.
	 */
	public String addNewEDIIDTypeMap (String qualifier, String idType)
	   throws SQLException {
		Connection conn = null;
		String retval = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet results = null;
		try {
			conn = Datastore.getConnection();
			
			int actualIDType;
			
			// The description is turned into IDTYPE's numeric Type first. An unknown description
			// throws ItemNotFoundException before any insert.
			stmt2 = conn.prepareStatement(SELECT_TYPE_SQL);
			stmt2.setString(1, idType);
			actualIDType = 0;
			results = stmt2.executeQuery();
			if (results.next())
	        	actualIDType = results.getInt(1);
	    	else
	    		throw new ItemNotFoundException();
			
			retval = IDMaker.get();
			stmt =  conn.prepareStatement(INSERT_SQL);
			stmt.setString(1,retval);
			stmt.setInt(2,actualIDType);
			stmt.setString(3,qualifier);
			
			// This runs in auto-commit and has no update step. An existing qualifier makes the
			// insert fail instead of changing its ID type.
			stmt.execute();
		} catch (SQLException e) {
			String msg = e.getMessage();
			// A unique-key failure is recognised only by message text: the index name or the
			// duplicate-key wording. It is rethrown as PrimaryKeyViolationException, and every
			// other SQLException is rethrown unchanged.
			if (null != msg
				&& ((msg.indexOf("idx_EdiQualTbl") >= 0) //This is the key name as designed.
					|| (msg.indexOf("duplicate key value in a unique or primary key constraint") >= 0)))
					throw new PrimaryKeyViolationException(EDIDocTypeCommon.formatMessage("EDIFTN.000040.000007", null));
			else
				throw e;
		} finally {
			SQLWrappers.close(stmt);
			SQLWrappers.close(stmt2);
			SQLWrappers.close(results);
			Datastore.releaseConnection(conn);
		}
		return retval;
	}

	/**
	 * getEDIIDTypeMap
	 * Get the full qualifier to id type dataset.
	 * @return the complete qualifier map as a set of <code>IData</code> objects.
	 */
	public IData[] getEDIIDTypeMap () throws SQLException {
		IData[] retval = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet results = null;
		try {
			conn = Datastore.getConnection();
			stmt = conn.createStatement();
			results = stmt.executeQuery(SELECT_ALL_SQL);
		
			// Result columns are named by position from EXTERNAL_COL_NAMES, so SELECT_ALL_SQL must
			// keep its four columns in that order.
			retval = DBUtil.getIDataFromResultSet(results, EXTERNAL_COL_NAMES);
		} finally {
			SQLWrappers.close(results);
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		return retval;
	}
	
	/**
	 * getEDIIDType
	 * Get the ID Type associated with the given qualifier.
	 * 
	 * @param qualifier  input String
	 * @return the ID Type description
	 */
	public String getEDIIDType (String qualifier) throws SQLException, ItemNotFoundException, TooManyResultsException {
		String retval = null;
		qualifier = DBUtil.makeNotNull(qualifier);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
	    try {
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(GET_IDTYPE_FOR_QUALIFIER_SQL);
			stmt.setString(1, qualifier);
				
			results = stmt.executeQuery();
				
			// Exactly one matching row is required. No row throws ItemNotFoundException, and a
			// second row throws TooManyResultsException.
			if (results.next())
				retval = results.getString(1);
		    else
		    	throw new ItemNotFoundException();
		    
		    if (results.next())
		    	throw new TooManyResultsException();
	    } finally {
			SQLWrappers.close(results);
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
	    }
		return retval;
	}
	

	/**
	 * getEDIQualifiers
	 * Get all qualifiers associated with the given id type.
	 * 
	 * @param idType  input String
	 * @return the qualifiers
	 */
	public String[] getEDIQualifiers (String idType) throws SQLException, ItemNotFoundException {
		idType = DBUtil.makeNotNull(idType);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		ArrayList retvalList = new ArrayList();
		try{
			conn = Datastore.getConnection();
			stmt = conn.prepareStatement(GET_QUALIFIER_FOR_IDTYPE_SQL);
			stmt.setString(1,idType);
			results = stmt.executeQuery();
			// An ID type without qualifiers throws ItemNotFoundException rather than returning an
			// empty array. The do-while keeps the row the first next() already fetched.
			if (results.next()) {
				do {
					retvalList.add(results.getString(1));
				}  while( results.next());
			}
		    else
		    	throw new ItemNotFoundException();
		} finally {
			SQLWrappers.close(results);
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		return (String[])retvalList.toArray(new String[0]);
	}
}
