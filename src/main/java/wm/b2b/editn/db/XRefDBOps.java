/*
 * Reads and maintains the EDIGroup rows that link a group-level sender/receiver pair to its parent
 * envelope row in EDIEnvelope. Callers use the single shared instance from getInstance. Lookups
 * join the two tables on EnvelopeID in either direction: from a group pair up to its envelope
 * pair, or from an envelope pair down to its group pairs. Writes turn off auto-commit, commit or
 * roll back themselves, and restore auto-commit before releasing the connection to Datastore.
 * deleteAllGSPair instead works inside a connection and transaction that its caller owns.
 */
package wm.b2b.editn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.QueryResult;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.util.IDMaker;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import wm.b2b.editn.EDIDocTypeCommon;

/**
 * Keeps no per-call state in fields; each method except deleteAllGSPair opens and releases its own
 * connection.
 */
public class XRefDBOps {

  // ---------------------------------------------------------------------
  // static data
  // ---------------------------------------------------------------------

  protected static final String GET_PARENT_SQL =
/**/  "SELECT\n"
/**/+ "  SenderID,\n"
/**/+ "  SenderQual,\n"
/**/+ "  ReceiverID,\n"
/**/+ "  ReceiverQual\n"
/**/+ "FROM\n"
/**/+ "  EDIEnvelope,\n"
/**/+ "  EDIGroup\n"
/**/+ "WHERE\n"
/**/+ "  EDIEnvelope.EnvelopeID = EDIGroup.EnvelopeID AND \n"
/**/+ "  GroupSenderID = ? AND \n"
/**/+ "  GroupSenderQual = ? AND \n"
/**/+ "  GroupReceiverID = ? AND \n"
/**/+ "  GroupReceiverQual = ?\n";

  /**
   * Opposite direction to GET_PARENT_SQL: given an envelope's four-part pair, lists the group
   * pairs stored under it.
   */
  protected static final String GET_GS_PAIRS_SQL =
/**/  "SELECT\n"
/**/+ "  GroupSenderID,\n"
/**/+ "  GroupSenderQual,\n"
/**/+ "  GroupReceiverID,\n"
/**/+ "  GroupReceiverQual\n"
/**/+ "FROM\n"
/**/+ "  EDIEnvelope,\n"
/**/+ "  EDIGroup\n"
/**/+ "WHERE\n"
/**/+ "  EDIEnvelope.EnvelopeID = EDIGroup.EnvelopeID AND \n"
/**/+ "  SenderID = ? AND \n"
/**/+ "  SenderQual = ? AND \n"
/**/+ "  ReceiverID = ? AND \n"
/**/+ "  ReceiverQual = ?\n";

  /**
   * Parameter order matches the setString calls in addGSPair; GroupID gets a freshly made ID and
   * EnvelopeID ties the row to its envelope.
   */
  protected static final String ADD_GS_PAIR =
/**/  "INSERT INTO EDIGroup\n"
/**/+ " (GroupSenderID,\n"
/**/+ "  GroupSenderQual,\n"
/**/+ "  GroupReceiverID,\n"
/**/+ "  GroupReceiverQual,\n"
/**/+ "  GroupID,\n"
/**/+ "  EnvelopeID)\n"
/**/+ "VALUES (?,?,?,?,?,?)\n";

  /**
   * Removes every group row under one envelope; used by deleteAllGSPair.
   */
  protected static final String DELETE_ALL_GS_SQL =
/**/  "DELETE FROM EDIGroup\n"
/**/+ "WHERE\n"
/**/+ "  EnvelopeID = ?\n";

  /**
   * Matches by the group pair alone, not by envelope, so deleteGSPair checks the row count to
   * catch zero or several matches.
   */
  protected static final String DELETE_ONE_GS_SQL =
/**/  "DELETE FROM EDIGroup\n"
/**/+ "WHERE\n"
/**/+ "  GroupSenderID = ? AND \n"
/**/+ "  GroupSenderQual = ? AND \n"
/**/+ "  GroupReceiverID = ? AND \n"
/**/+ "  GroupReceiverQual = ?\n";

  /**
   * Keys given to each returned row, in select-column order; the group-pair queries reuse them, so
   * a GroupSenderID value comes back under senderID.
   */
  public static final String[] DISPLAY_NAMES = {
    "senderID", "senderQual", "receiverID", "receiverQual"
  };

