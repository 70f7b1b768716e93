package wm.b2b.editn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.tn.db.Query;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * Common database utility class
 *
 */
public class DBUtil
{
  /**
   * Helper function to extract the IData nodes from a result set
   */
  public static IData[] getIDataFromResultSet(ResultSet results) throws SQLException
  {
    // Column names come from the driver's metadata and become the IData keys, so their spelling
    // and case follow what the driver reports.
    ResultSetMetaData metaData = results.getMetaData();
    int colCount = metaData.getColumnCount();
    String cols[] = new String[colCount];
    
    for (int i=0; i<colCount; i++)
    {
      // JDBC columns are 1-based and the array is 0-based, so cols[0] holds the name of column 1.
      cols[i] = metaData.getColumnName(i+1);
    }

    return getIDataFromResultSet(results, cols);
  }

  /**
   * Helper function to extract the IData nodes from a result set
   */
  public static IData[] getIDataFromResultSet(ResultSet results, String cols[]) throws SQLException
  {
    // This stays null when the result set has no rows, so callers get null rather than an empty
    // array.
    IData retval[] = null;
    Vector tmp = new Vector();
    // Timestamps use MEDIUM date and time styles in the invoking locale, so the same value reads
    // differently between locales. DateFormat is not synchronized, and a new instance per call is
    // never shared between threads.
    DateFormat format = DateFormat.getDateTimeInstance(
      DateFormat.MEDIUM, DateFormat.MEDIUM, getLocale());
    ResultSetMetaData metaData = results.getMetaData();
    int colCount = metaData.getColumnCount();

    // The header array must hold exactly one name per result column. A mismatch fails before any
    // row is read.
    if (colCount != cols.length)
      throw new RuntimeException("Invalid number of column headers");

    while (results.next())
    {
      IData data = IDataFactory.create();
      IDataCursor cur = data.getCursor();

      for (int i=0; i<colCount; i++)
      {
        int sqlIndex = i+1;
        // getObject is read first to detect SQL NULL. Such a column still gets its key, with a
        // null value.
        Object tmpObj = results.getObject(sqlIndex);
        String val = null;

        if (tmpObj != null)
        {
          // TIMESTAMP columns are read again with getTimestamp and formatted. Every other type is
          // stored as its toString text, so numbers arrive as strings.
          if (metaData.getColumnType(sqlIndex) == Types.TIMESTAMP)
          {
            Timestamp ts = results.getTimestamp(sqlIndex);
            val = format.format(ts);
          }
          else
          {
            val = tmpObj.toString();
          }
        }

        // insertAfter appends, so the keys keep the order of cols.
        cur.insertAfter(cols[i], val);
      }

      // The cursor is released before the row is stored, and it is not used again.
      cur.destroy();
      tmp.addElement(data);
    }

    int size = tmp.size();

    if (size > 0)
    {
      retval = new IData[size];
      tmp.copyInto(retval);
    }

    return(retval);
  }

  /**
   * Get the current Locale in use by the process
   * @return current locale
   */
  public static Locale getLocale()
  {
    // Outside a service invocation the JVM default locale applies. Inside one, the locale of the
    // current invocation state is used.
    Locale retval = Locale.getDefault();
    InvokeState iState = InvokeState.getCurrentState();
    
    if (iState != null)
    {
      retval = InvokeState.getCurrentLocale();
    }
    
    return retval;
  }

  /**
   * Add a WHERE AND to the buffer
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @return whether WHERE has been started
   */
  protected static boolean addWhereAnd(StringBuffer buf, boolean started)
  {
    // The first call writes WHERE and later calls join with AND. Callers must pass the returned
    // flag back in; it is always true after this call.
    if (!started)
    {
      buf.append("WHERE\n");
      started = true;
    }
    else
    {
      buf.append(" AND\n");
    }

    return started;
  }

  /**
   * Add a WHERE OR to the buffer
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @return whether WHERE has been started
   */
  protected static boolean addWhereOr(StringBuffer buf, boolean started)
  {
    // This is the same as addWhereAnd but joins later conditions with OR. The first condition
    // still opens with WHERE.
    if (!started)
    {
      buf.append("WHERE\n");
      started = true;
    }
    else
    {
      buf.append(" OR\n");
    }

    return started;
  }
  
