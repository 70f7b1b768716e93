package wm.b2b.editn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.Query;
import com.wm.app.tn.db.QueryResult;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.Debug;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import wm.b2b.editn.EDIDocTypeCommon;

/**
 * Reads and writes rows of EDIControlNumber. Each row is keyed by sender ID and qualifier,
 * receiver ID and qualifier, standard, production mode, version and group type. Every method
 * normalizes the IDs and nullable key parts in the same way before binding, so reads, updates and
 * deletes match the rows addControlNumber stores.
 */
public class CntrlNumDBOps {
	protected static final boolean DEBUG = false;
    /**
     * The row is advanced by its own stored increment in one statement. The stored value is always
     * the next number to hand out.
     */
    protected static final String INCREMENT_CONTROL_NUM_SQL =
        "UPDATE EDIControlNumber SET\n" +
        "  ControlNumber = ControlNumber + ControlNumberInc\n" +
        "WHERE\n" +
        "  SenderID = ? AND\n" +
        "  SenderQual = ? AND\n" +
        "  ReceiverID = ? AND\n" +
        "  ReceiverQual = ? AND\n" +
        "  Standard = ? AND\n" +
        "  ProductionMode = ? AND\n" +
        "  Version = ? AND\n" +
        "  GroupType = ? ";
    /**
     * The last parameter must equal the current ControlNumber, so the update matches no row if the
     * value changed since it was read.
     */
    protected static final String SET_CONTROL_NUMBER_RESTRICTED =
        "UPDATE EDIControlNumber SET\n" +
        "  ControlNumber = ?\n" +
        "WHERE\n" +
        "  SenderID = ? AND\n" +
        "  SenderQual = ? AND\n" +
        "  ReceiverID = ? AND\n" +
        "  ReceiverQual = ? AND\n" +
        "  Standard = ? AND\n" +
        "  ProductionMode = ? AND\n" +
        "  Version = ? AND\n" +
        "  GroupType = ? AND\n" +
        "  ControlNumber = ?";
    protected static final String SET_CONTROL_NUMBER =
        "UPDATE EDIControlNumber SET\n" +
        "  ControlNumber = ?\n" +
        "WHERE\n" +
        "  SenderID = ? AND\n" +
        "  SenderQual = ? AND\n" +
        "  ReceiverID = ? AND\n" +
        "  ReceiverQual = ? AND\n" +
        "  Standard = ? AND\n" +
        "  ProductionMode = ? AND\n" +
        "  Version = ? AND\n" +
        "  GroupType = ?\n";
    /**
     * This stores the parameter plus the row's increment. Callers pass the number just used.
     * Example: 100 with increment 1 stores 101.
     */
    protected static final String SET_CONTROL_NUMBER_W_INC =
        "UPDATE EDIControlNumber SET\n" +
        "  ControlNumber = ? + ControlNumberInc\n" +
        "WHERE\n" +
        "  SenderID = ? AND\n" +
        "  SenderQual = ? AND\n" +
        "  ReceiverID = ? AND\n" +
        "  ReceiverQual = ? AND\n" +
        "  Standard = ? AND\n" +
        "  ProductionMode = ? AND\n" +
        "  Version = ? AND\n" +
        "  GroupType = ?\n";
    /**
     * This combines the increment form with the check on the current value. The last parameter is
     * the value read earlier.
     */
    protected static final String SET_CONTROL_NUMBER_W_INC_RESTRICTED =
        "UPDATE EDIControlNumber SET\n" +
        "  ControlNumber = ? + ControlNumberInc\n" +
        "WHERE\n" +
        "  SenderID = ? AND\n" +
        "  SenderQual = ? AND\n" +
        "  ReceiverID = ? AND\n" +
        "  ReceiverQual = ? AND\n" +
        "  Standard = ? AND\n" +
        "  ProductionMode = ? AND\n" +
        "  Version = ? AND\n" +
        "  GroupType = ? AND\n" +
        "  ControlNumber = ?";
    /**
     * The parameter order follows the column list. EDICtrlID, the last one, is filled from
     * getHashValue.
     */
    protected static final String INSERT_CONTROL_NUM_SQL =
        "INSERT INTO EDIControlNumber\n" +
        " (ControlNumber,\n" +
        "  ControlNumberCap,\n" +
        "  ControlNumberMin,\n" +
        "  ControlNumberInc,\n" +
        "  ControlNumberWindow,\n" +
        "  SenderID,\n" +
        "  SenderQual,\n" +
        "  ReceiverID,\n" +
        "  ReceiverQual,\n" +
        "  Standard,\n" +
        "  ProductionMode,\n" +
        "  Version,\n" +
        "  GroupType,\n" +
        "  EDICtrlID)\n" +
        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n";
    /**
     * The number and all four limits are replaced together.
     */
    protected static final String UPDATE_CONTROL_NUM_SQL =
        "UPDATE EDIControlNumber SET\n" +
        "  ControlNumber = ?,\n" +
        "  ControlNumberCap = ?,\n" +
        "  ControlNumberMin = ?,\n" +
        "  ControlNumberInc = ?,\n" +
        "  ControlNumberWindow = ?\n" +
        "WHERE\n" +
        "  SenderID = ? AND\n" +
        "  SenderQual = ? AND\n" +
        "  ReceiverID = ? AND\n" +
        "  ReceiverQual = ? AND\n" +
        "  Standard = ? AND\n" +
        "  ProductionMode = ? AND\n" +
        "  Version = ? AND\n" +
        "  GroupType = ?\n";
    protected static final String GET_CONTROL_NUM_INFO_SQL = 
        "SELECT\n" +
        "  SenderID,\n" +
        "  SenderQual,\n" +
        "  ReceiverID,\n" +
        "  ReceiverQual,\n" +
        "  Standard,\n" +
        "  ProductionMode,\n" +
        "  Version,\n" +
        "  GroupType,\n" +
        "  ControlNumber,\n" +
        "  ControlNumberCap,\n" +
        "  ControlNumberMin,\n" +
        "  ControlNumberInc,\n" +
        "  ControlNumberWindow\n" +
        "FROM  EDIControlNumber\n" +
        "WHERE\n" +
        "  SenderID = ? AND\n" +
        "  SenderQual = ? AND\n" +
        "  ReceiverID = ? AND\n" +
        "  ReceiverQual = ? AND\n" +
        "  Standard = ? AND\n" +
        "  ProductionMode = ? AND\n" +
        "  Version = ? AND\n" +
        "  GroupType = ?\n";
    /**
     * Callers read these by position: 1 number, 2 cap, 3 min, 4 increment, 5 window.
     */
    protected static final String GET_CONTROL_NUM_SQL = 
        "SELECT\n" +
        "  ControlNumber,\n" +
        "  ControlNumberCap,\n" +
        "  ControlNumberMin,\n" +
        "  ControlNumberInc,\n" +
        "  ControlNumberWindow\n" +
        "FROM  EDIControlNumber\n" +
        "WHERE\n" +
        "  SenderID = ? AND\n" +
        "  SenderQual = ? AND\n" +
        "  ReceiverID = ? AND\n" +
        "  ReceiverQual = ? AND\n" +
        "  Standard = ? AND\n" +
        "  ProductionMode = ? AND\n" +
        "  Version = ? AND\n" +
        "  GroupType = ?\n";
    /**
     * Only the four partner columns are matched, so every standard, version and group row for the
     * pair is removed.
     */
    protected static final String DELETE_ALL_FOR_ENV_SQL = 
        "DELETE FROM\n" +
        "  EDIControlNumber\n" +
        "WHERE\n" +
        "  SenderID = ? AND \n" +
        "  SenderQual = ? AND \n" +
        "  ReceiverID = ? AND \n" +
        "   ReceiverQual = ?\n";
    protected static final String GET_ZERO_EDICTRLID_SQL = 
        "SELECT\n" +
        "  SenderID,\n" +
        "  SenderQual,\n" +
        "  ReceiverID,\n" +
        "  ReceiverQual,\n" +
        "  Standard,\n" +
        "  ProductionMode,\n" +
        "  Version,\n" +
        "  GroupType\n" +
        "FROM  EDIControlNumber\n" +
        "WHERE\n" +
        "  EDICtrlID = ?\n";
    protected static final String UPDATE_ZERO_EDICTRLID_SQL = 
        "UPDATE EDIControlNumber SET\n" +
        "  EDICtrlID = ?\n" +
        "WHERE\n" +
        "  SenderID = ? AND\n" +
        "  SenderQual = ? AND\n" +
        "  ReceiverID = ? AND\n" +
        "  ReceiverQual = ? AND\n" +
        "  Standard = ? AND\n" +
        "  ProductionMode = ? AND\n" +
        "  Version = ? AND\n" +
        "  GroupType = ?\n";
    protected static final String DELETE_ONE_SQL = 
        "DELETE FROM\n" +
        "  EDIControlNumber\n" +
        "WHERE\n" +
        "  SenderID = ? AND \n" +
        "  SenderQual = ? AND \n" +
        "  ReceiverID = ? AND \n" +
        "   ReceiverQual = ? AND \n" +
        "  Standard = ? AND \n" +
        "  ProductionMode = ? AND \n" +
        "  Version = ? AND \n" +
        "  GroupType = ?\n";

	
	/**
	 * Listed in the same order as the columns of GET_CONTROL_NUM_INFO_SQL. Keep the two in step
	 * when either one changes.
	 */
	protected static final String DISPLAY_COLUMN_NAMES[] = {
        "SENDERID",
        "SENDERQUAL",
        "RECEIVERID",
        "RECEIVERQUAL",
        "STANDARD",
        "PRODUCTIONMODE",
        "VERSION",
        "GROUPTYPE",
        "CONTROLNUMBER", 
        "CONTROLNUMBERCAP", 
        "CONTROLNUMBERMIN", 
        "CONTROLNUMBERINCREMENT",
        "CONTROLNUMBERWINDOW"
	};

    protected static CntrlNumDBOps _instance; 

    /**
     * Get the singleton instance of this DB operations class.
     * @return the singleton instance
     */
    public static synchronized CntrlNumDBOps getInstance() {
        // The synchronized method ensures only one instance is ever created.
        if (_instance == null) {
            _instance = new CntrlNumDBOps();
        }
        return _instance;
    }

    /**
	 * getControlNumberInfo - Get the control number information for the specified sender and receiver
	 * if a matching row can't be found and createIfNotFound is set, one will be created before returning
	 * 
	 * @param senderID - sender's external id
	 * @param senderQual - sender's qualifier
	 * @param receiverID - receiver's external id
	 * @param receiverQual - receiver's qualifier
	 * @param standard - X12/Edifact/...
	 * @param productionMode - whether it is a test or production line
	 * @param version - version e.g. 4010
	 * @param groupType - type e.g. 945
	 * @param createIfNotFound - create row if existing row cannot be found
	 * @return IData with all the information
	 */
    public IData getControlNumberInfo(
    	String senderID, String senderQual, 
    	String receiverID, String receiverQual, 
    	String standard,
    	int productionMode,
    	String version,
    	String groupType,
    	boolean createIfNotFound) 
     throws SQLException, ItemNotFoundException, TooManyResultsException {
    	// The cap depends on the standard. All of these values are used only if a row must be
    	// created.
    	BigDecimal cap = getCap(standard);
    	return this.getControlNumberInfo(senderID, senderQual, 
            receiverID, receiverQual, 
            standard, productionMode, version, groupType, createIfNotFound, 
            DBConst.DEFAULT_INITIAL_CONTROL_NUMBER, cap, 
            DBConst.DEFAULT_CONTROL_NUMBER_MIN,
            DBConst.DEFAULT_CONTROL_NUMBER_INCREMENT, DBConst.DEFAULT_CONTROL_NUMBER_WINDOW);
    }