  // ---------------------------------------------------------------------
  // data
  // ---------------------------------------------------------------------

  protected static XRefDBOps _instance;

  // ---------------------------------------------------------------------
  // ctor
  // ---------------------------------------------------------------------

  protected XRefDBOps() {}

  // ---------------------------------------------------------------------
  // business methods
  // ---------------------------------------------------------------------

  public static synchronized XRefDBOps getInstance() {
    // Lazy creation under the class lock stops concurrent first calls from each making an
    // instance.
    if (_instance == null) {
      _instance = new XRefDBOps();
    }
    return (_instance);
  }

  // doubles single quotes so a value can sit inside a quoted SQL literal
  private static String escapeSql(String value) {
    // Example: O'Brien becomes O''Brien, so the quote no longer ends the literal it is placed in.
    return (value == null ? null : value.replace("'", "''"));
  }

  /**
   * Finds distinct envelope pairs owning a group in which id appears as sender or receiver. Sort
   * columns come from orderBy through DBUtil.addOrderBy and DBConst.LOOKUP_ORDER_BY. The result
   * shape depends on paging: QueryResult.RunQuery's page, or an IData whose "results" key holds
   * every row.
   */
  public IData queryParent(String id,
                           String qual,
                           int[]  orderBy,
                           boolean paging,
                           int rowsPerPage)
    throws SQLException, IOException, ServiceException {
    IData retval = null;
    Connection conn = null;
    String sql =
    /**/  "SELECT DISTINCT\n"
    /**/+ "  SenderID,\n"
    /**/+ "  SenderQual,\n"
    /**/+ "  ReceiverID,\n"
    /**/+ "  ReceiverQual\n"
    /**/+ "FROM\n"
    /**/+ "  EDIEnvelope,\n"
    /**/+ "  EDIGroup\n"
    /**/+ "WHERE\n"
    /**/+ "  EDIEnvelope.EnvelopeID = EDIGroup.EnvelopeID AND \n";

    // A null or blank qual matches the id on either side whatever the qualifier; id ABC gives
    // (GroupSenderID = 'ABC' OR GroupReceiverID = 'ABC'). With qual ZZ, each side must match both
    // ABC and ZZ.
    if (qual == null || qual.trim().length() == 0) {
      sql = sql + "  (GroupSenderID = '" + escapeSql(id) + "' OR\n"
      /**/      + "  GroupReceiverID = '" + escapeSql(id) + "')\n";
    } else {
      sql = sql + "  ((GroupSenderID = '" + escapeSql(id) + "' AND \n"
      /**/      + "  GroupSenderQual = '" + escapeSql(DBUtil.makeNotNull(qual)) + "') OR \n"
      /**/      + "  (GroupReceiverID = '" + escapeSql(id) + "' AND \n"
      /**/      + "  GroupReceiverQual = '" + escapeSql(DBUtil.makeNotNull(qual)) + "'))\n";
    }

    // The ORDER BY has to follow the finished WHERE clause, so it is appended last.
    StringBuffer buf = new StringBuffer(sql);
    DBUtil.addOrderBy(buf, DBConst.LOOKUP_ORDER_BY, orderBy);
    sql = buf.toString();

    if (paging) {
      // In the paged path, QueryResult runs the SQL and handles the connection itself.
      retval = QueryResult.RunQuery(sql,
                                    DISPLAY_NAMES,
                                    rowsPerPage,
                                    0,
                                    0,
                                    -1,
                                    null,
                                    false);
    } else {
      Statement stmt    = null;
      ResultSet results = null;
      // The finally block closes the result set and statement before releasing the connection,
      // even when the query fails.
      try {
        conn    = Datastore.getConnection();
        stmt    = conn.createStatement();
        results = stmt.executeQuery(sql);
        IData[] toReturn = DBUtil.getIDataFromResultSet(results, DISPLAY_NAMES);
        retval  = IDataFactory.create( new Object[][] {{ "results", toReturn }} );
      } finally {
        SQLWrappers.close(results);
        SQLWrappers.close(stmt);
        Datastore.releaseConnection(conn);
      }
    }
    return (retval);
  }