  public static String generateStringComp(String col, String val)
  {
      // The value alone picks = or LIKE. A value containing % or _ that does not start with a
      // quote becomes a pattern, so "AB%" and "A_C" use LIKE, while "'AB%" uses =. A null value
      // throws at trim.
      StringBuffer comp = new StringBuffer();
      
      // Surrounding spaces are dropped before both the wildcard test and the literal.
      val = val.trim();

      comp.append(col).append(' ');
      
      if (!val.startsWith("'") && (val.indexOf("%") >= 0 || val.indexOf("_") >= 0))
      {
          comp.append("LIKE ");
          comp.append(Query.generateStringLit(val, false));
      }
      else
      {
          comp.append("= ");
          comp.append(Query.generateStringLit(val, false));
      }
      
      return comp.toString();
  }
  
  public static String generateStringComp(String col, String val, String opCode)
  {
      // This works like the two-argument form, except that opCode chooses the operator. A null
      // opCode throws.
      StringBuffer comp = new StringBuffer();
      
      val = val.trim();

      comp.append(col).append(' ');
      
      // When the value has a wildcard, only "<>" changes the result, giving NOT LIKE. Every other
      // opCode gives plain LIKE with the value as given.
      if (!val.startsWith("'") && (val.indexOf("%") >= 0 || val.indexOf("_") >= 0))
      {
          if (opCode.equalsIgnoreCase("<>"))
          {
              comp.append("NOT ");
          }
          comp.append("LIKE ");
          comp.append(Query.generateStringLit(val, false));
      }
      else
      {
          // Without wildcards, "=" gives = and "<>" gives !=. "BeginsWith" turns "ABC" into
          // "ABC%". Any other opCode, including ">", is treated as contains and turns "ABC" into
          // "%ABC%". The opCode match ignores case.
          if (opCode.equalsIgnoreCase("="))
          {
              comp.append("= ");
          }
          else if (opCode.equalsIgnoreCase("<>"))
          {
              comp.append("!= ");
          }
          else if (opCode.equalsIgnoreCase("BeginsWith"))
          {
              comp.append("LIKE ");
              val = val + "%";
          }
          else
          {
              //CONTAINS
              comp.append("LIKE ");
              val = "%" + val + "%";
          }
          
          comp.append(Query.generateStringLit(val, false));
      }
      
      return comp.toString();
  }