    /**
	 * getControlNumberInfo - Get the control number information for the specified sender and receiver
	 * if a matching row can't be found and createIfNotFound is set, one will be created before returning
	 * 
	 * @param senderID - sender's external id
	 * @param senderQual - sender's qualifier
	 * @param receiverID - receiver's external id
	 * @param receiverQual - receiver's qualifier
	 * @param standard - X12/Edifact/...
	 * @param productionMode - whether it is a test or production line
	 * @param version - version e.g. 4010
	 * @param groupType - type e.g. 945
	 * @param createIfNotFound - create row if existing row cannot be found
	 * @param controlNumber - initial control number.
	 * @param controlNumberCap - upper control number limit.
	 * @param controlNumberMin - lower control number limit.
	 * @param controlNumberInc - increment amount for control number.
	 * @param controlNumberWindow - range of numbers allowed.
	 * @return IData with all the information
	 */
    public IData getControlNumberInfo(
    	String senderID, String senderQual, 
    	String receiverID, String receiverQual, 
    	String standard,
    	int productionMode,
    	String version,
    	String groupType,
    	boolean createIfNotFound,
        BigDecimal controlNumber,
        BigDecimal controlNumberCap, 
        BigDecimal controlNumberMin,
        int controlNumberInc,
        int controlNumberWindow) 
     throws SQLException, ItemNotFoundException, TooManyResultsException {
    	IData retval = null;
        Connection conn = null; 
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            // get the connection from the pool.
            conn = Datastore.getConnection();
            // The normalization matches addControlNumber, so a row created below is found by the
            // re-read.
            senderQual = DBUtil.makeNotNull(senderQual);
            receiverQual = DBUtil.makeNotNull(receiverQual);
            groupType = DBUtil.makeNotNull(groupType);
            version = DBUtil.makeNotNull(version);
            senderID = DBUtil.cleanID(senderID);
            receiverID = DBUtil.cleanID(receiverID);
            stmt = conn.prepareStatement(GET_CONTROL_NUM_INFO_SQL);
            stmt.setString(1, senderID);
            stmt.setString(2, senderQual);
            stmt.setString(3, receiverID);
            stmt.setString(4, receiverQual);
            stmt.setString(5, standard);
            stmt.setInt(6, productionMode);
            stmt.setString(7, version);
            stmt.setString(8, groupType);
            results = stmt.executeQuery();
        	IData[] resultSet = DBUtil.getIDataFromResultSet(results, DISPLAY_COLUMN_NAMES);
        	SQLWrappers.close(stmt);
        	SQLWrappers.close(results);
        	if (resultSet == null || resultSet.length == 0) {
        		if (createIfNotFound) {
        			// The connection is released before addControlNumber takes its own, and the
        			// variable is set to null so the finally block does not hand the released
        			// connection back a second time.
        			Datastore.releaseConnection(conn); conn = null;
        			addControlNumber(
        				senderID, 
        				senderQual, 
        				receiverID, 
        				receiverQual, 
        				standard, 
        				productionMode, 
        				version, 
        				groupType, 
        				controlNumber, 
                        controlNumberCap, 
                        controlNumberMin, 
                        controlNumberInc, 
                        controlNumberWindow); 
        			// createIfNotFound is false here, so the recursion stops after one level. A
        			// row that is still missing ends in ItemNotFoundException.
        			retval = getControlNumberInfo(
        				senderID, 
        				senderQual, 
        				receiverID, 
        				receiverQual, 
        				standard, 
        				productionMode, 
        				version, 
        				groupType, 
                        false,
                        controlNumber,
                        controlNumberCap, 
                        controlNumberMin, 
                        controlNumberInc, 
                        controlNumberWindow);
        		} else {
        			throw new ItemNotFoundException();
        		}
        	} else if (resultSet.length > 1) {
        		// More than one row shares the full eight-part key.
        		throw new TooManyResultsException();
        	} else {
        		retval = resultSet[0];
        	} 
        } catch(SQLException se) {
            throw se;
        } finally {
            SQLWrappers.close(stmt);
            SQLWrappers.close(results);
            Datastore.releaseConnection(conn);
        	}
        return retval;
    }
    /**
     * This is for migration to add the EDICtrlID field
     * any record which has a zero value will be hashed and updated
     */
    public void initializeEDICtrlID() {
        Connection conn = null; 
        PreparedStatement select = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        try { 
            try {
                // get the connection from the pool.
                conn = Datastore.getConnection();
                select = conn.prepareStatement(GET_ZERO_EDICTRLID_SQL);
                // Zero marks rows that have not been given an EDICtrlID yet.
                select.setInt(1, 0);
                results = select.executeQuery();
                if (results.wasNull()) {
                    return; // No need to upgrade
                }
                while (results.next()) {
                    String sid = results.getString("SenderID");
                    String squ = results.getString("SenderQual");
                    String rid = results.getString("ReceiverID");
                    String rqu = results.getString("ReceiverQual");
                    String stn = results.getString("Standard");
                    int pdm = results.getInt("ProductionMode");
                    String ver = results.getString("Version");
                    String gty = results.getString("GroupType");
                    // This key string must stay identical to getHashValue, so that migrated rows
                    // get the same EDICtrlID as rows inserted later. Example: A, ZZ, B, ZZ, X12,
                    // 1, 4010, 850 gives "A_ZZ_B_ZZ_X12_1_4010_850".
                    String str = sid + "_" + squ + "_" + rid + "_" + rqu + "_" + stn + "_" + pdm + "_" + ver + "_" + gty;
                    // String.hashCode is a 32-bit value, so different keys can share an EDICtrlID.
                    int hashValue = str.hashCode();
                    // The update statement is prepared again for every row. The previous one is
                    // closed first, so only one is open at a time.
                    SQLWrappers.close(stmt);
                    stmt = conn.prepareStatement(UPDATE_ZERO_EDICTRLID_SQL);
                    stmt.setInt(1, hashValue);
                    stmt.setString(2, sid);
                    stmt.setString(3, squ);
                    stmt.setString(4, rid);
                    stmt.setString(5, rqu);
                    stmt.setString(6, stn);
                    stmt.setInt(7, pdm);
                    stmt.setString(8, ver);
                    stmt.setString(9, gty);
                    stmt.executeUpdate();
                }
            }
            catch(SQLException se) {
                // the migration is best effort; errors are ignored
            }
        } finally {
            SQLWrappers.close(stmt);
            SQLWrappers.close(results);
            SQLWrappers.close(select);
            Datastore.releaseConnection(conn);
        }
    }
    /**
	 * setControlNumber - Change the control number for the specified sender and receiver to the new number
	 * Throws an exception if more than one matching row is found, or if no rows are found
	 * Assumes special control number processing in which the number passed in is the initial number. The
	 * increment value is added to the number to be stored.
	 * 
	 * @param senderID - sender's external id
	 * @param senderQual - sender's qualifier
	 * @param receiverID - receiver's external id
	 * @param receiverQual - receiver's qualifier
	 * @param standard - X12/Edifact/...
	 * @param productionMode - whether it is a test or production line
	 * @param version - version e.g. 4010
	 * @param groupType - type e.g. 945
	 * @param controlNumber - updated control number
	 * @param createIfNotFound - whether or not to create the control number row if not found
	 */
    public void setControlNumber(
    	String senderID, String senderQual, 
    	String receiverID, String receiverQual, 
    	String standard,
    	int productionMode,
    	String version,
    	String groupType,
    	BigDecimal controlNumber, 
        boolean createIfNotFound)
     throws SQLException, ItemNotFoundException, TooManyResultsException, InvalidControlNumberException {

    	// The cap depends on the standard. The other defaults are used only if a row must be
    	// created.
    	BigDecimal cap = getCap(standard);
        setControlNumber(senderID, senderQual, 
            receiverID, receiverQual, 
            standard, productionMode, version, groupType, controlNumber, createIfNotFound,
            cap, DBConst.DEFAULT_CONTROL_NUMBER_MIN,
            DBConst.DEFAULT_CONTROL_NUMBER_INCREMENT, DBConst.DEFAULT_CONTROL_NUMBER_WINDOW);
    }

    /**
	 * setControlNumber - Change the control number for the specified sender and receiver to the new number
	 * Throws an exception if more than one matching row is found, or if no rows are found
	 * Assumes special control number processing in which the number passed in is the initial number. The
	 * increment value is added to the number to be stored.
	 * Allows use of new control number attributes.
	 * 
	 * @param senderID - sender's external id
	 * @param senderQual - sender's qualifier
	 * @param receiverID - receiver's external id
	 * @param receiverQual - receiver's qualifier
	 * @param standard - X12/Edifact/...
	 * @param productionMode - whether it is a test or production line
	 * @param version - version e.g. 4010
	 * @param groupType - type e.g. 945
	 * @param controlNumber - updated control number
	 * @param createIfNotFound - whether or not to create the control number row if not found
	 * @param controlNumberCap - upper control number limit.
	 * @param controlNumberMin - lower control number limit.
	 * @param controlNumberInc - increment amount for control number.
	 * @param controlNumberWindow - range of numbers allowed.
	 */
    public void setControlNumber(
        String senderID, String senderQual, 
        String receiverID, String receiverQual, 
        String standard,
        int productionMode,
        String version,
        String groupType,
        BigDecimal controlNumber, 
        boolean createIfNotFound,
        BigDecimal controlNumberCap,
        BigDecimal controlNumberMin,
        int controlNumberInc,
        int controlNumberWindow) 
     throws SQLException, ItemNotFoundException, TooManyResultsException, InvalidControlNumberException {
        // The number passed in is the one just used, and the row ends up holding it plus the row's
        // increment. No limit checks run on the update path. addControlNumber checks them only
        // when a row is created.
        int updateCount;
        Connection conn = null; 
        PreparedStatement stmt = null;
        try {
        	// get the connection from the pool.
        	conn = Datastore.getConnection();
            // Autocommit is off so that a zero-row or multi-row result can be rolled back.
            conn.setAutoCommit(false);
            senderID = DBUtil.cleanID(senderID);
            receiverID = DBUtil.cleanID(receiverID);
            senderQual = DBUtil.makeNotNull(senderQual);
            receiverQual = DBUtil.makeNotNull(receiverQual);
            groupType = DBUtil.makeNotNull(groupType);
            version = DBUtil.makeNotNull(version);
            // now update the control number value
            stmt = conn.prepareStatement(SET_CONTROL_NUMBER_W_INC);
            stmt.setBigDecimal(1, controlNumber);
            stmt.setString(2, senderID);
            stmt.setString(3, senderQual);
            stmt.setString(4, receiverID);
            stmt.setString(5, receiverQual);
            stmt.setString(6, standard);
            stmt.setInt(7, productionMode);
            stmt.setString(8, version);
            stmt.setString(9, groupType);
            updateCount = stmt.executeUpdate();
            switch(updateCount) {
                case 0:
                    // no control number row was found!
                    conn.rollback();
        			if (createIfNotFound) {
        				// Autocommit is restored here because the finally block skips it once conn
        				// is null.
        				conn.setAutoCommit(true);
        			    Datastore.releaseConnection(conn); conn = null;
        				// The new row stores the number plus the increment argument, matching what
        				// the update would have stored.
        				addControlNumber(
        				    senderID, 
        				    senderQual, 
        				    receiverID, 
        				    receiverQual, 
        				    standard, 
        				    productionMode, 
        				    version, 
        				    groupType, 
        				    controlNumber.add(new BigDecimal(controlNumberInc)), 
        				    controlNumberCap, 
        				    controlNumberMin, 
        				    controlNumberInc, 
        				    controlNumberWindow);
        			} else {
                        throw new ItemNotFoundException();
        			}
                	break;
                case 1:
                	// don't forget to commit
                    conn.commit();
                	break;
                default:
                    // clean up the transaction
                    conn.rollback();
                    throw new TooManyResultsException();
            	}
        } finally {
        	SQLWrappers.close(stmt);
        	// The connection returns to a shared pool, so autocommit must be on again before
        	// release.
        	if (conn != null) {
        		conn.setAutoCommit(true);
        		}
            Datastore.releaseConnection(conn);
        	}
    }

    /**
	 * setControlNumber - Change the control number for the specified sender and receiver to the new number
	 * Throws an exception if more than one matching row is found, or if no rows are found
	 * 
	 * @param senderID - sender's external id
	 * @param senderQual - sender's qualifier
	 * @param receiverID - receiver's external id
	 * @param receiverQual - receiver's qualifier
	 * @param standard - X12/Edifact/...
	 * @param productionMode - whether it is a test or production line
	 * @param version - version e.g. 4010
	 * @param groupType - type e.g. 945
	 * @param controlNumber - updated control number
	 * @param controlNumberCap - upper control number limit.
	 * @param controlNumberMin - lower control number limit.
	 * @param controlNumberInc - increment amount for control number.
	 * @param controlNumberWindow - range of numbers allowed.
	 * @param createIfNotFound - whether or not to create the control number row if not found
	 */
    public void setControlNumber(
        String senderID, String senderQual, 
        String receiverID, String receiverQual, 
        String standard,
        int productionMode,
        String version,
        String groupType,
        BigDecimal controlNumber, 
        BigDecimal controlNumberCap,
        BigDecimal controlNumberMin,
        int controlNumberInc,
        int controlNumberWindow,
        boolean createIfNotFound) 
     throws SQLException, ItemNotFoundException, TooManyResultsException, InvalidControlNumberException {
        // Unlike the other overload, this stores the number exactly as passed and also replaces
        // the limits. All checks run before any connection is taken. Note that createIfNotFound is
        // the last parameter here.
        int updateCount;
        Connection conn = null; 
        validateControlNum(controlNumber, controlNumberCap, controlNumberMin, controlNumberInc, controlNumberWindow);
        PreparedStatement stmt = null;
        try {
        	// get the connection from the pool.
        	conn = Datastore.getConnection();
            conn.setAutoCommit(false);
            senderID = DBUtil.cleanID(senderID);
            receiverID = DBUtil.cleanID(receiverID);
            senderQual = DBUtil.makeNotNull(senderQual);
            receiverQual = DBUtil.makeNotNull(receiverQual);
            groupType = DBUtil.makeNotNull(groupType);
            version = DBUtil.makeNotNull(version);
            stmt = conn.prepareStatement(UPDATE_CONTROL_NUM_SQL);
            stmt.setBigDecimal(1, controlNumber);
            stmt.setBigDecimal(2, controlNumberCap);
            stmt.setBigDecimal(3, controlNumberMin);
            stmt.setInt(4, controlNumberInc);
            stmt.setInt(5, controlNumberWindow);
            stmt.setString(6, senderID);
            stmt.setString(7, senderQual);
            stmt.setString(8, receiverID);
            stmt.setString(9, receiverQual);
            stmt.setString(10, standard);
            stmt.setInt(11, productionMode);
            stmt.setString(12, version);
            stmt.setString(13, groupType);
            updateCount = stmt.executeUpdate();
            switch(updateCount) {
                case 0:
                	// no control number row was found!
                    conn.rollback();
        			if (createIfNotFound) {
                        // The statement is closed before the connection goes back to the pool.
                        SQLWrappers.close(stmt);
        				conn.setAutoCommit(true);
        				Datastore.releaseConnection(conn); conn = null;
        				addControlNumber(
        				    senderID, 
        				    senderQual, 
        				    receiverID, 
        				    receiverQual, 
        				    standard, 
        				    productionMode, 
        				    version, 
        				    groupType, 
        				    controlNumber, 
                            controlNumberCap, 
                            controlNumberMin, 
                            controlNumberInc, 
                            controlNumberWindow);
        			} else {
        				throw new ItemNotFoundException();
        				}
                	break;
                case 1:
                	// don't forget to commit
                    conn.commit();
                	break;
                default:
                    // clean up the transaction
                    conn.rollback();
                    throw new TooManyResultsException();
            	}
        } finally {
        	SQLWrappers.close(stmt);
        	if (conn != null) {
        		conn.setAutoCommit(true);
        		}
            Datastore.releaseConnection(conn);
        	}
    }

    /**
	 * addControlNumber - Add the control number to the table, initializing the control number to the new number
	 * Throws an exception if a matching row already exists
	 * 
	 * @param senderID - sender's external id
	 * @param senderQual - sender's qualifier
	 * @param receiverID - receiver's external id
	 * @param receiverQual - receiver's qualifier
	 * @param standard - X12/Edifact/...
	 * @param productionMode - whether it is a test or production line
	 * @param version - version e.g. 4010
	 * @param groupType - type e.g. 945
	 * @param controlNumber - the number to create
	 */
    public void addControlNumber(
    	String senderID, String senderQual, 
    	String receiverID, String receiverQual, 
    	String standard,
    	int productionMode,
    	String version,
    	String groupType,
    	BigDecimal controlNumber, 
        BigDecimal controlNumberCap,
        BigDecimal controlNumberMin,
        int controlNumberInc,
        int controlNumberWindow) 
    		throws SQLException, PrimaryKeyViolationException, InvalidControlNumberException {
        Connection conn = null; 
        // Validation runs before a connection is taken, so invalid limits never reach the
        // database.
        validateControlNum(controlNumber, controlNumberCap, controlNumberMin, controlNumberInc, controlNumberWindow);
        PreparedStatement stmt = null;
        String pdm = "" + productionMode;
        try {
        	// get the connection from the pool.
        	conn = Datastore.getConnection();
 	        stmt = conn.prepareStatement(INSERT_CONTROL_NUM_SQL);
            senderID = DBUtil.cleanID(senderID);
            receiverID = DBUtil.cleanID(receiverID);
            senderQual = DBUtil.makeNotNull(senderQual);
            receiverQual = DBUtil.makeNotNull(receiverQual);
            groupType = DBUtil.makeNotNull(groupType);
            version = DBUtil.makeNotNull(version);
        	stmt.setBigDecimal(1, controlNumber);
        	stmt.setBigDecimal(2, controlNumberCap);
        	stmt.setBigDecimal(3, controlNumberMin);
        	stmt.setInt(4, controlNumberInc);
        	stmt.setInt(5, controlNumberWindow);
        	stmt.setString(6, senderID);
        	stmt.setString(7, senderQual);
        	stmt.setString(8, receiverID);
        	stmt.setString(9, receiverQual);
        	stmt.setString(10, standard);
        	stmt.setInt(11, productionMode);
        	stmt.setString(12, version);
        	stmt.setString(13, groupType);
        	// The hash is computed from the normalized values, the same ones written to the key
        	// columns. Production mode takes part as its decimal string, matching the int
        	// concatenation in initializeEDICtrlID.
        	stmt.setInt(14, getHashValue(senderID, senderQual, receiverID, receiverQual, standard, pdm, version, groupType));
        	stmt.execute();
        } catch(SQLException sqle) {
            String msg = sqle.getMessage();
            // Duplicate keys are recognised only from the driver's message text. Callers catch
            // PrimaryKeyViolationException to detect a row created concurrently.
            if (isPKViolation(msg)) {
                throw new PrimaryKeyViolationException(EDIDocTypeCommon.formatMessage("EDIFTN.000040.000001", null));
            } else {
                throw sqle;
            	}
        } finally {
            SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        	}
    }

    /**
     * getNextControlNumber
     * 
     * @param senderID
     * @param senderQual
     * @param receiverID
     * @param receiverQual
     * @param standard
     * @param prodMode
     * @param version
     * @param groupType
     * @param addIfMissing
     * @return the next control number
     */
    public BigDecimal getNextControlNumber(
        String senderID, 
        String senderQual,
        String receiverID,
        String receiverQual,
        String standard,
        int prodMode,
        String version,
        String groupType,
        boolean addIfMissing)
        throws SQLException, ItemNotFoundException, TooManyResultsException {
    	BigDecimal cap = getCap(standard);
    	return this.getNextControlNumber(senderID, senderQual, 
            receiverID, receiverQual, standard, prodMode, version, groupType, 
            addIfMissing, DBConst.DEFAULT_INITIAL_CONTROL_NUMBER, cap, 
            DBConst.DEFAULT_CONTROL_NUMBER_MIN,
            DBConst.DEFAULT_CONTROL_NUMBER_INCREMENT, DBConst.DEFAULT_CONTROL_NUMBER_WINDOW);
    }

    /**
     * getNextControlNumber
     * 
     * @param senderID
     * @param senderQual
     * @param receiverID
     * @param receiverQual
     * @param standard
     * @param prodMode
     * @param version
     * @param groupType
     * @param addIfNotFound
     * @param initialControlNumber the initial control number if one can not be found.
     * @param initialControlNumberCap control number cap if domain is missing.
     * @param initialControlNumberMin control number min if domain is missing.
     * @param initialControlNumberInc control number inc if domain is missing.
     * @param initialControlNumberWindow control number window if domain is missing.
     * @return the next control number
     */
    public BigDecimal getNextControlNumber(
        String senderID, 
        String senderQual,
        String receiverID,
        String receiverQual,
        String standard,
        int prodMode,
        String version,
        String groupType,
        boolean addIfNotFound,
        BigDecimal initialControlNumber,
        BigDecimal initialControlNumberCap,
        BigDecimal initialControlNumberMin,
        int initialControlNumberInc,
        int initialControlNumberWindow) 
        throws SQLException, ItemNotFoundException, TooManyResultsException {

    	// Every returning path assigns retval, so -1 is never handed out.
    	BigDecimal retval = new BigDecimal(-1);
        Connection conn = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet results = null;
        int updateCount;
        try {
        	// get the connection from the pool.
        	conn = Datastore.getConnection();
            conn.setAutoCommit(false);
            // The increment runs before the read, and both are in one transaction. The value read
            // back reflects this caller's increment for as long as the database holds the row lock
            // until commit.
            stmt = conn.prepareStatement(INCREMENT_CONTROL_NUM_SQL);
            senderID = DBUtil.cleanID(senderID);
            receiverID = DBUtil.cleanID(receiverID);
            senderQual = DBUtil.makeNotNull(senderQual);
            receiverQual = DBUtil.makeNotNull(receiverQual);
            groupType = DBUtil.makeNotNull(groupType);
            version = DBUtil.makeNotNull(version);
            stmt.setString(1, senderID);
            stmt.setString(2, senderQual);
            stmt.setString(3, receiverID);
            stmt.setString(4, receiverQual);
            stmt.setString(5, standard);
            stmt.setInt(6, prodMode);
            stmt.setString(7, version);
            stmt.setString(8, groupType);
            // need to add a RW lock here to keep other threads from messing up in here.
            updateCount = stmt.executeUpdate();
            // don't forget to close the statement
            SQLWrappers.close(stmt);
            switch(updateCount) {
                case 0:
                	// no control number row was found!
        			if (addIfNotFound) {
        				// The first number handed out is initialControlNumber, while the row
        				// stores the one after it. Example: initial 1, inc 1. The insert stores 2
        				// and returns 1. The next call raises it to 3 and returns 2.
        				conn.rollback();
				        conn.setAutoCommit(true);
                        Datastore.releaseConnection(conn); conn = null;
        				try {
            				addControlNumber(senderID, senderQual, receiverID, receiverQual, standard, 
                				prodMode, version, groupType, 
                                initialControlNumber.add(new BigDecimal(initialControlNumberInc)),
                                initialControlNumberCap, initialControlNumberMin,
                                initialControlNumberInc, initialControlNumberWindow);
            				retval = initialControlNumber;
        				} catch(PrimaryKeyViolationException sql) {
        					// the row was created concurrently; retry against the existing row
        					retval = this.getNextControlNumber( 
                                senderID, 
                                senderQual, 
                                receiverID, 
                                receiverQual, 
                                standard, 
                                prodMode, 
                                version, 
                                groupType,
                                false,
                                initialControlNumber,
                                initialControlNumberCap, 
                                initialControlNumberMin,
                                initialControlNumberInc,
                                initialControlNumberWindow);
        					}
        			} else {
        				throw new ItemNotFoundException();
        				}
                	break;
                case 1:
                	// this is the normal case
                    stmt2 = conn.prepareStatement(GET_CONTROL_NUM_SQL);
                    stmt2.setString(1, senderID);
        			stmt2.setString(2, senderQual);
        			stmt2.setString(3, receiverID);
        			stmt2.setString(4, receiverQual);
        			stmt2.setString(5, standard);
        			stmt2.setInt(6, prodMode);
        			stmt2.setString(7, version);
        			stmt2.setString(8, groupType);
        			results = stmt2.executeQuery();
                    // These defaults are replaced by the row's values whenever the row is found.
                    BigDecimal cap = initialControlNumberCap;
                    BigDecimal min = initialControlNumberMin;
                    int inc = 1;
        			if (results.next()) {
        				retval = results.getBigDecimal(1);
        				cap = results.getBigDecimal(2);
        				min = results.getBigDecimal(3);
        				inc = results.getInt(4);
        				results.getInt(5);
        				// under special control number processing, the increment is applied at
        				// note retrieval time. The lookup code hint value is the control next 
        				// control number, so we subtract the increment value to get the actual
        				// control number to use for this transaction group.
        				retval = retval.subtract(new BigDecimal(inc));
        				if (results.next()) {
        					conn.rollback();
        					throw new TooManyResultsException();
        				}
                        // check the maximum allowed for the control number.
                        if ( (cap.compareTo(DBConst.NO_CONTROL_NUMBER_CAP) != 0) &&
                             ( (retval.compareTo(cap)) > 0 ) ) {
                            // reset to min (i.e. new starting point).
                            retval = min;
                            // set the record to this value.
                            stmt = conn.prepareStatement(SET_CONTROL_NUMBER);
                            // NO_CONTROL_NUMBER_CAP turns wrapping off. Otherwise a number past
                            // the cap restarts at min and the row stores the number after it.
                            // Example: cap 999, min 1, inc 1. A row holding 1000 becomes 1001,
                            // which is reduced to 1000, so 1 is returned and 2 is stored.
                            stmt.setBigDecimal(1, retval.add(new BigDecimal(inc)));
                            stmt.setString(2, senderID);
                            stmt.setString(3, senderQual);
                            stmt.setString(4, receiverID);
                            stmt.setString(5, receiverQual);
                            stmt.setString(6, standard);
                            stmt.setInt(7, prodMode);
                            stmt.setString(8, version);
                            stmt.setString(9, groupType);
                            stmt.execute();
                            }
        			} else {
        				conn.rollback();
        				throw new ItemNotFoundException();
        				}
                    conn.commit();
                	break;
                default:
                    throw new TooManyResultsException();
            	}
        } finally {
        	SQLWrappers.close(results);
            SQLWrappers.close(stmt2);
            SQLWrappers.close(stmt);
        	if (conn != null) {
        		conn.setAutoCommit(true);
		        Datastore.releaseConnection(conn);
        		}
		    }
        return retval;
    }

	/**
	 * validateControlNumber - validates the control number against the information in the table
	 * Throws an exception if more than one matching row is found, or if no rows are found
	 * Raises a duplicate, out-of-sequence or invalid control number exception if the number is not the expected one
	 * If so configured, update and raise the exceptions too
	 * 
	 * @param senderID - sender's external id
	 * @param senderQual - sender's qualifier
	 * @param receiverID - receiver's external id
	 * @param receiverQual - receiver's qualifier
	 * @param standard - X12/Edifact/...
	 * @param productionMode - whether it is a test or production line
	 * @param version - version e.g. 4010
	 * @param groupType - type e.g. 945
	 * @param createIfNotFound - whether or not to create the control number row if not found
	 * @param updateIfDup - whether or not to update if a duplicate was found
	 * @param updateIfOos - whether or not to update if an out-of-sequence was found
	 * @param numberToValidate - control number to validate
	 * @throws DuplicateControlNumberException
	 * @throws OutOfSequenceControlNumberException
	 * @throws InvalidControlNumberException
	 */
    public void validateControlNumber(
    	String senderID, String senderQual, 
    	String receiverID, String receiverQual, 
    	String standard,
    	int productionMode,
    	String version,
    	String groupType,
    	boolean createIfNotFound,
    	boolean updateIfDup,
    	boolean updateIfOos,
    	BigDecimal numberToValidate)
     throws SQLException, ItemNotFoundException, TooManyResultsException, 
     DuplicateControlNumberException, OutOfSequenceControlNumberException, 
     InvalidControlNumberException {
    	BigDecimal cap = getCap(standard);
    	this.validateControlNumber(senderID, senderQual, 
            receiverID, receiverQual, standard, productionMode, version, 
            groupType, createIfNotFound, updateIfDup, updateIfOos, 
            numberToValidate, cap, DBConst.DEFAULT_CONTROL_NUMBER_MIN,
            DBConst.DEFAULT_CONTROL_NUMBER_INCREMENT, DBConst.DEFAULT_CONTROL_NUMBER_WINDOW);
    }

	/**
	 * validateControlNumber - validates the control number against the information in the table
	 * Throws an exception if more than one matching row is found, or if no rows are found
	 * Raises a duplicate, out-of-sequence or invalid control number exception if the number is not the expected one
	 * If so configured, update and raise the exceptions too
	 * 
	 * @param senderID - sender's external id
	 * @param senderQual - sender's qualifier
	 * @param receiverID - receiver's external id
	 * @param receiverQual - receiver's qualifier
	 * @param standard - X12/Edifact/...
	 * @param productionMode - whether it is a test or production line
	 * @param version - version e.g. 4010
	 * @param groupType - type e.g. 945
	 * @param createIfNotFound - whether or not to create the control number row if not found
	 * @param updateIfDup - whether or not to update if a duplicate was found
	 * @param updateIfOos - whether or not to update if an out-of-sequence was found
	 * @param numberToValidate - control number to validate
	 * @param numberToUpdate - control number to store
	 * @throws DuplicateControlNumberException
	 * @throws OutOfSequenceControlNumberException
	 * @throws InvalidControlNumberException
	 */
    public void validateControlNumber(
        String senderID, String senderQual, 
        String receiverID, String receiverQual, 
        String standard,
        int productionMode,
        String version,
        String groupType,
        boolean createIfNotFound,
        boolean updateIfDup,
        boolean updateIfOos,
        BigDecimal numberToValidate,
        BigDecimal numberToUpdate)
     throws SQLException, ItemNotFoundException, TooManyResultsException, 
     DuplicateControlNumberException, OutOfSequenceControlNumberException, 
     InvalidControlNumberException {
        // This overload reads without incrementing. The stored value is compared directly with
        // numberToValidate, and on success numberToUpdate is written.
        BigDecimal cap = getCap(standard);
        // The increment is derived from the two numbers and is used only if a row has to be
        // created. Example: validate 41, update 42 gives inc 1. intValue drops any fraction.
        BigDecimal inc = numberToUpdate.subtract(numberToValidate);
        Connection conn = null; 
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        ResultSet results = null;
        try {
            // get the connection from the pool.
            conn = Datastore.getConnection();
            conn.setAutoCommit(false);
            senderID = DBUtil.cleanID(senderID);
            receiverID = DBUtil.cleanID(receiverID);
            senderQual = DBUtil.makeNotNull(senderQual);
            receiverQual = DBUtil.makeNotNull(receiverQual);
            groupType = DBUtil.makeNotNull(groupType);
            version = DBUtil.makeNotNull(version);
            stmt2 = conn.prepareStatement(GET_CONTROL_NUM_SQL);
            stmt2.setString(1, senderID);
            stmt2.setString(2, senderQual);
            stmt2.setString(3, receiverID);
            stmt2.setString(4, receiverQual);
            stmt2.setString(5, standard);
            stmt2.setInt(6, productionMode);
            stmt2.setString(7, version);
            stmt2.setString(8, groupType);
            results = stmt2.executeQuery();
            // These defaults matter only when no row exists. Cap comes from getCap and min is
            // zero. Only the window and the limits are read from a found row, not its increment.
            BigDecimal nextExpected = DBConst.NO_CONTROL_NUMBER_CAP;
            BigDecimal min = DBConst.BIG_DECIMAL_ZERO;
            BigDecimal controlNumberMin = min;
            int controlNumberInc = inc.intValue();
            int window = DBConst.DEFAULT_CONTROL_NUMBER_WINDOW;
            int controlNumberWindow = window;
            BigDecimal controlNumberCap = cap;
            BigDecimal expected = nextExpected;
            if (results.next()) {
                nextExpected = results.getBigDecimal(1);
                cap = results.getBigDecimal(2);
                min = results.getBigDecimal(3);
                window = results.getInt(5);
                expected = nextExpected;
            } else {
                // no control number row exists yet
                conn.setAutoCommit(true);
                Datastore.releaseConnection(conn); conn = null;
                // The connection is already released, so this path inserts and returns without
                // comparing numbers. The stored number is numberToUpdate, or the minimum once it
                // passes the cap.
                if (createIfNotFound) {
                    try {
                        BigDecimal num = numberToUpdate;
                        if (num.compareTo(controlNumberCap) > 0) {
                            num = controlNumberMin;
                            }
                        addControlNumber(senderID, senderQual, 
                            receiverID, receiverQual, standard, productionMode, version, 
                            groupType, num, 
                            controlNumberCap, controlNumberMin,
                            controlNumberInc, controlNumberWindow);
                    } catch(PrimaryKeyViolationException sql) {
                        // the row was created concurrently; validate against the existing row
                        validateControlNumber(senderID, senderQual, 
                            receiverID, receiverQual, standard, productionMode, version, 
                            groupType, false, updateIfDup, updateIfOos, 
                            numberToValidate, numberToUpdate);
                        }
                    // the connection is released, so nothing more can be done here
                    return;
                    } else {
                        throw new ItemNotFoundException();
                }
            }
            if (results.next()) {
                conn.rollback();
                throw new TooManyResultsException();
                }
            SQLWrappers.close(results);
            SQLWrappers.close(stmt2);
            int stmt3Count;
            boolean update = true;
            boolean exception = false;
            SQLException sql = null;
            // The range checks test numberToUpdate, the value about to be stored, not
            // numberToValidate.
            if (expected.compareTo(numberToValidate) != 0) {
                update = false;
                
                // check for valid range
                if (numberToUpdate.compareTo(cap) > 0) {
                    conn.rollback();
                    throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000249", new String[] { String.valueOf(numberToUpdate), String.valueOf(cap)}), numberToUpdate);
                }
                if (numberToUpdate.compareTo(min) < 0) {
                    conn.rollback();
                    throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000250", new String[] { String.valueOf(numberToUpdate), String.valueOf(min)}), numberToUpdate);
                }
                
                sql = determineType(expected, numberToValidate, min, cap, window);
                // update decides whether the row is still rewritten. exception decides whether the
                // classification is thrown after the commit.
                if (sql instanceof DuplicateControlNumberException && updateIfDup) {
                    update = true;
                    exception = true;
                } else if ((sql instanceof OutOfSequenceControlNumberException || sql instanceof InvalidControlNumberException) && updateIfOos) {
                    update = true;
                    exception = true;
                    }
                if (update == false) {
                    throw sql;
                    }
                }
            // this is the normal case
            stmt3 = conn.prepareStatement(SET_CONTROL_NUMBER);
            // This is an unconditional write of numberToUpdate. The number of matched rows decides
            // between commit and rollback.
            stmt3.setBigDecimal(1, numberToUpdate);
            stmt3.setString(2, senderID);
            stmt3.setString(3, senderQual);
            stmt3.setString(4, receiverID);
            stmt3.setString(5, receiverQual);
            stmt3.setString(6, standard);
            stmt3.setInt(7, productionMode);
            stmt3.setString(8, version);
            stmt3.setString(9, groupType);
            stmt3Count = stmt3.executeUpdate();
            if (stmt3Count == 1) {
                conn.commit();
				SQLWrappers.close(stmt3);
                // The update is committed before the exception is thrown, so the stored value has
                // already moved when the caller sees it.
                if (exception) {
					throw sql;
                    }
            } else {
                conn.rollback();
                if (stmt3Count > 1) {
                    throw new TooManyResultsException();
                } else {
                    throw new ItemNotFoundException();
                    }
                }
        } finally {
            SQLWrappers.close(results);
            SQLWrappers.close(stmt2);
            SQLWrappers.close(stmt3);
            if (conn != null) {
                conn.setAutoCommit(true);
                }
            Datastore.releaseConnection(conn);
            }
        }

	/**
	 * validateControlNumber - validates the control number against the information in the table
	 * Throws an exception if more than one matching row is found, or if no rows are found
	 * Raises a duplicate, out-of-sequence or invalid control number exception if the number is not the expected one
	 * If so configured, update and raise the exceptions too
	 * 
	 * @param senderID - sender's external id
	 * @param senderQual - sender's qualifier
	 * @param receiverID - receiver's external id
	 * @param receiverQual - receiver's qualifier
	 * @param standard - X12/Edifact/...
	 * @param productionMode - whether it is a test or production line
	 * @param version - version e.g. 4010
	 * @param groupType - type e.g. 945
	 * @param createIfNotFound - whether or not to create the control number row if not found
	 * @param updateIfDup - whether or not to update if a duplicate was found
	 * @param updateIfOos - whether or not to update if an out-of-sequence was found
	 * @param numberToValidate - control number to validate
	 * @param controlNumberCap - upper control number limit.
	 * @param controlNumberMin - lower control number limit.
	 * @param controlNumberInc - increment amount for control number.
	 * @param controlNumberWindow - range of numbers allowed.
	 * @throws DuplicateControlNumberException
	 * @throws OutOfSequenceControlNumberException
	 * @throws InvalidControlNumberException
	 */
    public void validateControlNumber(
    	String senderID, String senderQual, 
    	String receiverID, String receiverQual, 
    	String standard,
    	int productionMode,
    	String version,
    	String groupType,
    	boolean createIfNotFound,
    	boolean updateIfDup,
    	boolean updateIfOos,
    	BigDecimal numberToValidate, 
        BigDecimal controlNumberCap,
        BigDecimal controlNumberMin,
        int controlNumberInc,
        int controlNumberWindow)
     throws SQLException, ItemNotFoundException, TooManyResultsException, 
			DuplicateControlNumberException, OutOfSequenceControlNumberException, InvalidControlNumberException {
        // Unlike the numberToUpdate overload, this one increments the row first and then reads it
        // in the same transaction. The stored value is the next expected number, so the expected
        // value is the stored value minus the increment. A matching number leaves the increment
        // committed. A mismatch either rewrites the row and commits, or rolls back the increment.
        Connection conn = null; 
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        ResultSet results = null;
        try {
        	// get the connection from the pool.
        	conn = Datastore.getConnection();
        	conn.setAutoCommit(false);
            stmt = conn.prepareStatement(INCREMENT_CONTROL_NUM_SQL);
            senderID = DBUtil.cleanID(senderID);
            receiverID = DBUtil.cleanID(receiverID);
            senderQual = DBUtil.makeNotNull(senderQual);
            receiverQual = DBUtil.makeNotNull(receiverQual);
            groupType = DBUtil.makeNotNull(groupType);
            version = DBUtil.makeNotNull(version);
        	stmt.setString(1, senderID);
        	stmt.setString(2, senderQual);
        	stmt.setString(3, receiverID);
        	stmt.setString(4, receiverQual);
        	stmt.setString(5, standard);
        	stmt.setInt(6, productionMode);
        	stmt.setString(7, version);
        	stmt.setString(8, groupType);
        	// This runs the same increment as getNextControlNumber. The value read back below
        	// already includes it.
        	int rowCount = stmt.executeUpdate();
            // don't forget to close the statement
            SQLWrappers.close(stmt);
        	if (rowCount == 0) {
            	// no control number row was found!
        	    conn.rollback();
        	    conn.setAutoCommit(true);
                Datastore.releaseConnection(conn); conn = null;
    			if (createIfNotFound) {
    				try {
                        // A newly created row skips the comparison and accepts any received
                        // number. It stores received + increment, or min once that passes the cap.
                        // Example: cap 999, min 1, inc 1. Receiving 999 stores 1.
                        BigDecimal num = numberToValidate.add(new BigDecimal(controlNumberInc));
                        if (num.compareTo(controlNumberCap) > 0) {
                            num = controlNumberMin;
                            }
                    	addControlNumber(senderID, senderQual, 
                    	    receiverID, receiverQual, standard, productionMode, version, 
        					groupType, num, 
                            controlNumberCap, controlNumberMin,
                            controlNumberInc, controlNumberWindow);
    				} catch(PrimaryKeyViolationException sql) {
    					// the row was created concurrently; validate against the existing row
                        validateControlNumber(senderID, senderQual, 
                            receiverID, receiverQual, standard, productionMode, version, 
                            groupType, false, updateIfDup, updateIfOos, 
                            numberToValidate, controlNumberCap,
                            controlNumberMin, controlNumberInc, controlNumberWindow);
    					}
    			} else {
    				throw new ItemNotFoundException();
    				}
        	} else if (rowCount == 1) {
            	// this is the normal case
                stmt2 = conn.prepareStatement(GET_CONTROL_NUM_SQL);
        		stmt2.setString(1, senderID);
        		stmt2.setString(2, senderQual);
        		stmt2.setString(3, receiverID);
        		stmt2.setString(4, receiverQual);
        		stmt2.setString(5, standard);
        		stmt2.setInt(6, productionMode);
        		stmt2.setString(7, version);
        		stmt2.setString(8, groupType);
        		results = stmt2.executeQuery();
                BigDecimal cap = controlNumberCap;
                BigDecimal min = controlNumberMin;
                BigDecimal inc = new BigDecimal(controlNumberInc);
                int window = controlNumberWindow;
                BigDecimal nextExpected = DBConst.NO_CONTROL_NUMBER_CAP;
                BigDecimal expected = nextExpected;
        		if (results.next()) {
        			nextExpected = results.getBigDecimal(1);
        			cap = results.getBigDecimal(2);
        			min = results.getBigDecimal(3);
        			inc = new BigDecimal(results.getInt(4));
				    window = results.getInt(5);
        			// Example: stored 41, increment 1. The update writes 42 and reads it back, so
        			// the expected value is 41. Receiving 41 matches and commits with 42 stored.
        			expected = nextExpected.subtract(inc);
        		} else {
					conn.rollback();
					throw new ItemNotFoundException();
				    }
        		if (results.next()) {
        			// this shouldn't happen
					conn.rollback();
					throw new TooManyResultsException();
        		    }
				SQLWrappers.close(results);
                SQLWrappers.close(stmt2);
        	    // Range checks apply only on a mismatch. A number equal to the expected value is
        	    // accepted without them.
        	    if (expected.compareTo(numberToValidate) != 0) {
                    // check for valid range
                    if (numberToValidate.compareTo(cap) > 0) {
                        conn.rollback();
                        throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000249", new String[] { String.valueOf(numberToValidate), String.valueOf(cap)}), numberToValidate);
                        }
                    if (numberToValidate.compareTo(min) < 0) {
                        conn.rollback();
                        throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000010.000250", new String[] { String.valueOf(numberToValidate), String.valueOf(min)}), numberToValidate);
                        }
                    
                    // Without an update the rollback below also undoes this call's increment, so
                    // the row keeps its earlier value.
                    boolean update = false;
                    SQLException sql = determineType(expected, numberToValidate, min, cap, window);
                		if (sql instanceof DuplicateControlNumberException && updateIfDup) {
			            	update = true;
				        } else if ((sql instanceof OutOfSequenceControlNumberException || sql instanceof InvalidControlNumberException) && updateIfOos) {
				            update = true;
				        }
					if (update) {
                        // wrap to the minimum when the next number would exceed the cap
                        if ((numberToValidate.add(inc)).compareTo(cap) > 0) {
                            // min - inc is passed so that the statement's "? + ControlNumberInc"
                            // stores exactly min. Example: min 1, inc 1 passes 0 and stores 1.
                            numberToValidate = min.subtract(inc);
                            }
				        // The row becomes the received number plus its increment. The last
				        // parameter pins the update to the value read above, so a row changed by
				        // another writer matches nothing and ends in ItemNotFoundException.
				        stmt3 = conn.prepareStatement(SET_CONTROL_NUMBER_W_INC_RESTRICTED);
				        stmt3.setBigDecimal(1, numberToValidate);
				        stmt3.setString(2, senderID);
				        stmt3.setString(3, senderQual);
				        stmt3.setString(4, receiverID);
				        stmt3.setString(5, receiverQual);
				        stmt3.setString(6, standard);
				        stmt3.setInt(7, productionMode);
				        stmt3.setString(8, version);
				        stmt3.setString(9, groupType);
					    stmt3.setBigDecimal(10, nextExpected);
					    int stmt3Count = stmt3.executeUpdate();
					    if (stmt3Count == 1) {
					        conn.commit();
                            SQLWrappers.close(stmt3);
					    	// The exception is raised after the commit, so the caller learns of
					    	// the duplicate or out-of-sequence number while the row already holds
					    	// the new value.
					    	throw sql;
					    } else {
					        // something may have changed since the row was read
					        conn.rollback();
                            if (stmt3Count > 1) {
			    				throw new TooManyResultsException();
                            } else {
			    				throw new ItemNotFoundException();
			    				}
					    	}
					} else {
						// we can't handle this, so just back off and get out
					    conn.rollback();
					    throw sql;
					    }
				} else {
                    // Example: cap 999, min 1. After the increment the row holds 1000, so it is
                    // reset to 1 in the same transaction.
                    if (nextExpected.compareTo(cap) > 0) {
                        // the next number passed the cap, so restart at the minimum
                        stmt = conn.prepareStatement(SET_CONTROL_NUMBER);
                        stmt.setBigDecimal(1, min);
                        stmt.setString(2, senderID);
                        stmt.setString(3, senderQual);
                        stmt.setString(4, receiverID);
                        stmt.setString(5, receiverQual);
                        stmt.setString(6, standard);
                        stmt.setInt(7, productionMode);
                        stmt.setString(8, version);
                        stmt.setString(9, groupType);
                        stmt.execute();
                        }
				    conn.commit();
			    	}
        		} else {
	    		// we can't deal with this, just exit quickly
	    		conn.rollback();
	    		// More than one row matched the full key. The rollback undoes the increment on all
	    		// of them.
	    		throw new TooManyResultsException();
				}
        	} finally {
                SQLWrappers.close(results);
                SQLWrappers.close(stmt);
                SQLWrappers.close(stmt2);
                SQLWrappers.close(stmt3);
                if (conn != null) {
                    conn.setAutoCommit(true);
					}
        	    Datastore.releaseConnection(conn);
				}
    }
    
	/**
	 * deleteControlNumber - delete the control number information for the specified sender and receiver
	 * 
	 * @param senderID - sender's external id
	 * @param senderQual - sender's qualifier
	 * @param receiverID - receiver's external id
	 * @param receiverQual - receiver's qualifier
	 * @param standard - X12/Edifact/...
	 * @param productionMode - whether it is a test or production line
	 * @param version - version e.g. 4010
	 * @param groupType - type e.g. 945
	 * @return number of rows deleted
	 */
    public int deleteControlNumber(
    	String senderID, String senderQual, 
    	String receiverID, String receiverQual, 
    	String standard,
    	int productionMode,
    	String version,
    	String groupType) 
     throws SQLException {
        Connection conn = null; 
        PreparedStatement stmt = null;
        try {
        	// get the connection from the pool.
        	conn = Datastore.getConnection();
        	stmt = conn.prepareStatement(DELETE_ONE_SQL);
            senderID = DBUtil.cleanID(senderID);
            receiverID = DBUtil.cleanID(receiverID);
        	stmt.setString(1, senderID);
        	// This applies the same normalization as insertion. A key with no row returns 0.
        	stmt.setString(2, DBUtil.makeNotNull(senderQual));
        	stmt.setString(3, receiverID);
        	stmt.setString(4, DBUtil.makeNotNull(receiverQual));
        	stmt.setString(5, standard);
        	stmt.setInt(6, productionMode);
        	stmt.setString(7, DBUtil.makeNotNull(version));
        	stmt.setString(8, DBUtil.makeNotNull(groupType));
        	return stmt.executeUpdate();
        } finally {
        	SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
        	}
    }

    // END: External methods
    // BEGIN: Query methods - used for editing
	public IData queryControlNumberInfo(String sid, String squal, String rid, String rqual,
			int [] pdm, String[] standard, 
            String[] version,
			boolean allGroup, boolean allEnv, String[] groupType, 
            int[] orderby, boolean ascending, boolean page, int pageSize)
	throws SQLException, IOException, ServiceException {
        // No keywords or profiles are passed and commAdvanced is false, so this uses the plain
        // column query.
        return this.queryControlNumberInfo(null, sid, squal, rid, rqual, null, null, 
            pdm, standard, version, allGroup, allEnv, 
            groupType, orderby, ascending, page, pageSize, false, false);
	}
    
    /**
     * Special search method to search for a control number info
     * @param isAnd if true, the criteria are combined with AND.
     * @param criteria SearchCriteria - the criteria lists, keyed by field name.
     */
    public IData queryControlNumberInfoSpecial (String[] keywords, boolean isAnd, 
        HashMap<String, ArrayList<SearchCriteria>>  criteria, 
        int[] orderby, boolean ascending, boolean page, int pageSize, boolean partnerSearch)
    throws SQLException, IOException, ServiceException {
        // criteriaExists records whether any criterion was supplied. The partner search uses it to
        // decide whether to wrap the built clause.
        IData retval = null;
        boolean started = false;
        StringBuffer buf = new StringBuffer();
        ArrayList<SearchCriteria> scList = null;
        SearchCriteria sc = null;
        boolean criteriaExists = false;
        int j ;
        if (keywords != null) {
          for (int i = 0; i < keywords.length; i++) {
            criteriaExists = true;
            String keyword = keywords[i];
            // A keyword starting with a double quote becomes an exact match in single quotes.
            // Example: "\"Acme\"" gives 'Acme', and "\"Acme" gets a closing quote added.
            if (keyword.startsWith("\"")) {
              //Remove the extra quotes from the statement
              keyword  =  keyword.replace('"', '\'');
              if (!keyword.endsWith("'")) {
                keyword += '\'';
              }

              started = DBUtil.addStringWhereClause(buf, started, KEYWORD_COLUMNS, keyword, isAnd);
            }
            else {
              //Convert the asterisk to a SQL wildcard
              keyword = keyword.replace('*', '%');
              // An unquoted keyword becomes a case-insensitive prefix match. Example: "Acme*" and
              // "Acme" both give "acme%".
              if (keyword.indexOf('%') == -1) {
                keyword += '%';
              }
              keyword = keyword.toLowerCase();
              // The lowered keyword is compared with the lower(...) columns, so case is ignored on
              // both sides.
              started = DBUtil.addStringWhereClause(buf, started, KEYWORD_COLUMNS_LOWER, keyword, isAnd);
            }
          }
        }

        //Process Prod Mode
        scList = criteria.get("ProdMode");
        if (scList != null) {
          for (int i = 0; i < scList.size(); i++) {
            sc = scList.get(i);
            String searchProductionModeList[] = sc.getValue();
            int productionMode[] = null;
            if (searchProductionModeList != null) {
              productionMode = new int[searchProductionModeList.length];
              for (int iCtr = 0; iCtr < searchProductionModeList.length; iCtr++) {
                productionMode[iCtr] = CntrlNumDBOps.getProductionMode(searchProductionModeList[iCtr]);
              }
            }
            if (productionMode.length > 0) {
              criteriaExists = true;
            }
            started = DBUtil.addIntWhereClause(buf, started, "ProductionMode", productionMode, sc.getOpCode(), isAnd);
          }
        }
        //Search for Standard
        scList = criteria.get("Standard");
        if (scList != null) {
          for (int i = 0; i < scList.size(); i++) {
            sc = scList.get(i);
            String[] standard = sc.getValue();
            if (standard.length > 0) {
              criteriaExists = true;
            }
            started = DBUtil.addStringWhereClause(buf, started, "Standard", standard, sc.getOpCode(), isAnd);
          }
        }

        //Search for Version
        scList = criteria.get("Version");
        if (scList != null) {
          for (int i = 0; i < scList.size(); i++) {
            sc = scList.get(i);
            String[] version = sc.getValue();
            if (version.length > 0) {
              criteriaExists = true;
            }
            started = DBUtil.addStringWhereClause(buf, started, "Version", version, sc.getOpCode(), isAnd);
          }
        }

        //Search for GroupType
        scList = criteria.get("GroupType");
        if (scList != null) {
          for (int i = 0; i < scList.size(); i++) {
            sc = scList.get(i);
            String[] groupType = sc.getValue();
            if (groupType.length > 0) {
              criteriaExists = true;
            }
            started = DBUtil.addStringWhereClause(buf, started, "GroupType", groupType, sc.getOpCode(), isAnd);
          }
        }

        //Search for SenderID
        scList = criteria.get("SenderID");
        if (scList != null) {
          for (int i = 0; i < scList.size(); i++) {
            sc = scList.get(i);
            String[] senderIDs = sc.getValue();
            if (senderIDs.length > 0) {
              criteriaExists = true;
            }
            started = DBUtil.addStringWhereClause(buf, started, "SenderID", senderIDs, sc.getOpCode(), isAnd);
          }
        }

        //Search for Senderqual
        scList = criteria.get("SenderQual");
        if (scList != null) {
          for (int i = 0; i < scList.size(); i++) {
            sc = scList.get(i);
            String[] senderQual = sc.getValue();
            // The code treats the text 'NULL' as an absent qualifier, so both null tests compare
            // against that literal.
            if ("IS NULL".equals(sc.getOpCode())) {
              criteriaExists = true;
              started = DBUtil.addStringWhereClause(buf, started, "SenderQual", "NULL", "=", isAnd);
            }
            else if ("IS NOT NULL".equals(sc.getOpCode())) {
              criteriaExists = true;
              started = DBUtil.addStringWhereClause(buf, started, "SenderQual", "NULL", "<>", isAnd);
            } else {
              if (senderQual.length > 0) {
                criteriaExists = true;
              }
              started = DBUtil.addStringWhereClause(buf, started, "SenderQual", senderQual, sc.getOpCode(), isAnd);
            }
            
          }
        }

        //Search for Receiverid
        scList = criteria.get("ReceiverID");
        if (scList != null) {
          for (int i = 0; i < scList.size(); i++) {
            sc = scList.get(i);
            String[] receiverIDs = sc.getValue();
            if (receiverIDs.length > 0) {
              criteriaExists = true;
            }
            started = DBUtil.addStringWhereClause(buf, started, "ReceiverID", receiverIDs, sc.getOpCode(), isAnd);
          }
        }

        //Search for Receiverqual
        scList = criteria.get("ReceiverQual");
        if (scList != null) {
          for (int i = 0; i < scList.size(); i++) {
            sc = scList.get(i);
            String[] receiverQual = sc.getValue();
            if ("IS NULL".equals(sc.getOpCode())) {
              criteriaExists = true;
              started = DBUtil.addStringWhereClause(buf, started, "ReceiverQual", "NULL", "=", isAnd);
            }
            else if ("IS NOT NULL".equals(sc.getOpCode())) {
              criteriaExists = true;
              started = DBUtil.addStringWhereClause(buf, started, "ReceiverQual", "NULL", "<>", isAnd);
            } else {
              if (receiverQual.length > 0) {
                criteriaExists = true;
              }
              started = DBUtil.addStringWhereClause(buf, started, "ReceiverQual", receiverQual, sc.getOpCode(), isAnd);
            }
            
          }
        }

        //Search for Sender
        scList = criteria.get("Sender");
        if (scList != null) {
          for (int i = 0; i < scList.size(); i++) {
            sc = scList.get(i);
            String[] senderProfile = sc.getValue();
            for (j = 0; j < senderProfile.length; j++) {
              String prof = senderProfile[j];
              // Everything from the first '(' on is dropped. Example: "Acme (Chicago)" gives "Acme
              // " with its trailing space.
              int indexOfParenthesis = prof.indexOf('(');
              if (indexOfParenthesis != -1) {
                String temp = prof.substring(0, indexOfParenthesis);
                senderProfile[j] = temp;
              }
            }

            if (senderProfile.length > 0) {
              criteriaExists = true;
            }
            started = DBUtil.addStringWhereClause(buf, started, "SenderProfile", senderProfile, sc.getOpCode(), isAnd);
          }
        }

        //Search for Receiver
        scList = criteria.get("Receiver");
        if (scList != null) {
          for (int i = 0; i < scList.size(); i++) {
            sc = scList.get(i);
            String[] receiverProfile = sc.getValue();
            for (j = 0; j < receiverProfile.length; j++) {
              String prof = receiverProfile[j];
              int indexOfParenthesis = prof.indexOf('(');
              if (indexOfParenthesis != -1) {
                String temp = prof.substring(0, indexOfParenthesis);
                receiverProfile[j] = temp;
              }
            }

            if (receiverProfile.length > 0) {
              criteriaExists = true;
            }
            started = DBUtil.addStringWhereClause(buf, started, "ReceiverProfile", receiverProfile, sc.getOpCode(), isAnd);
          }
        }

        
        StringBuffer pBuf = new StringBuffer();
        String criteriaString = buf.toString();
        //Handle the CrossRef check ( both ways check)
        if (partnerSearch) {

          if (criteriaExists) {
            // The leading line of the built clause is dropped and WHERE is written again around
            // the parenthesized criteria. The partner condition added below then applies to the
            // whole group even when the criteria are combined with OR.
            int index = criteriaString.indexOf('\n');
            pBuf.append("WHERE\n");
            pBuf.append(" (");
            pBuf.append(criteriaString.substring(index));
            pBuf.append(" )\n");
          } else {
            pBuf.append(criteriaString);
          }
          scList = criteria.get("PartnerID");
          if (scList != null && scList.size() > 0) {
            sc = scList.get(0);
            String partnerIDs[] = sc.getValue();
            String partnerID = partnerIDs[0];
            // Only the first value of the first PartnerID criterion is used. It matches either
            // SenderID or ReceiverID.
            started = DBUtil.addStringWhereClause(pBuf, started,  new String[] {"SenderID","ReceiverID" }, partnerID, "=" , true);
          }
        }
        else {
          pBuf.append(criteriaString);
        }
        DBUtil.addOrderBy(pBuf, DBConst.LOOKUP_ORDER_BY, orderby);
        // The clauses follow the derived table in ADVANCED_QUERY_BASE, so they can use its aliased
        // profile and org columns.
        String sql = ADVANCED_QUERY_BASE + pBuf.toString();
        Debug.log(10, "EDI", "CntrlNumDBOps.queryControlNumberInfoSpecial" + sql);
        if (page) {
          // Only the unpaged path below looks up names and Base64-encodes them. Paged rows carry
          // the names exactly as the joins returned them.
          retval = QueryResult.RunQuery(sql, ALL_ADVANCED_KEYS, pageSize, 0, 0, -1, null, false);
        } else {
          Connection conn = null;
          Statement stmt = null;
          try {
            conn = Datastore.getConnection();
            stmt = conn.createStatement();
            ResultSet results = stmt.executeQuery(sql);
            IData[] tmp = DBUtil.getIDataFromResultSet(results, ALL_ADVANCED_KEYS);
            // partner profile lookups are performed below.
            if (tmp != null) {
              for (int i = 0; i < tmp.length; i++) {
                IData currentRecord = tmp[i];
                String senderID                 = ValuesEmulator.getString(currentRecord,"senderID");
                String receiverID               = ValuesEmulator.getString(currentRecord,"receiverID");
                String senderQual               = ValuesEmulator.getString(currentRecord,"senderQual");
                String receiverQual             = ValuesEmulator.getString(currentRecord,"receiverQual");
                String senderProfile            = ValuesEmulator.getString(currentRecord,"senderProfile");
                String receiverProfile          = ValuesEmulator.getString(currentRecord,"receiverProfile");
                String senderOrgUnit            = ValuesEmulator.getString(currentRecord,"senderOrg");
                String receiverOrgUnit          = ValuesEmulator.getString(currentRecord,"receiverOrg");
                PreparedStatement pStmtSender   = null;
                PreparedStatement pStmtReceiver = null;
                ResultSet resultsSender         = null;
                ResultSet resultsReceiver       = null;
                try {
                  // update the sender and receiver profiles
                  if (senderQual != null && !senderQual.equals("NULL")) {
                    // The base query joins PARTNER only for a 'NULL' qualifier. A row with a real
                    // qualifier gets its names through the external-ID lookup, which binds the
                    // qualifier first and then the external ID. Only the first match is used.
                    pStmtSender = conn.prepareStatement(QUERY_EXTERNAL_ID);
                    pStmtSender.setString(1, senderQual);
                    pStmtSender.setString(2, senderID);
                    resultsSender = pStmtSender.executeQuery();
                    if (resultsSender.next()) {
                        senderProfile = resultsSender.getString(1);
                        senderOrgUnit = resultsSender.getString(2);
                        if (senderProfile != null) {
                          ValuesEmulator.put(currentRecord,"senderProfile",senderProfile);
                          }
                        if (senderOrgUnit != null) {
                          ValuesEmulator.put(currentRecord,"senderOrg",senderOrgUnit);
                          }
                    }
                  }
                  if (receiverQual != null && !receiverQual.equals("NULL")) {
                    pStmtReceiver = conn.prepareStatement(QUERY_EXTERNAL_ID);
                    pStmtReceiver.setString(1, receiverQual);
                    pStmtReceiver.setString(2, receiverID);
                    resultsReceiver = pStmtReceiver.executeQuery();
                    if (resultsReceiver.next()) {
                        receiverProfile = resultsReceiver.getString(1);
                        receiverOrgUnit = resultsReceiver.getString(2);
                        if (receiverProfile != null) {
                          ValuesEmulator.put(currentRecord,"receiverProfile",receiverProfile);
                          }
                        if (receiverOrgUnit != null) {
                          ValuesEmulator.put(currentRecord,"receiverOrg",receiverOrgUnit);
                          }
                    }
                  }
                  // base64 encode profiles and organizational units
                  if (senderProfile != null) {
                    // All four values are Base64-encoded as UTF-8 whether they came from the join
                    // or from the lookup.
                    senderProfile = Base64.encodeUTF8(senderProfile);
                    ValuesEmulator.put(currentRecord,"senderProfile",senderProfile);
                    }
                  if (senderOrgUnit != null) {
                    senderOrgUnit = Base64.encodeUTF8(senderOrgUnit);
                    ValuesEmulator.put(currentRecord,"senderOrg",senderOrgUnit);
                    }
                  if (receiverProfile != null) {
                    receiverProfile = Base64.encodeUTF8(receiverProfile);
                    ValuesEmulator.put(currentRecord,"receiverProfile",receiverProfile);
                    }
                  if (receiverOrgUnit != null) {
                    receiverOrgUnit = Base64.encodeUTF8(receiverOrgUnit);
                    ValuesEmulator.put(currentRecord,"receiverOrg",receiverOrgUnit);
                    }
                } finally {
                  SQLWrappers.close(resultsSender);
                  SQLWrappers.close(pStmtSender);
                  SQLWrappers.close(resultsReceiver);
                  SQLWrappers.close(pStmtReceiver);
                }
              }
            }
            retval = IDataFactory.create(new Object[][] { { "results", tmp } });
            results.close();
          } finally {
            SQLWrappers.close(stmt);
            Datastore.releaseConnection(conn);
          }
        }
        return retval;
    }

    /**
     * This is to convert A production mode string to integer constant
     */
    public static int getProductionMode(String str) {
      int retval = -1;
      // Names are trimmed and matched without regard to case. Anything else is parsed as an
      // integer. Example: " test " gives PROD_MODE_TEST, "3" gives 3, and null, empty or "abc"
      // give -1.
      String s = str == null ? null : str.trim();
      if (s != null) {
        if (s.equalsIgnoreCase("PRODUCTION")) {
          retval = DBConst.PROD_MODE_PRODUCTION;
        } else if (s.equalsIgnoreCase("TEST")) {
          retval = DBConst.PROD_MODE_TEST;
        } else if (s.equalsIgnoreCase("CUSTOM")) {
          retval = DBConst.PROD_MODE_OTHER;
        } else {
          try {
            if(s != null && s.trim().length() > 0){
              retval = Integer.parseInt(s);
            }
          } catch (NumberFormatException ne) {
            // Ignore this and return -1
          }
        }
      }
      return retval;
    }

	/**
	 * queryControlNumberInfo - queries the control number table based on various and specified criteria
	 * 
	 * @param sid - sender's external id; can be wildcarded (using a *character
	 * @param squal - sender's qualifier; can be wildcarded (using a *character
	 * @param rid - receiver's external id; can be wildcarded (using a *character)
	 * @param rqual - receiver's qualifier; can be wildcarded (using a *character)
	 * @param standard - X12/Edifact/...
	 * @param productionMode - whether it is a test or production line
	 * @param version - version e.g. 4010
	 * @param groupType - ENVELOPE, or a type e.g. 945
	 * @param ascending - whether results are ascending (true) or descending order
	 * @param senderProfile - the Sender profile name for basic search
	 * @param receiverProfile - the Receiver profile name for basic search
	 * @param commAdvanced - if performing a common advanced search
	 * @param bothWays whether to perform a both ways search
	 * @return result set containing
	 * @throws SQLException
	 */
    public IData queryControlNumberInfo(
        String [] keywords, 
        String sid, 
        String squal, 
    	String rid, 
    	String rqual, 
    	String senderProfile,
    	String receiverProfile,
    	int [] pdm, 
    	String[] standard, 
        String[] version,
    	boolean allGroup, 
        boolean allEnv, 
        String[] groupType, 
    	int[] orderby, 
        boolean ascending, 
        boolean page,
        int pageSize, 
        boolean commAdvanced, 
        boolean bothWays)
     throws SQLException, IOException, ServiceException {
    	IData retval = null;
        boolean started = false;
        StringBuffer buf = new StringBuffer();
        // The base query and the key list must be chosen together. The advanced base adds the
        // profile and org columns that ALL_ADVANCED_KEYS names.
        if (commAdvanced) {
            buf.append(ADVANCED_QUERY_BASE);
        } else {
            buf.append(DYNAMIC_QUERY_BASE);
        }
	    // In a both-ways search sid matches either SenderID or ReceiverID, and squal, rid and
	    // rqual are ignored.
	    if (bothWays) {
	        started = DBUtil.addStringWhereClause(buf, started, new String[] { "SenderID", "ReceiverID" }, sid);
	    } else {
            started = DBUtil.addStringWhereClause(buf, started, "SenderID", sid);
            started = DBUtil.addStringWhereClause(buf, started, "SenderQual", squal);
            started = DBUtil.addStringWhereClause(buf, started, "ReceiverID", rid);
            started = DBUtil.addStringWhereClause(buf, started, "ReceiverQual", rqual);
        }
        started = DBUtil.addIntWhereClause(buf, started, "ProductionMode", pdm);
	    // allGroup with allEnv applies no filter. allGroup alone excludes ENVELOPE rows. allEnv
	    // alone keeps ENVELOPE plus the listed groups. Neither keeps only the listed groups.
	    if (allGroup) {
	        if (allEnv) {
			// do not add anything
	        } else {
	            started = DBUtil.addWhereAnd(buf, started);
		    buf.append("  GroupType ");
		    buf.append(Query.generateComp("<>", "ENVELOPE", 0));
		    }
		} else {
	        if (allEnv) {
	            // Example: groupType {"850"} with allEnv gives {"ENVELOPE", "850"}. A null or
	            // empty list gives {"ENVELOPE"}.
	            String [] tmp = new String[groupType == null ? 1 : groupType.length+1];
	            tmp[0] = "ENVELOPE";
	            if (groupType == null || groupType.length == 0) {
	                // add nothing
	            } else {
	                System.arraycopy(groupType, 0, tmp, 1, groupType.length);
	            	}
				started = DBUtil.addStringWhereClause(buf, started, "GroupType", tmp);
			} else {
				started = DBUtil.addStringWhereClause(buf, started, "GroupType", groupType);
		    	}
        	}
        started = DBUtil.addStringWhereClause(buf, started, "Version", version);
        started = DBUtil.addStringWhereClause(buf, started, "Standard", standard);
        if (commAdvanced) {
            started = DBUtil.addStringWhereClause(buf, started, "SenderProfile", senderProfile);
            started = DBUtil.addStringWhereClause(buf, started, "ReceiverProfile", receiverProfile);
            if (keywords != null) {
                for (int i = 0; i < keywords.length; i++) {
                    // Keywords here are case-sensitive prefixes, unlike
                    // queryControlNumberInfoSpecial, which lowers both sides.
                    started = DBUtil.addStringWhereClause(buf, started, KEYWORD_COLUMNS, keywords[i] + "%");
                	}
            	}
        	}
        DBUtil.addOrderBy(buf, DBConst.LOOKUP_ORDER_BY, orderby);
        String sql = buf.toString();
        Debug.log(10, "EDI", "CntrlNumDBOps.queryControlNumberInfo" + sql);
        if (page) {
            retval = QueryResult.RunQuery(sql, (commAdvanced ? ALL_ADVANCED_KEYS : ALL_KEYS), pageSize, 0, 0, -1, null, false);
        } else {
        	Connection conn = null;
	        Statement stmt = null;
	        try {
	            conn = Datastore.getConnection();
	            stmt = conn.createStatement();
	            ResultSet results = stmt.executeQuery(sql);
	            IData[] tmp = DBUtil.getIDataFromResultSet(results, (commAdvanced ? ALL_ADVANCED_KEYS : ALL_KEYS));
	            retval = IDataFactory.create(new Object[][] { { "results", tmp } });
	            results.close();
	        	} finally {
	        	SQLWrappers.close(stmt);
	            Datastore.releaseConnection(conn);
	        	}
		    }
        return retval;

    	}

	/**
	 * These columns exist only in the ADVANCED_QUERY_BASE output, so keyword searches must use
	 * that base.
	 */
	public static final String [] KEYWORD_COLUMNS = new String[] {
        "SenderID",
        "SenderQual",
        "SenderProfile",
        "SenderOrg",
        "ReceiverID",
        "ReceiverQual",
        "ReceiverProfile",
        "ReceiverOrg"
    };
	/**
	 * Same order as KEYWORD_COLUMNS, wrapped in lower() for case-insensitive matching.
	 */
	public static final String [] KEYWORD_COLUMNS_LOWER = new String[] {
        "lower(SenderID)",
        "lower(SenderQual)",
        "lower(SenderProfile)",
        "lower(SenderOrg)",
        "lower(ReceiverID)",
        "lower(ReceiverQual)",
        "lower(ReceiverProfile)",
        "lower(ReceiverOrg)"
    };


    
    /**
     * Must follow the column order of DYNAMIC_QUERY_BASE.
     */
    public static final String [] ALL_KEYS = new String[] {
        "senderID",
        "senderQual",
        "receiverID",
        "receiverQual",
        "standard",
        "productionMode",
        "version",
        "groupType",
        "controlNumber",
        "controlNumberCap",
        "controlNumberMin",
        "controlNumberInc",
        "controlNumberWindow"
    };

    /**
     * Must follow the outer column order of ADVANCED_QUERY_BASE.
     */
    public static final String [] ALL_ADVANCED_KEYS = new String[] {
        "senderID",
        "senderProfile",
        "senderOrg",
        "senderQual",
        "receiverID",
        "receiverProfile",
        "receiverOrg",
        "receiverQual",
        "groupType",
        "productionMode",
        "standard",
        "version",
        "controlNumber",
        "controlNumberCap",
        "controlNumberMin",
        "controlNumberInc",
        "controlNumberWindow"
    };

    protected static final String DYNAMIC_QUERY_BASE = 
        "SELECT\n" +
        "  SenderID,\n" +
        "  SenderQual,\n" +
        "  ReceiverID,\n" +
        "  ReceiverQual,\n" +
        "  Standard,\n" +
        "  ProductionMode,\n" +
        "  Version,\n" +
        "  GroupType,\n" +
        "  ControlNumber,\n" +
        "  ControlNumberCap,\n" +
        "  ControlNumberMin,\n" +
        "  ControlNumberInc,\n" +
        "  ControlNumberWindow\n" +
        "FROM  EDIControlNumber\n";

    /**
     * Each PARTNER join applies only when the qualifier is the text 'NULL', so an ID without a
     * qualifier is looked up as a partner ID directly. The result is wrapped as a derived table so
     * that appended WHERE and ORDER BY clauses can use the alias names.
     */
    protected static final String ADVANCED_QUERY_BASE =
        "SELECT * FROM\n" +
        "(SELECT SenderID,\n" +
        "\tSenderProfile,\n" +
        "\tSenderOrg,\n" +
        "\tSenderQual,\n" +
        "\tReceiverID,\n" +
        "        RCVR.CORPORATIONNAME ReceiverProfile,\n" +
        "        RCVR.ORGUNITNAME ReceiverOrg,\n" +
        "        ReceiverQual,\n" +
        "        GroupType,\n" +
        "        ProductionMode,\n" +
        "        Standard,\n" +
        "        Version,\n" +
        "        ControlNumber,\n" +
        "        ControlNumberCap,\n" +
        "        ControlNumberMin,\n" +
        "        ControlNumberInc,\n" +
        "        ControlNumberWindow\n" +
        "\tFROM\n" +
        " ( SELECT SenderID,\n" +
        "        SNDR.CORPORATIONNAME SenderProfile,\n" +
        "        SNDR.ORGUNITNAME SenderOrg,\n" +
        "        SenderQual,\n" +
        "        ReceiverID,\n" +
        "        ReceiverQual,\n" +
        "        GroupType,\n" +
        "        ProductionMode,\n" +
        "        Standard,\n" +
        "        Version,\n" +
        "        ControlNumber,\n" +
        "        ControlNumberCap,\n" +
        "        ControlNumberMin,\n" +
        "        ControlNumberInc,\n" +
        "        ControlNumberWindow\n" +
        "        FROM EDICONTROLNUMBER ECN\n" +
        "        LEFT JOIN PARTNER SNDR\n" +
        "        ON (\n" +
        "                (SNDR.PARTNERID = ECN.SENDERID AND ECN.SENDERQUAL  = 'NULL') \n" +
        "        )\n" +
        " ) ECNSNDR\n" +
        "        LEFT JOIN PARTNER RCVR\n" +
        "        ON (\n" +
        "                (RCVR.PARTNERID = ECNSNDR.RECEIVERID AND ECNSNDR.RECEIVERQUAL  = 'NULL') \n" +
        "        )\n" +
        ") CONTROLNUMINFOTBL\n";

    /**
        * Looks up the corporation and org unit names for an external ID and qualifier
        */
       protected static final String QUERY_EXTERNAL_ID =
           "SELECT CORPORATIONNAME, ORGUNITNAME \n" +
           "\tFROM PARTNERID EXID, \n" +
           "\tEDI_QUALIFIER_INFO QUAL, \n" +
           "\tPARTNER \n" +
           "\tWHERE \n" +
           "\t\tPARTNER.PARTNERID = EXID.INTERNALID AND \n" +
           "\t\tEXID.IDTYPE = QUAL.IDTYPE AND \n" +
           "\t\tQUAL.QUALIFIER = ? AND \n" +
           "\t\tEXID.EXTERNALID = ? \n";

	
    public static final boolean isPKViolation(String errMsg){
      boolean retval = false;
      // The match ignores case and accepts either the table's key constraint name or a generic
      // duplicate-key phrase. Any other message returns false.
      errMsg = errMsg.toLowerCase();
      if (errMsg.indexOf("PK_EDICONTROLNUM".toLowerCase())>=0 || 
          errMsg.indexOf("duplicate key value in a unique or primary key constraint".toLowerCase())>=0) {
        retval = true;
      }
      return retval;
    }
    
    protected static int getHashValue(
        String sid, 
        String squal, 
        String rid, 
        String rqual, 
        String standard, 
        String prodMode, 
        String version,
        String groupType){
          // This must produce the same string as the loop in initializeEDICtrlID, including the
          // "_" separators and the order of the fields.
          String str = sid + "_" + squal + "_" + rid + "_" + rqual + "_" + standard + "_" + prodMode + "_" + version + "_" + groupType;
          return str.hashCode();
    }
    
    /**
     * validates new control nums i.e. resets.
     * @param controlNumber
     * @param controlNumberCap
     * @param controlNumberMin
     * @param controlNumberInc
     * @param controlNumberWindow
     * @throws InvalidControlNumberException
     */
    protected static void validateControlNum (
            BigDecimal controlNumber, 
            BigDecimal controlNumberCap, 
            BigDecimal controlNumberMin, 
            int controlNumberInc, 
            int controlNumberWindow) throws InvalidControlNumberException {
      // The rules are: min >= 0, min < cap, min <= number <= cap, window <= half the range rounded
      // down, (number - min) a multiple of inc, and cap > inc. The first rule that fails decides
      // the message.
      if (controlNumberMin.compareTo(DBConst.BIG_DECIMAL_ZERO) < 0) {
        throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000040.000023", null));
      }
      if (controlNumberMin.compareTo(controlNumberCap) >= 0 ) {
        throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000040.000012", null));
      }
      if (controlNumber.compareTo(controlNumberCap) > 0 ) {
        throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000040.000013", null));
      }
      if (controlNumber.compareTo(controlNumberMin) < 0 ) {
        throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000040.000014", null));
      }
      // Make sure the window is not larger than half the range.
      BigDecimal range = controlNumberCap.subtract(controlNumberMin);
      // Example: min 1, cap 999 gives a range of 998. A window of 499 passes and 500 fails.
      if (controlNumberWindow > range.divide(DBConst.BIG_DECIMAL_TWO,BigDecimal.ROUND_DOWN).longValue()) {
        throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000040.000015", null));
      }
      // Make sure the constraints between the control number, min and inc values are met.
      BigDecimal tmp = controlNumber.subtract(controlNumberMin);
      // the division throws if the difference is not a multiple of the increment
      
      if (tmp.compareTo(DBConst.BIG_DECIMAL_ZERO) != 0) {
        // The division runs only when the number differs from min, so a number equal to min always
        // passes this rule. An increment of 0 also ends in the ArithmeticException and is reported
        // with the same message. Example: number 10, min 1 gives 9, which passes for inc 3 and
        // fails for inc 4.
        try {
          tmp.divide(new BigDecimal(controlNumberInc), BigDecimal.ROUND_UNNECESSARY);
        } catch (ArithmeticException ex) {
          String args[] = {String.valueOf(controlNumber), String.valueOf(controlNumberMin), String.valueOf(controlNumberInc)};
          throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000040.000016", args));
        }
      }
      // The increment must be smaller than the cap.
      if (controlNumberCap.compareTo(new BigDecimal(controlNumberInc)) <= 0) {
        throw new InvalidControlNumberException(EDIDocTypeCommon.formatMessage("EDIFTN.000040.000019", null));
      }
    }

	/**
	 * Classifies an unexpected control number as duplicate or out of sequence.
	 * @param expected
	 * @param actual
	 * @param min
	 * @param max
	 * @param window
	 * @return the matching exception, or null if actual equals expected
	 */
	protected static SQLException determineType(BigDecimal expected, BigDecimal actual, BigDecimal min, BigDecimal max, int window) {
	    // An unexpected number is judged on a circular range from min to max. A number is a
	    // duplicate if it falls within window numbers behind the expected one, counting across the
	    // wrap, and out of sequence otherwise. When actual equals expected the result is null.
	    SQLException retval = null;
	    int compare = actual.compareTo(expected);
	    if (compare > 0) {
	        // Actual is ahead of expected. It still counts as a duplicate if it lies in the last
	        // part of the range, window numbers behind expected once the range wraps. Example: min
	        // 1, max 999, window 10, expected 5 gives a threshold of 999 - (10 - 4) = 993. Then
	        // 995 is a duplicate and 50 is out of sequence.
	        if (actual.compareTo(max.subtract(new BigDecimal(window).subtract(expected.subtract(min)))) > 0) {
	            retval = new DuplicateControlNumberException(actual, expected);
	        } else {
	        	retval = new OutOfSequenceControlNumberException(actual, expected);
	        }
	    } else if (compare < 0) {
	        // Actual is behind expected. This is a duplicate unless expected sits near max and
	        // actual has wrapped past min. Example: min 1, max 999, window 10, expected 995 gives
	        // a threshold of 10 - 4 + 1 = 7. Then 3 is out of sequence and 900 is a duplicate.
	        // With expected 500 the threshold is negative, so every lower number is a duplicate.
	        if (actual.compareTo( (new BigDecimal(window).subtract(max.subtract(expected))).add(min) ) < 0) {
	            retval = new OutOfSequenceControlNumberException(actual, expected);
	        } else {
	        	retval = new DuplicateControlNumberException(actual, expected);
	        }
	    }
	    return retval;
	}

    /**
     * Returns the appropriate control number cap value based upon the standard.
     * @param standard the standard.
     * @return the control number cap for the Control Number domain.
     */
    public static BigDecimal getCap(String standard) {
        // Only the exact, case-sensitive names X12, UCS and VICS get DEFAULT_CONTROL_NUMBER_CAP.
        // Every other standard, null included, gets the large cap.
        boolean n9 = ("X12".equals(standard) || "UCS".equals(standard) || "VICS".equals(standard));
        return (n9 ? DBConst.DEFAULT_CONTROL_NUMBER_CAP : DBConst.DEFAULT_LARGE_CONTROL_NUMBER_CAP);
    }
}