  /**
   * Resolves a group pair to its envelope pair through GET_PARENT_SQL. No row throws
   * ItemNotFoundException; a second row throws TooManyResultsException, so a group pair found
   * under two envelopes is reported instead of resolved to the first.
   */
  public IdPair findParent(IdPair gsIdPair)
    throws SQLException, ItemNotFoundException, TooManyResultsException {
    IdPair retval    = null;
    Connection conn  = null;
    PreparedStatement stmt = null;
    ResultSet  results     = null;
    try {
      conn = Datastore.getConnection();
      stmt = conn.prepareStatement(GET_PARENT_SQL);
      stmt.setString(1, gsIdPair.getSenderId());
      stmt.setString(2, DBUtil.makeNotNull(gsIdPair.getSenderQual()));
      stmt.setString(3, gsIdPair.getReceiverId());
      stmt.setString(4, DBUtil.makeNotNull(gsIdPair.getReceiverQual()));
      results = stmt.executeQuery();
      retval  = getIdPairFromResults(results);
      if (retval == null) {
        throw (new ItemNotFoundException());
      } else if (results.next()) {
        throw (new TooManyResultsException());
      }
    } finally {
      SQLWrappers.close(results);
      SQLWrappers.close(stmt);
      Datastore.releaseConnection(conn);
    }
    return (retval);
  }

  /**
   * Advances the cursor once and builds a pair from columns 1 to 4, or returns null when no row is
   * left; findParent relies on the cursor having moved.
   */
  protected IdPair getIdPairFromResults(ResultSet results)
    throws SQLException {
    IdPair retval = null;
    if (results.next()) {
      String senderId     = results.getString(1);
      String senderQual   = results.getString(2);
      String receiverId   = results.getString(3);
      String receiverQual = results.getString(4);
      // A qualifier stored as the text NULL is handed back as null.
      if ("NULL".equals(senderQual)) {
        senderQual = null;
      }
      if ("NULL".equals(receiverQual)) {
        receiverQual = null;
      }
      retval = new IdPair(senderId, senderQual, receiverId, receiverQual);
    }
    return (retval);
  }


  /**
   * Lists the group pairs stored under an envelope pair, using the same four display keys as the
   * envelope lookups.
   */
  public IData[] getGSPairs(IdPair envIdPair)
    throws SQLException {
    IData[] retval    = null;
    Connection conn   = null;
    PreparedStatement stmt = null;
    ResultSet   results    = null;
    try {
      conn = Datastore.getConnection();
      stmt = conn.prepareStatement(GET_GS_PAIRS_SQL);
      stmt.setString(1, envIdPair.getSenderId());
      stmt.setString(2, DBUtil.makeNotNull(envIdPair.getSenderQual()));
      stmt.setString(3, envIdPair.getReceiverId());
      stmt.setString(4, DBUtil.makeNotNull(envIdPair.getReceiverQual()));
      results = stmt.executeQuery();
      retval  = DBUtil.getIDataFromResultSet(results, DISPLAY_NAMES);
    } finally {
      SQLWrappers.close(results);
      SQLWrappers.close(stmt);
      Datastore.releaseConnection(conn);
    }
    return (retval);
  }