  /**
   * Add a string where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addStringWhereClause(StringBuffer buf, boolean started,
      String col, String value[])
  {
    // A null array adds nothing and returns started unchanged. Several values against one column
    // are joined with OR and wrapped in parentheses, so the group binds as one condition beside
    // earlier AND terms.
    boolean retval = started;

    if (value != null)
    {
      retval = addWhereAnd(buf, started);

      buf.append("  ");

      if (value.length > 1)
      {
        buf.append("(");
      }

      for (int i=0; i<value.length; i++)
      {
        if (i > 0)
        {
          buf.append(" OR ");
        }

        buf.append(generateStringComp(col, value[i]));
      }

      if (value.length > 1)
      {
        buf.append(")");
      }
    }

    return(retval);
  }
  
  /**
   * Add a string where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addStringWhereClause(StringBuffer buf, boolean started, String col, String value[], String opCode)
  {
      // This is the same as above, with opCode passed to each comparison. The values are still
      // joined with OR.
      boolean retval = started;
      
      if (value != null)
      {
          retval = addWhereAnd(buf, started);
          
          buf.append("  ");
          
          if (value.length > 1)
          {
              buf.append("(");
          }
          
          for (int i = 0; i < value.length; i++)
          {
              if (i > 0)
              {
                  buf.append(" OR ");
              }
              
              buf.append(generateStringComp(col, value[i], opCode));
          }
          
          if (value.length > 1)
          {
              buf.append(")");
          }
      }
      
      return (retval);
  }

  /**
   * Add a string where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addStringWhereClause(StringBuffer buf, boolean started,
      String col[], String value)
  {
    // One value is tested against several columns, and a match in any column satisfies the
    // condition. A null value adds nothing; otherwise col must not be null.
    boolean retval = started;

    if (value != null)
    {
      retval = addWhereAnd(buf, started);

      buf.append("  ");

      if (col.length > 1)
      {
        buf.append("(");
      }

      for (int i=0; i<col.length; i++)
      {
        if (i > 0)
        {
          buf.append(" OR ");
        }

        buf.append(generateStringComp(col[i], value));
      }

      if (col.length > 1)
      {
        buf.append(")");
      }
    }

    return(retval);
  }
  
  /**
   * Add a string where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addStringWhereClause(StringBuffer buf, boolean started, String col[], String value, String opCode)
  {
      // This is the same as above, with opCode applied to each column's comparison.
      boolean retval = started;
      
      if (value != null)
      {
          retval = addWhereAnd(buf, started);
          
          buf.append("  ");
          
          if (col.length > 1)
          {
              buf.append("(");
          }
          
          for (int i = 0; i < col.length; i++)
          {
              if (i > 0)
              {
                  buf.append(" OR ");
              }
              
              buf.append(generateStringComp(col[i], value, opCode));
          }
          
          if (col.length > 1)
          {
              buf.append(")");
          }
      }
      
      return (retval);
  }

  /**
   * Add a string where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addStringWhereClause(StringBuffer buf, boolean started,
      String col, String value)
  {
    // This handles a single column and value. A null value adds nothing.
    boolean retval = started;

    if (value != null)
    {
      retval = addWhereAnd(buf, started);

      buf.append("  ");

      buf.append(generateStringComp(col, value));
    }

    return(retval);
  }
  
  /**
   * Add a string where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addStringWhereClause(StringBuffer buf, boolean started, String col, String value, String opCode)
  {
      boolean retval = started;
      
      if (value != null)
      {
          retval = addWhereAnd(buf, started);
          
          buf.append("  ");
          
          buf.append(generateStringComp(col, value, opCode));
      }
      
      return (retval);
  }
  

  /**
   * Add a int where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addIntWhereClause(StringBuffer buf, boolean started,
      String col, int value[])
  {
    // A null or empty array adds nothing and returns started unchanged. Several values are joined
    // with OR inside parentheses.
    boolean retval = started;

    if (value != null && value.length > 0)
    {
      retval = addWhereAnd(buf, started);

      buf.append("  ");

      if (value.length > 1)
      {
        buf.append("(");
      }

      for (int i=0; i<value.length; i++)
      {
        if (i > 0)
        {
          buf.append(" OR ");
        }

        buf.append(col + ' ');
        buf.append(Query.generateComp("=", String.valueOf(value[i]), 1));
      }

      if (value.length > 1)
      {
        buf.append(")");
      }
    }

    return(retval);
  }

  /**
   * Add a int where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addIntWhereClause(StringBuffer buf, boolean started,
      String col, int value[], String opCode)
  {
    // This is the same as above, but every value uses opCode. The values are still joined with OR.
    boolean retval = started;

    if (value != null && value.length > 0)
    {
      retval = addWhereAnd(buf, started);

      buf.append("  ");

      if (value.length > 1)
      {
        buf.append("(");
      }

      for (int i=0; i<value.length; i++)
      {
        if (i > 0)
        {
          buf.append(" OR ");
        }

        buf.append(col + ' ');
        buf.append(Query.generateComp(opCode, String.valueOf(value[i]), 1));
      }

      if (value.length > 1)
      {
        buf.append(")");
      }
    }

    return(retval);
  }
  
  /**
   * Add a int where clause comparison to the buffer
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addIntWhereClause(StringBuffer buf, boolean started,
      String col, int value)
  {
    // An int cannot be null, so this always adds a condition and always returns true.
    boolean retval = started;
    
    retval = addWhereAnd(buf, started);

    buf.append("  " + col + ' ');
    
    buf.append(Query.generateComp("=", String.valueOf(value), 1));

    return(retval);
  }

  /**
   * Add a string where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addStringWhereClause(StringBuffer buf, boolean started,
      String col, String value[], boolean isAnd)
  {
    // isAnd picks the join to earlier conditions: AND when true, OR when false. The first
    // condition opens with WHERE either way.
    boolean retval = started;

    if (value != null)
    {
      if (isAnd)
        retval = addWhereAnd(buf, started);
      else
        retval = addWhereOr(buf, started);

      buf.append("  ");

      if (value.length > 1)
      {
        buf.append("(");
      }

      for (int i=0; i<value.length; i++)
      {
        if (i > 0)
        {
          buf.append(" OR ");
        }

        buf.append(generateStringComp(col, value[i]));
      }

      if (value.length > 1)
      {
        buf.append(")");
      }
    }

    return(retval);
  }
  
  /**
   * Add a string where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @param opCode      the comparator operator for the query clause
   * @param isAnd       indicates if the 'WHERE' clause should be prepended with AND or OR
   * @return whether WHERE has been started
   */
  public static final boolean addStringWhereClause(StringBuffer buf, boolean started, String col, String value[], String opCode, boolean isAnd)
  {
      boolean retval = started;
      
      if (value != null)
      {
          if (isAnd)
              retval = addWhereAnd(buf, started);
          else
              retval = addWhereOr(buf, started);
          
          buf.append("  ");
          
          if (value.length > 1)
          {
              buf.append("(");
          }
          
          // For "<>" the values are joined with AND, because "none of these" needs every
          // inequality to hold. Values A and B give col != A AND col != B inside parentheses.
          // Joined with OR, every row would differ from at least one of two distinct values and so
          // match.
          if ("<>".equals(opCode))
          {
              for (int i = 0; i < value.length; i++)
              {
                  if (i > 0)
                  {
                      buf.append(" AND ");
                  }
                  
                  buf.append(generateStringComp(col, value[i], opCode));
              }
          }
          else
          {
              for (int i = 0; i < value.length; i++)
              {
                  if (i > 0)
                  {
                      buf.append(" OR ");
                  }
                  
                  buf.append(generateStringComp(col, value[i], opCode));
              }
          }
          
          if (value.length > 1)
          {
              buf.append(")");
          }
      }
      
      return (retval);
  }

  /**
   * Add a string where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addStringWhereClause(StringBuffer buf, boolean started,
      String col[], String value, boolean isAnd)
  {
    // The value is compared against each column and the comparisons are joined with OR. isAnd
    // chooses only the join to earlier conditions.
    boolean retval = started;

    if (value != null)
    {
      if (isAnd)
        retval = addWhereAnd(buf, started);
      else
        retval = addWhereOr(buf, started);

      buf.append("  ");

      if (col.length > 1)
      {
        buf.append("(");
      }

      for (int i=0; i<col.length; i++)
      {
        if (i > 0)
        {
          buf.append(" OR ");
        }

        buf.append(generateStringComp(col[i], value));
      }

      if (col.length > 1)
      {
        buf.append(")");
      }
    }

    return(retval);
  }
  
  /**
   * Add a string where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @param opCode      the comparator operator for the query clause
   * @param isAnd       indicates if the 'WHERE' clause should be prepended with AND or OR
   * @return whether WHERE has been started
   */
  public static final boolean addStringWhereClause(StringBuffer buf, boolean started, String col[], String value, String opCode, boolean isAnd)
  {
      // This is the same as above with opCode. Even for "<>" the columns are joined with OR.
      boolean retval = started;
      
      if (value != null)
      {
          if (isAnd)
              retval = addWhereAnd(buf, started);
          else
              retval = addWhereOr(buf, started);
          
          buf.append("  ");
          
          if (col.length > 1)
          {
              buf.append("(");
          }
          
          for (int i = 0; i < col.length; i++)
          {
              if (i > 0)
              {
                  buf.append(" OR ");
              }
              
              buf.append(generateStringComp(col[i], value, opCode));
          }
          
          if (col.length > 1)
          {
              buf.append(")");
          }
      }
      
      return (retval);
  }

  /**
   * Add a string where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addStringWhereClause(StringBuffer buf, boolean started,
      String col, String value, boolean isAnd)
  {
    boolean retval = started;

    if (value != null)
    {
      if (isAnd)
        retval = addWhereAnd(buf, started);
      else
        retval = addWhereOr(buf, started);

      buf.append("  ");

      buf.append(generateStringComp(col, value));
    }

    return(retval);
  }
  
  /**
   * Add a string where clause comparison to the buffer if the value is not null.
   * 
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @param opCode      the comparator expression/operation
   * @param isAnd       indicates whether the where clause should be prepended with AND or OR
   * 
   * @return whether WHERE has been started
   */
  public static final boolean addStringWhereClause(StringBuffer buf, boolean started, String col, String value, String opCode, boolean isAnd)
  {
      boolean retval = started;
      
      if (value != null)
      {
          if (isAnd)
              retval = addWhereAnd(buf, started);
          else
              retval = addWhereOr(buf, started);
          
          buf.append("  ");
          
          buf.append(generateStringComp(col, value, opCode));
      }
      
      return (retval);
  }