  /**
   * Adds a group pair under an existing envelope. The envelope ID is resolved first, so an unknown
   * or ambiguous envelope pair fails with ItemNotFoundException or TooManyResultsException before
   * any write.
   */
  public void addGSPair(IdPair envIdPair, IdPair gsIdPair)
    throws SQLException,
           ItemNotFoundException,
           TooManyResultsException {
    EnvDBOps envOps       = EnvDBOps.getInstance();
    String envelopeId     = envOps.getEnvelopeId(envIdPair);
    String groupId        = IDMaker.get();

    // Runs the group pair through the same EnvDBOps.getEnvelopeId lookup; a hit aborts with an
    // SQLException carrying message EDIFTN.000040.000009. Only ItemNotFoundException is taken as
    // the go-ahead, and TooManyResultsException still propagates.
    try {
      EnvDBOps.getInstance().getEnvelopeId(gsIdPair);
      throw (new SQLException(EDIDocTypeCommon.formatMessage("EDIFTN.000040.000009",null)));
    } catch (ItemNotFoundException e) {
      // we want to find nothing here ...
    }

    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      conn    = Datastore.getConnection();
      // With manual commit, a failed insert can be rolled back; finally restores auto-commit so
      // the connection is released in its usual mode.
      conn.setAutoCommit(false);
      stmt    = conn.prepareStatement(ADD_GS_PAIR);
      stmt.setString(1, gsIdPair.getSenderId());
      stmt.setString(2, DBUtil.makeNotNull(gsIdPair.getSenderQual()));
      stmt.setString(3, gsIdPair.getReceiverId());
      stmt.setString(4, DBUtil.makeNotNull(gsIdPair.getReceiverQual()));
      stmt.setString(5, groupId);
      stmt.setString(6, envelopeId);
      stmt.execute();
      conn.commit();
    } catch (SQLException e) {
      if (conn != null) {
        conn.rollback();
      }
      String msg = e.getMessage();
      // Duplicate keys are recognised by message text, ignoring case: the name PK_EDIGROUP or the
      // generic unique-constraint phrase maps to PrimaryKeyViolationException with message
      // EDIFTN.000040.000008. Any other SQLException is rethrown unchanged.
      if (msg != null &&
          (msg.toUpperCase().indexOf("PK_EDIGROUP") >= 0 ||
           msg.toUpperCase().indexOf("duplicate key value in a unique or primary key constraint"
                                     .toUpperCase()) >= 0)) {
        throw (new PrimaryKeyViolationException(
                 EDIDocTypeCommon.formatMessage("EDIFTN.000040.000008",null)));
      } else {
        throw (e);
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
   * Deletes all group rows of one envelope on the caller's connection and returns the row count.
   * It neither commits nor releases the connection, so the caller decides the transaction's
   * outcome.
   */
  protected int deleteAllGSPair(String envelopeId, Connection conn)
    throws SQLException {
    int count = -1;
    PreparedStatement stmt = null;

    try {
      stmt = conn.prepareStatement(DELETE_ALL_GS_SQL);
      stmt.setString(1, envelopeId);
      count = stmt.executeUpdate();
    } finally {
      SQLWrappers.close(stmt);
    }
    return (count);
  }

  /**
   * Deletes one group pair. Unless forceDelete is set, control-number records for the same sender
   * and receiver block the delete with a RelatedRecordsFoundException that carries them.
   */
  public void deleteGSPair(IdPair gsIdPair, boolean forceDelete)
    throws SQLException,
           RelatedRecordsFoundException,
           ServiceException,
           IOException,
           TooManyResultsException,
           ItemNotFoundException {
    CntrlNumDBOps cntrlOps = CntrlNumDBOps.getInstance();

    if (!forceDelete) {
      IData query = cntrlOps.queryControlNumberInfo(
        gsIdPair.getSenderId(),
        DBUtil.makeNotNull(gsIdPair.getSenderQual()),
        gsIdPair.getReceiverId(),
        DBUtil.makeNotNull(gsIdPair.getReceiverQual()),
        null,
        null,
        null,
        true,
        false,
        null,
        null,
        true,
        false,
        0);
      IData[] cntrlNum = (IData[])ValuesEmulator.get(query, "results");
      // A null or empty results array means no control-number record refers to the pair.
      if ((cntrlNum != null) && (cntrlNum.length > 0)) {
        throw (new RelatedRecordsFoundException(null, null, cntrlNum));
      }
    }

    Connection conn = null;
    // The flag is set only after conn.commit succeeds, so finally rolls back whenever an
    // exception, including the row-count checks, left the delete uncommitted.
    boolean commit  = false;
    PreparedStatement stmt = null;
    try {
      conn = Datastore.getConnection();
      conn.setAutoCommit(false);
      stmt = conn.prepareStatement(DELETE_ONE_GS_SQL);
      stmt.setString(1, gsIdPair.getSenderId());
      stmt.setString(2, DBUtil.makeNotNull(gsIdPair.getSenderQual()));
      stmt.setString(3, gsIdPair.getReceiverId());
      stmt.setString(4, DBUtil.makeNotNull(gsIdPair.getReceiverQual()));
      int updateCount = stmt.executeUpdate();
      // Exactly one row must be deleted. A count of 0 means the pair is unknown and more than 1
      // means duplicates; either throws before the commit, so the delete is undone.
      if (updateCount == 0) {
        throw (new ItemNotFoundException());
      } else if (updateCount > 1) {
        throw (new TooManyResultsException());
      }
      conn.commit();
      commit = true;
    } finally {
      SQLWrappers.close(stmt);
      if (!commit && conn != null) {
        conn.rollback();
      }
      if (conn != null) {
        conn.setAutoCommit(true);
      }
      Datastore.releaseConnection(conn);
    }
  }
}