  /**
   * Add a int where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addIntWhereClause(StringBuffer buf, boolean started,
      String col, int value[], boolean isAnd)
  {
    // A null or empty array adds nothing. isAnd chooses the join to earlier conditions.
    boolean retval = started;

    if (value != null && value.length > 0)
    {
      if (isAnd)
        retval = addWhereAnd(buf, started);
      else
        retval = addWhereOr(buf, started);

      buf.append("  ");

      if (value.length > 1)
      {
        buf.append("(");
      }

      for (int i=0; i<value.length; i++)
      {
        if (i > 0)
        {
          buf.append(" OR ");
        }

        buf.append(col + ' ');
        buf.append(Query.generateComp("=", String.valueOf(value[i]), 1));
      }

      if (value.length > 1)
      {
        buf.append(")");
      }
    }

    return(retval);
  }
  
  /**
   * Add a int where clause comparison to the buffer if the value is not null
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         the column that the 'WHERE' clause references
   * @param value       value the column references
   * @param opCode      for the 'WHERE' clause
   * @param isAnd       indicates whether the where clause should be prepended with AND or OR
   * @return whether WHERE has been started
   */
  public static final boolean addIntWhereClause(StringBuffer buf, boolean started, String col, int value[], String opCode, boolean isAnd)
  {
      // "<>" joins the values with AND for the same reason as in the string form. Other opCodes
      // join with OR.
      boolean retval = started;
      
      if (value != null && value.length > 0)
      {
          if (isAnd)
              retval = addWhereAnd(buf, started);
          else
              retval = addWhereOr(buf, started);
          
          buf.append("  ");
          
          if (value.length > 1)
          {
              buf.append("(");
          }
          
          for (int i = 0; i < value.length; i++)
          {
              if (i > 0)
              {
                  buf.append("<>".equals(opCode) ? " AND " : " OR ");
              }
              
              buf.append(col + ' ');
              buf.append(Query.generateComp(opCode, String.valueOf(value[i]), 1));
          }
          
          if (value.length > 1)
          {
              buf.append(")");
          }
      }
      
      return (retval);
  }

  /**
   * Add a int where clause comparison to the buffer
   * @param buf         [internal] buffer to write to
   * @param started     [internal] flag of whether WHERE has been started
   * @param col         name of string field
   * @param value       value to compare to
   * @return whether WHERE has been started
   */
  public static final boolean addIntWhereClause(StringBuffer buf, boolean started,
      String col, int value, boolean isAnd)
  {
    // This always adds a condition, joined by AND or OR according to isAnd, and always returns
    // true.
    boolean retval = started;

    if (isAnd)
      retval = addWhereAnd(buf, started);
    else
      retval = addWhereOr(buf, started);

    buf.append("  " + col + ' ');
    buf.append(Query.generateComp("=", String.valueOf(value), 1));

    return(retval);
  }

  /**
   * Helper function to use 'NULL' in place of any null/empty strings
   *
   * @return the input string or 'NULL' if input is null or empty
   */
  public static String makeNotNull(String s)
  {
    // Null and empty input both return the text NULL, so the two cases produce the same output.
    String retval = s;

    if (s == null || s.length() == 0)
    {
      retval = "NULL";
    }

    return(retval);
  }

  /**
   * Provide common 'ORDER BY' clause generation, (the column value is translated to a textual name).
   * 
   * @param buf     buffer that the generated clause is to be added to
   * @param lookup  column to textual name translation utility
   * @param orderBy the order of columns to order the SQL result from
   */
  public static void addOrderBy(StringBuffer buf, DBConst.OrderLookup lookup, int orderBy[])
  {
    // Nothing is written for a null or empty array. Entries are comma-separated in the given
    // order, so the first is the primary sort key. lookup maps each code to a column name, and no
    // ASC or DESC is appended.
    if (orderBy != null && orderBy.length > 0)
    {
      buf.append("ORDER BY\n");

      boolean started = false;
      
      for (int i=0; i<orderBy.length; i++)
      {
        if (started)
        {
          buf.append(", ");
        }
        else
        {
          started = true;
        }

        buf.append(lookup.getColumnName(orderBy[i]));
      }
    }
  }

  /**
   * Remove leading and trailing spaces; null stays null
   * @param val value to clean
   * @return cleaned value
   */
  public static String cleanID(String val)
  {
    // Only leading and trailing whitespace is removed.
    String retval = val;

    if (val != null)
    {
      retval = val.trim();
    }
    
    return(retval);
  }
}
