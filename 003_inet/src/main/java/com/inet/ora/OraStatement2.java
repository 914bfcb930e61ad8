package com.inet.ora;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public abstract class OraStatement2 implements Statement {

  /**
   * Type of this resultset.
   */
  int resultSetType = ResultSet.TYPE_FORWARD_ONLY;

  /**
   * Concurrency type of this resultset.
   */
  int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;

  /**
   * Created on the first addBatch; a null batch makes executeBatch return an empty array.
   */
  private Vector batch;

  private final static TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone( "GMT" );

  private Calendar calendar;

  /**
   * The corresponding connection object.
   */
  OraConnection connection;

  /**
   * Flag if this object is closed.
   */
  boolean closed = false;

  /**
   * List of resultset.
   */
  Vector resultSets = new Vector();

  /**
   * Flag if the last execute or executeQuery has an resultset or only an update count.
   */
  boolean hasResultSet = false;

  /**
   * The update count of the last statement.
   */
  int updateCount = 0;

  /**
   * Index of the current resultset, that returns the value from several methods.
   */
  int resultIndex = -1;

  /**
   * List of warnings for this object.
   */
  SQLWarning warnings = null;

  private boolean escapeProcessing = true;

  /**
   * Store the max field size for use with the resultset.
   */
  int maxFieldSize = 0;

  /**
   * Store the max row count for use with the resultset.
   */
  int maxRows = 0;

  /**
   * The query timeout for this object.
   */
  int queryTimeout;

  /**
   * Used with generatedKeyColumn by getGeneratedKeys; both must be set for it to return keys.
   */
  Base64Block generatedKeyValue;

  String generatedKeyColumn;

  /**
   * The value to be used as fetch size with this object.
   */
  int fetchSize = 256;

  /**
   * These values double as result kinds: results[0] equal to MODE_SCROLL means the statement
   * produced a result set.
   */
  private static int                  MODE_STATEMENT       = 1;

  private static int                  MODE_QUERY           = 2;

  private static int                  MODE_SCROLL          = 3;

  static final char[] SELECT_KEYWORD    =
    {
      's', 'e', 'l', 'e', 'c', 't'
    };


  private final static char[] FROM_KEYWORD      =
    {
      'f', 'r', 'o', 'm'
    };

  private final static char[]         ORDER_KEYWORD        =
    {
      'o', 'r', 'd', 'e', 'r'
    };

  private final static char[]         GROUP_BY_KEYWORD     =
    {
      'g', 'r', 'o', 'u', 'p', '_', 'b', 'y'
    };

  static final char[]         VALUES_KEYWORD       =
    {
      'v', 'a', 'l', 'u', 'e', 's'
    };

  static final char[]         SET_KEYWORD          =
    {
      's', 'e', 't'
    };

  static final char[]         WHERE_KEYWORD        =
    {
      'w', 'h', 'e', 'r', 'e'
    };

  /**
   * Used to reject field lists containing an aggregate call, since such rows have no single rowid.
   */
  private final static char[][]       AGGREGATE_KEYWORDS   =
    {
      {
        'c', 'o', 'u', 'n', 't'
      },
      {
        'm', 'a', 'x'
      },
      {
        'm', 'i', 'n'
      },
      {
        's', 'u', 'm'
      },
      {
        'a', 'v', 'g'
      },
      {
        'v', 'a', 'r', 'i', 'a', 'n', 'c', 'e'
      },
      {
        's', 't', 'd', 'd', 'e', 'v'
      }
    };

  private final static char[]         DISTINCT_KEYWORD     =
    {
      'd', 'i', 's', 't', 'i', 'n', 'c', 't'
    };

  private final static char[]         UNIQUE_KEYWORD       =
    {
      'u', 'n', 'i', 'q', 'u', 'e'
    };

  private final static char[]         ALL_KEYWORD          =
    {
      'a', 'l', 'l'
    };

  private final static char[]         TABLE_KEYWORD        =
    {
      't', 'a', 'b', 'l', 'e'
    };


  /**
   * Dispatches on result set type and concurrency. Forward-only read-only, and any non-SELECT, run
   * plainly. Scroll-insensitive read-only runs without row ids. Any other combination needs row
   * ids from a side query, and if they cannot be fetched it falls back to scroll-insensitive
   * read-only with a warning. Every Throwable, including SQLException, is rewrapped.
   */
  public boolean execute( String sql )
    throws SQLException
  {
    try
    {
      // is an forward resultset with read only mode?
      if( resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY )
      {
        return executeCheck( sql );
      }

      if( resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE )
      {
        if( resultSetConcurrency == ResultSet.CONCUR_READ_ONLY )
        {
          return executeCheckResultForward( sql, null );
        }
        if( isSelectStatement( sql ) )
        {
          Vector rowids;
          if( ( rowids = fetchRowIds( connection, sql, null ) ) == null )
          {
            addWarning( "Downgrade resultset to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY." );
            return executeCheckResultForward( sql, null );
          }
          return executeCheckResultForward( sql, rowids );
        }
        return executeCheck( sql );
      }

      // scrollable resultsets
      if( isSelectStatement( sql ) )
      {
        Vector rowids;
        if( ( rowids = fetchRowIds( connection, sql, null ) ) == null )
        {
          addWarning( "Downgrade resultset to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY." );
          return executeCheckResultForward( sql, null );
        }
        if( resultSetConcurrency == ResultSet.CONCUR_READ_ONLY )
        {
          return executeCheckResult( sql, rowids, false );
        }
        else
        {
          return executeCheckResult( sql, rowids, true );
        }
      }

      // or update count only
      return executeCheck( sql );
    }
    catch( Throwable thr )
    {
      throw OraDriver.exceptionFactory.createConnectionError(connection, thr );
    }
  }

  public ResultSet executeQuery( String sql )
    throws SQLException
  {

    // is an forward resultset with read only mode?
    if( resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY )
    {
      int[] results;
      if( ( results = executeStatement( sql, MODE_STATEMENT, null, false )  )[0] != MODE_SCROLL )
      {
        throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Statement does not return a resultset as expected." );
      }
      return (ResultSet)resultSets.elementAt( resultIndex );
    }

    // Unlike execute, a non-SELECT here still goes through fetchRowIds, which returns null for it.
    // With the "tables" property set to "true", a failed row id fetch yields a temporary-table
    // result set instead of a downgrade.
    Vector rowids;

    if( resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE )
    {
      if( resultSetConcurrency == ResultSet.CONCUR_READ_ONLY )
      {
        return executeForResultSetForward( sql, null );
      }
      if( ( rowids = fetchRowIds( connection, sql, null ) ) == null )
      {
        if( connection.properties.getProperty( "tables", "false" ).equals( "true" ) )
        {
          addWarning( "Creating temporary table resultset." );
          return createTempTableResultSet( connection, sql, resultSetType, resultSetConcurrency, null );
        }
        addWarning( "Downgrade resultset to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY." );
        return executeForResultSetForward( sql, null );
      }
      return executeForResultSetForward( sql, rowids );
    }

    // scrollable resultsets
    if( ( rowids = fetchRowIds( connection, sql, null ) ) == null )
    {
      if( connection.properties.getProperty( "tables", "false" ).equals( "true" ) )
      {
        addWarning( "Creating temporary table resultset." );
        return createTempTableResultSet( connection, sql, resultSetType, resultSetConcurrency, null );
      }
      addWarning( "Downgrade resultset to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY." );
      return executeForResultSetForward( sql, null );
    }
    if( resultSetConcurrency == ResultSet.CONCUR_READ_ONLY )
    {
      return executeForResultSet( sql, rowids, false );
    }
    else
    {
      return executeForResultSet( sql, rowids, true );
    }
  }

  /**
   * The generated-key request from an earlier call is dropped, so getGeneratedKeys returns null
   * afterwards.
   */
  public int executeUpdate( String sql )
    throws SQLException
  {
    generatedKeyColumn = null;
    return runUpdate( sql );
  }

  private int runUpdate( String sql )
    throws SQLException
  {

    // is an forward resultset with read only mode?
    if( resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY )
    {
      return executeForCountSimple( sql );
    }

    if( resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE )
    {
      if( resultSetConcurrency == ResultSet.CONCUR_READ_ONLY )
      {
        return executeForCountForward( sql, null );
      }
      if( isSelectStatement( sql ) )
      {
        Vector rowids;
        if( ( rowids = fetchRowIds( connection, sql, null ) ) == null )
        {
          addWarning( "Downgrade resultset to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY." );
          return executeForCountForward( sql, null );
        }
        return executeForCountForward( sql, rowids );
      }
      return executeForCountSimple( sql );
    }

    // scrollable resultsets
    if( isSelectStatement( sql ) )
    {
      Vector rowids;
      if( ( rowids = fetchRowIds( connection, sql, null ) ) == null )
      {
        addWarning( "Downgrade resultset to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY." );
        return executeForCountForward( sql, null );
      }
      if( resultSetConcurrency == ResultSet.CONCUR_READ_ONLY )
      {
        return executeForCount( sql, rowids, false );
      }
      else
      {
        return executeForCount( sql, rowids, true );
      }
    }
    else
    {
      return executeForCountSimple( sql );
    }
  }



  /**
   * Closed result sets stay in the list.
   */
  public void close()
  {
    closed = true;
    if( resultSets != null )
    {
      // close all resultsets, the last one first
      for( int idx = resultSets.size() - 1; idx >= 0; idx-- )
      {
        ( (OraResultSet2)resultSets.elementAt( idx ) ).close();
      }
    }
  }

  public int getMaxFieldSize()
  {
    return maxFieldSize;
  }

  public void setMaxFieldSize( int max )
    throws SQLException
  {
    checkNonNegative( max );
    maxFieldSize = max;
  }

  public int getMaxRows()
  {
    return maxRows;
  }

  public void setMaxRows( int max )
    throws SQLException
  {
    checkNonNegative( max );
    maxRows = max;
  }

  public void setEscapeProcessing( boolean enable )
  {
    escapeProcessing = enable;
  }

  public int getQueryTimeout()
  {
    return queryTimeout;
  }

  /**
   * The value is logged before validation, so rejected negative values also appear in the log.
   */
  public void setQueryTimeout( int seconds )
    throws SQLException
  {
    connection.driver.logMessage( connection, "Set query timeout: " + seconds );
    checkNonNegative( seconds );
    queryTimeout = seconds;
  }

  /**
   * The flag is set before the cancel is sent.
   */
  public synchronized void cancel()
    throws SQLException
  {
    connection.cancelled = true;
    connection.sendCancel();
  }

  public SQLWarning getWarnings()
  {
    return warnings;
  }

  public void clearWarnings()
  {
    warnings = null;
  }

  public void setCursorName( String name )
    throws SQLException
  {
    connection.notSupported( "setCursorName( String )" );
  }

  public ResultSet getResultSet()
  {
    if( hasResultSet && resultIndex < resultSets.size() )
    {
      return (ResultSet)resultSets.elementAt( resultIndex );
    }
    return null;
  }

  public int getUpdateCount()
  {
    if( hasResultSet )
    {
      return -1;
    }
    return updateCount;
  }

  /**
   * updateCount is set to -1 first, so getUpdateCount reports -1 after this call even without a
   * result set. resultIndex may move past the end, after which getResultSet returns null.
   */
  public boolean getMoreResults()
  {
    updateCount = -1;
    if( !hasResultSet )
    {
      return false;
    }
    resultIndex++;
    if( resultIndex < resultSets.size() )
    {
      return true;
    }
    return false;
  }

  public int getResultSetConcurrency()
  {
    return resultSetConcurrency;
  }

  public int getResultSetType()
  {
    return resultSetType;
  }

  /**
   * An invalid direction is rejected before the unsupported-operation check, so the two cases
   * report different errors.
   */
  public void setFetchDirection( int direction )
    throws SQLException
  {
    if( direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE )
    {
      throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Invalid direction. <" + direction + ">" );
    }
    connection.notSupported( "setFetchDirection( int )" );
  }

  public int getFetchDirection()
  {
    return ResultSet.FETCH_FORWARD;
  }

  /**
   * A size of 0 restores the default of 256; negative sizes are rejected.
   */
  public void setFetchSize( int size )
    throws SQLException
  {
    checkNonNegative( size );
    if( size == 0 )
    {
      fetchSize = 256;
    }
    else
    {
      fetchSize = size;
    }
  }

  public int getFetchSize()
  {
    return fetchSize;
  }

  public void addBatch( String sql )
    throws SQLException
  {
    if( sql == null || sql.trim().length() == 0 )
    {
      throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Cannot add an empty statement to the batch." );
    }
    // create a new Vector if no one exists
    if( batch == null )
    {
      batch = new Vector();
    }
    batch.addElement( sql );
  }

  public void clearBatch()
  {
    if( batch != null )
    {
      batch.removeAllElements();
    }
  }

  /**
   * length must not exceed copy.length.
   */
  private final static int[] copyArray( int length, int[] copy )
  {
    int[] result = new int[length];
    for( int idx = 0; idx < length; idx++ )
    {
      result[idx] = copy[idx];
    }
    return result;
  }

  /**
   * Runs each queued statement through executeUpdate, which clears any generated-key request. On
   * failure, the BatchUpdateException carries only the counts of the statements that ran before
   * it; a failure at index 2 yields an array of length 2. The queue is cleared whether or not the
   * batch succeeds. updateCount gets the sum only after all statements succeed.
   */
  public int[] executeBatch()
    throws BatchUpdateException
  {
    if( batch == null )
    {
      // return an empty array
      return new int[0];
    }
    int size;
    if( ( size = batch.size() ) == 0 )
    {
      // return an empty array
      return new int[0];
    }
    int[] result = new int[size];
    int total = 0;
    try
    {
      for( int idx = 0; idx < size; idx++ )
      {
        int count;
        // execute the statement
        try
        {
          count = executeUpdate( (String)batch.elementAt( idx ) );
        }
        catch( SQLException sex )
        {
          throw new BatchUpdateException( sex.getMessage(), sex.getSQLState(), sex.getErrorCode(), copyArray( idx, result ) );
        }
        catch( Throwable tr )
        {
          connection.driver.logException( tr );
          throw new BatchUpdateException( "[OraDriver] Batch statement fails.", copyArray( idx, result ) );
        }
        // should never execute in theory. executeUpdate throws an exception when a resultset returned
        if( hasResultSet )
        {
          throw new BatchUpdateException( "[OraDriver] Batch statement attempts to return a resultset.", copyArray( idx, result ) );
        }
        // copy the update count for this statement
        result[idx] = count;
        total += count;
      }
    }
    finally
    {
      // clear the statement list
      batch.removeAllElements();
    }

    // set the class level attribute for this statement
    updateCount = total;
    return result;
  }

  public Connection getConnection()
  {
    return connection;
  }

  final void setTypes( int type, int concurrency )
  {
    resultSetType = type;
    resultSetConcurrency = concurrency;
  }

  private boolean executeCheckResult( String sql, Vector refInfo, boolean scroll )
    throws SQLException
  {
    int[] results;
    if( ( results = executeStatement( sql, MODE_SCROLL, refInfo, scroll ) )[0] == MODE_SCROLL )
    {
      return true;
    }
    return false;
  }

  private ResultSet executeForResultSet( String sql, Vector refInfo, boolean scroll )
    throws SQLException
  {
    int[] results;
    if( ( results = executeStatement( sql, MODE_SCROLL, refInfo, scroll ) )[0] != MODE_SCROLL )
    {
      throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Statement does not return a resultset as expected." );
    }
    return (ResultSet)resultSets.elementAt( resultIndex );
  }

  private int executeForCount( String sql, Vector refInfo, boolean scroll )
    throws SQLException
  {
    int[] results;
    if( ( results = executeStatement( sql, MODE_SCROLL, refInfo, scroll ) )[0] == MODE_SCROLL )
    {
      throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Statement does not return an update count as expected." );
    }
    return results[1];
  }

  private boolean executeCheckResultForward( String sql, Vector refInfo )
    throws SQLException
  {
    int[] results;
    if( ( results = executeStatement( sql, MODE_QUERY, refInfo, false ) )[0] == MODE_SCROLL )
    {
      return true;
    }
    return false;
  }

  private ResultSet executeForResultSetForward( String sql, Vector refInfo )
    throws SQLException
  {
    int[] results;
    if( ( results = executeStatement( sql, MODE_QUERY, refInfo, false ) )[0] != MODE_SCROLL )
    {
      throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Statement does not return a resultset as expected." );
    }
    return (ResultSet)resultSets.elementAt( resultIndex );
  }

  private int executeForCountForward( String sql, Vector refInfo )
    throws SQLException
  {
    int[] results;
    if( ( results = executeStatement( sql, MODE_QUERY, refInfo, false ) )[0] == MODE_SCROLL )
    {
      throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Statement does not return an update count as expected." );
    }
    return results[1];
  }

  /**
   * Unlike getMoreResults(), resultIndex never moves past the last result set. CLOSE_ALL_RESULTS
   * closes every set up to and including the current one.
   */
  public boolean getMoreResults( int state )
    throws SQLException
  {
    switch( state )
    {
      case CLOSE_CURRENT_RESULT:
        if( hasResultSet && resultIndex < resultSets.size() )
        {
          ((ResultSet)resultSets.elementAt( resultIndex )).close();
        }
        break;
      case KEEP_CURRENT_RESULT:
        break;
      case CLOSE_ALL_RESULTS:
        if( hasResultSet )
        {
          // close the previous resultset
          for( int idx = 0; idx <= resultIndex; idx++ )
          {
            ((ResultSet)resultSets.elementAt( idx )).close();
          }
        }
        break;
      default:
        throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Invalid parameter. <" + state + ">" );
    }
    if( !hasResultSet )
    {
      // there is no resultset available in the list
      return false;
    }
    // the current resultset was the last one in the resultlist
    if( ( resultIndex + 1 ) >= resultSets.size() )
    {
      return false;
    }
    // we have moved to the next resultset
    resultIndex++;
    return true;
  }

  /**
   * generatedKeyColumn holds the SELECT text built by buildReturningQuery, not a column name. That
   * query is bound with the stored rowid as parameter 1.
   */
  public ResultSet getGeneratedKeys()
    throws SQLException
  {
    if( generatedKeyColumn == null || generatedKeyValue == null )
    {
      return null;
    }

    OraPreparedStatement2 ps = OraDriver.exceptionFactory.createPreparedStatement(connection, generatedKeyColumn );
    ps.setRowId2( 1, generatedKeyValue );
    return ps.executeQuery();
  }

  /**
   * Builds "SELECT <names or *> FROM <table> WHERE ROWID=?". For example, names {"ID","NAME"} on
   * table T give "SELECT ID,NAME FROM T WHERE ROWID=?". A null or empty array selects *.
   */
  static final String buildReturningQuery( String sql, String[] names )
    throws SQLException
  {
    String tableName = OraPreparedStatement2.extractTableName( sql, 2 );
    OraStringBuffer query = new OraStringBuffer();
    query.append( "SELECT " );
    // is a list with column names?
    if( names != null && names.length > 0 )
    {
      for( int idx = 0; idx < names.length; idx++ )
      {
        if( idx > 0 )
        {
          query.append( ',' );
        }
        query.append( names[idx] );
      }
    }
    else
    {
      query.append( '*' );
    }
    query.append( " FROM " );
    query.append( tableName );
    query.append( " WHERE ROWID=?" );
    return query.toString();
  }

  public int executeUpdate( String sql, int autoGeneratedKeys )
    throws SQLException
  {
    generatedKeyColumn = autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? buildReturningQuery( sql, null ) : null;
    return runUpdate( sql );
  }

  public int executeUpdate( String sql, int[] columnIndexes )
    throws SQLException
  {
    // Any non-null index array requests generated keys; the query selects all columns.
    generatedKeyColumn = columnIndexes == null ? null : buildReturningQuery( sql, null );
    return runUpdate( sql );
  }

  public int executeUpdate( String sql, String[] columnNames )
    throws SQLException
  {
    generatedKeyColumn = columnNames == null ? null : buildReturningQuery( sql, columnNames );
    return runUpdate( sql );
  }

  public boolean execute( String sql, int autoGeneratedKeys )
    throws SQLException
  {
    generatedKeyColumn = autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? buildReturningQuery( sql, null ) : null;
    return execute( sql );
  }

  public boolean execute( String sql, int[] columnIndexes )
    throws SQLException
  {
    generatedKeyColumn = columnIndexes == null ? null : buildReturningQuery( sql, null );
    return execute( sql );
  }

  public boolean execute( String sql, String[] columnNames )
    throws SQLException
  {
    generatedKeyColumn = columnNames == null ? null : buildReturningQuery( sql, columnNames );
    return execute( sql );
  }

  public int getResultSetHoldability()
  {
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  /**
   * JDBC 4.1: closing the statement with its last result set is not supported; the request is
   * ignored.
   */
  public void closeOnCompletion()
  {
  }

  /**
   * JDBC 4.1
   */
  public boolean isCloseOnCompletion()
  {
    return false;
  }



  /**
   * The timeout is copied once; later changes on the connection do not affect this statement.
   */
  OraStatement2( OraConnection con )
  {
    connection = con;
    // set the timeout value from the database connection object
    this.queryTimeout = con.queryTimeout;
  }

  /**
   * Each further warning is appended to the end of the chain.
   */
  final void addWarning( String message )
  {
    if( warnings == null )
    {
      warnings = new SQLWarning( "[OraDriver] " + message );
    }
    else
    {
      warnings.setNextWarning( new SQLWarning( "[OraDriver] " + message ) );
    }
  }

  final void checkOpen()
    throws SQLException
  {
    if( closed )
    {
      throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Statement is closed." );
    }
  }

  /**
   * Zero passes; only negative values are rejected.
   */
  private void checkNonNegative( int value )
    throws SQLException
  {
    if( value < 0 )
    {
      throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Invalid negative parameter. <" + value + ">" );
    }
  }

  /**
   * Returns {table, alias} or null. Null is returned when FROM is missing, when FROM is followed
   * by a subquery or TABLE(...), or when a comma lists several tables before WHERE or ORDER.
   */
  static String[] parseTableName( OraConnection con, char[] cbuf )
  {
    String[] tableName = new String[2];
    int idx = 0;
    // first search the basic terms
    if( ( idx = OraConnection.indexOfKeyword( cbuf, FROM_KEYWORD, 0, cbuf.length ) ) == -1 )
    {
      con.driver.logMessage( con, "missing 'from' in statement for stmt > " + new String( cbuf ) );
      return null;
    }
    idx += FROM_KEYWORD.length;
    // find the table name
    idx = OraConnection.skipWhitespace( cbuf, idx );
    // looks like a subquery then...
    if( cbuf[idx] == '(' )
    {
      con.driver.logMessage( con, "found subquery in statement" );
      return null;
    }
    // table collection expression instead...
    if( OraConnection.indexOfKeyword( cbuf, TABLE_KEYWORD, idx, cbuf.length ) == idx )
    {
      con.driver.logMessage( con, "found table collection expression" );
      return null;
    }
    // set an end if there is a "where" or an "order" keyword
    int last;
    if( ( last = OraConnection.indexOfKeyword( cbuf, WHERE_KEYWORD, idx, cbuf.length ) ) == -1 )
    {
      last = OraConnection.indexOfKeyword( cbuf, ORDER_KEYWORD, idx, cbuf.length );
    }
    // no "where" or "order" found, may be up to the end of the statement...
    if( last == -1 )
    {
      last = cbuf.length;
    }
    // more than one table in from?
    if( OraConnection.indexOf( cbuf, ',', idx, last ) != -1 )
    {
      con.driver.logMessage( con, "more than one table" );
      return null;
    }
    // end of the table part without trailing white space
    int end = OraConnection.trimEnd( cbuf, last );
    int start;
    // only the table name is available
    if( ( start = OraConnection.indexOf( cbuf, ' ', idx, end ) ) == -1 )
    {
      tableName[0] = new String( cbuf, idx, end - idx );
    }
    else
    {
      // table name and an alias:
      int alias = OraConnection.skipWhitespace( cbuf, start );
      if( OraConnection.indexOf( cbuf, ' ', alias, end ) != -1 )
      {
        con.driver.logMessage( con, "cannot extract table name: " + new String( cbuf ) );
        return null;
      }
      tableName[1] = new String( cbuf, idx, start - idx );
      tableName[0] = new String( cbuf, alias, end - alias );
    }
    con.driver.logMessage( con, "found table: " + tableName[0] );
    return tableName;
  }

  /**
   * Builds a query that returns the rowid of every row the statement touches. With select false,
   * "select a, b from emp where x = ?" becomes "SELECT emp.rowid from emp where x = ?". The method
   * returns null for anything it cannot map to a single table: subqueries, joins, GROUP BY, or
   * aggregate calls in the field list.
   */
  static OraStringBuffer buildRowIdQuery( OraConnection con, String sql, boolean select, boolean[] parameter )
  {
    // store the input statement in a char array for a faster work with the statement
    char[] cbuf = sql.toCharArray();
    // OK, get the tablename for this statement
    String[] info;
    if( ( info = OraStatement2.parseTableName( con, cbuf ) ) == null )
    {
      return null;
    }
    // OK, get the table or the alias
    String tableName = info[0] == null ? info[1] : info[0];
    // build the new query string
    OraStringBuffer ret = new OraStringBuffer();
    // find the start for the query
    int start = OraConnection.indexOfKeyword( cbuf, SELECT_KEYWORD, 0, cbuf.length ) + SELECT_KEYWORD.length;
    // find start of the "from" keyword
    int idx = OraConnection.indexOfKeyword( cbuf, FROM_KEYWORD, start, cbuf.length );
    // should already be caught by the table name parsing
    if( idx < 0 )
    {
      return null;
    }
    // statements with a group by clause cannot be handled
    if( OraConnection.indexOfKeyword( cbuf, GROUP_BY_KEYWORD, idx, cbuf.length ) > 0 )
    {
      return null;
    }
    // Have the statement an aggregate group function then...
    for( int aggidx = 0; aggidx < AGGREGATE_KEYWORDS.length; aggidx++ )
    {
      int where;
      if( ( where = OraConnection.indexOfKeyword( cbuf, AGGREGATE_KEYWORDS[aggidx], start, idx ) ) > 0 )
      {
        // An aggregate keyword counts only when a '(' follows it before the next ',' or before
        // FROM. A column merely named like an aggregate and followed by ',' is accepted.
        for( int ins = where + AGGREGATE_KEYWORDS[aggidx].length; ins < idx; ins++ )
        {
          // found an aggregate function call, abort...
          if( cbuf[ins] == '(' )
          {
            return null;
          }
          // have another field, its save to handle the statement
          if( cbuf[ins] == ',' )
          {
            break;
          }
        }
      }
    }
    // skip the white space after "select"
    start = OraConnection.skipWhitespace( cbuf, start );
    // check for optimizer hints
    if( cbuf[start] == '/' && cbuf[start + 1] == '*' )
    {
      start += 2;
      while( !( cbuf[start - 1] == '/' || cbuf[start - 2] == '*' ) )
      {
        start++;
      }
      // set the start to the number of the next non white character
      start = OraConnection.skipWhitespace( cbuf, start );
    }
    // check for select distinct
    if( OraConnection.indexOfKeyword( cbuf, DISTINCT_KEYWORD, start, start + DISTINCT_KEYWORD.length ) == start
    || OraConnection.indexOfKeyword( cbuf, UNIQUE_KEYWORD, start, start + UNIQUE_KEYWORD.length ) == start
    || OraConnection.indexOfKeyword( cbuf, ALL_KEYWORD, start, start + ALL_KEYWORD.length ) == start )
    {
      while( cbuf[start] != ' ' )
      {
        start++;
      }
      // set the start to the number of the next non white character
      while( cbuf[start] == ' ' )
      {
        start++;
      }
    }
    // select all rowid's
    ret.append( "SELECT " );
    // now check for the select statement
    if( select )
    {
      // select *, now translate to a simple select
      int wc;
      // A bare '*' cannot be combined with another column in Oracle, so it is rewritten as
      // table.*. A '*' that is already qualified, such as "e.*", is kept as part of the field
      // list.
      if( ( wc = OraConnection.indexOf( cbuf, '*', start, idx ) ) != -1 && cbuf[wc - 1] != '.' )
      {
        ret.append( tableName ).append( ".*," );
      }
      else
      {
        // get the field list
        ret.append( cbuf,start, idx - start ).append( ',' );
      }
    }
    // the rowid field
    ret.append( tableName ).append( ".rowid " );
    // and append the rest of the query
    int end;
    if( select )
    {
      // if its a select then append from to "where" or to "order by"
      if( ( end = OraConnection.indexOfKeyword( cbuf, WHERE_KEYWORD, idx, cbuf.length ) ) == -1 )
      {
        end = OraConnection.indexOfKeyword( cbuf, ORDER_KEYWORD, idx, cbuf.length );
      }
      // have to append all to the end of query
      if( end == -1 )
      {
        end = cbuf.length;
      }
    }
    else
    {
      end = cbuf.length;
    }
    ret.append( sql.substring( idx, end ) );
    // find the parameter for the set clause
    if( parameter != null )
    {
      int cur = -1;
      for( int idx2 = 0; idx2 < parameter.length; idx2++ )
      {
        cur++;
        cur = OraConnection.indexOf( cbuf, '?', cur, end );
        // user must bind for this field
        parameter[idx2] = select ? cur < idx : cur > idx;
      }
    }
    return ret;
  }

  /**
   * Returns the raw rowid bytes of all matching rows. It returns null on any failure, including a
   * statement that buildRowIdQuery rejects. Callers treat null as "downgrade or fall back".
   */
  static Vector fetchRowIds( OraConnection con, String sql, ParamParser parser )
  {
    Vector dbrowid;
    try
    {
      boolean[] valid = parser == null ? null : new boolean[parser.paramCount];
      OraStringBuffer rowIdStatement = OraStatement2.buildRowIdQuery( con, sql, false, valid );
      // OK, execute the statement
      OraPreparedStatement2 ps = (OraPreparedStatement2)con.prepareStatement( rowIdStatement.toString() );
      // must we bind some parameter?
      if( valid != null )
      {
        // the target parameter index
        int target = 0;
        // now bind all parameter for the extrafield
        for( int idx = 0; idx < valid.length; idx++ )
        {
          // must this value be bound
          if( valid[idx] )
          {
            ps.bindings.setBinding( target++, parser.getParam( idx ) );
          }
        }
      }
      // execute the query and create the array
      ResultSet rs = ps.executeQuery();
      dbrowid = new Vector();
      while( rs.next() )
      {
        dbrowid.addElement( rs.getBytes( 1 ) );
      }
      // be sure to close the resultset
      rs.close();
    }
    catch( Throwable thr )
    {
      con.driver.logException( thr );
      return null;
    }
    return dbrowid;
  }

  private boolean executeCheck( String sql )
    throws SQLException
  {
    int[] results;
    if( ( results = executeStatement( sql, MODE_STATEMENT, null, false ) )[0] == MODE_SCROLL )
    {
      return true;
    }
    return false;
  }

  private ResultSet executeForResultSetSimple( String sql )
    throws SQLException
  {
    int[] results;
    if( ( results = executeStatement( sql, MODE_STATEMENT, null, false ) )[0] != MODE_SCROLL )
    {
      throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Statement does not return a resultset as expected." );
    }
    return (ResultSet)resultSets.elementAt( resultIndex );
  }

  private int executeForCountSimple( String sql )
    throws SQLException
  {
    int[] results;
    if( ( results = executeStatement( sql, MODE_STATEMENT, null, false ) )[0] == MODE_SCROLL )
    {
      throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Statement does not return an update count as expected." );
    }
    return results[1];
  }

  private int[] executeStatement( String sql, int mode, Vector refInfo, boolean select )
    throws SQLException
  {
    try
    {
      checkOpen();
      if( sql == null || (sql = sql.trim()).length() == 0 )
      {
        throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "SQL string is null or have length 0." );
      }
      if( connection.driver.isLoggingEnabled() )
      {
        connection.driver.logMessage( connection, sql );
      }
      if( escapeProcessing )
      {
        if( (sql = connection.nativeSQL( sql )) == null || sql.length() == 0 )
        {
          throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Native SQL string is null or have length 0." );
        }
        if( connection.driver.isLoggingEnabled() )
        {
          connection.driver.logMessage( connection, sql );
        }
      }
      // clear all warnings from previous statement
      warnings = null;

      // close all resultset if available
      int size = resultSets.size();
      // Result sets from the previous execution are closed and dropped before the new one runs.
      // This happens even if the new execution then fails.
      for( int idx = 0; idx < size; idx++ )
      {
        ((OraResultSet2)resultSets.elementAt( idx )).close();
      }
      resultSets.removeAllElements();

      byte[] encoding = connection.encodeSql( sql );
      CachedStatement cached = CachedStatement.obtain( connection );

      // check the number of opened cursors
      int numberOfCursors = connection.activeCursors.size() + connection.freeCursors.getSize();
      // check if we have a cursor limit
      if( connection.maxCursors != 0 && connection.maxCursors <= ( numberOfCursors << 1 ) )
      {
        // if we reach the limit, set the cursor to not cached
        cached.setCached( false );
      }

      int[] results;
      try
      {
        results = connection.executeSql( cached.getCursor(), encoding, 33L, this );
      }
      catch( SQLException sx )
      {
        // ORA-01000: maximum open cursors exceeded
        if( sx.getErrorCode() != 1000 )
        {
          // The cursor is handed back before any other ORA error is rethrown, so a failed
          // statement does not keep it.
          cached.release();
          // throw the unknown ORA error
          throw sx;
        }
        // The wait only runs when this connection holds no cursors at all. It makes at most 100
        // passes of gc, a 1 ms sleep and a cleanup, and stops as soon as any cursor shows up. The
        // single retry below always uses an uncached cursor. If the retry fails, that error goes
        // to the outer catch.
        if( numberOfCursors == 0 )
        {
          // try to free cursors or wait for the pool to free a cursor
          for( int idx = 0; idx < 100; idx++ )
          {
            // force the gc to run
            System.gc();
            Thread.sleep( 1L );
            // garbage collection the cursor
            CachedStatement.cleanup( connection );
            // retest if we can break the retry loop
            if( 0 < connection.activeCursors.size() + connection.freeCursors.getSize() )
            {
              break;
            }
          }
        }
        cached.setCached( false );
        // retry the command execution with a new cursor
        results = connection.executeSql( cached.getCursor(), encoding, 33L, this );
      }
      // the statement returned a resultset
      if( results[0] == MODE_SCROLL )
      {
        ColumnBuffer columnBuffer = connection.describe( cached.getCursor() );
        // The cases 1, 2 and 3 match MODE_STATEMENT, MODE_QUERY and MODE_SCROLL. refInfo carries
        // the row ids fetched for that result set.
        switch( mode )
        {
          case 1:
            resultSets.addElement( OraDriver.exceptionFactory.createResultSet(this, columnBuffer, cached ) );
            break;
          case 2:
            if( refInfo == null )
            {
              resultSets.addElement( OraDriver.exceptionFactory.executeQuery(this, columnBuffer, cached ) );
              break;
            }
            resultSets.addElement( OraDriver.exceptionFactory.executeStatement(this, columnBuffer, cached, refInfo, sql ) );
            break;
          case 3:
            resultSets.addElement( OraDriver.exceptionFactory.executeCallStatement(this, columnBuffer, cached, refInfo, sql, select, null ) );
            break;
          default:
            throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown resultset class. <" + mode + ">" );
        }
        // we can retrieve a resultset now
        hasResultSet = true;
        // the current resultset is the first element
        resultIndex = 0;
        // update count is zero, because we have a resultset for this statement
        updateCount = 0;
      }
      else
      {
        cached.release();
        // no resultset can be retrieved
        hasResultSet = false;
        // the current resultset index is invalid
        resultIndex = -1;
        // For result kind 47 the returned count is also reset to 0, so executeForCount and its
        // variants return 0 for it.
        if( results[0] != 47 )
        {
          // set the update count for this statement
          updateCount = results[1];
        }
        else
        {
          // no valid update count for this result type
          results[1] = 0;
          updateCount = 0;
        }
      }
      return results;
    }
    catch( Throwable thr )
    {
      throw OraDriver.exceptionFactory.createConnectionError(connection, thr );
    }
  }

  /**
   * Inside this method the name connection refers to the parameter, which is passed to
   * OraTempResultSet. The statement's own connection is reached through this.connection.
   */
  final java.sql.ResultSet createTempTableResultSet( java.sql.Connection connection, String query, int type, int concurrency, ParamParser parms )
    throws SQLException
  {
    try
    {
      String tableName = "temp" + Long.toHexString( System.currentTimeMillis() ).toLowerCase();
      String stmt = query;
      // have any parameter in the statement
      if( parms != null )
      {
        stmt = bindParameters( stmt, parms );
      }
      // can we run the query as an ddl statement?
      if( this.connection.serverVersion >= 8100 )
      {
        stmt = "create table " + tableName + " as " + stmt;
      }
      else
      {
        // remove an order by statement if available for older databases
        int idx;
        if( ( idx = stmt.toLowerCase().indexOf( " order " ) ) != -1 )
        {
          String tmp = stmt.substring( 0, idx );
          stmt = "create table " + tableName + " as " + tmp;
        }
        else
        {
          stmt = "create table " + tableName + " as " + stmt;
        }
      }
      // create and execute the statement
      Statement st;
      (st = this.connection.createStatement()).execute( stmt );
      st.close();
      return new OraTempResultSet( connection, tableName, type, concurrency );
    }
    catch( Throwable thr )
    {
      throw OraDriver.exceptionFactory.createConnectionError(this.connection, thr );
    }
  }

  /**
   * This is a prefix test only and is not case-sensitive. Leading spaces, comments or WITH make it
   * false. Text shorter than 6 characters returns false without an exception.
   */
  private boolean isSelectStatement( String sql )
    throws SQLException
  {
    if( sql == null )
    {
      return false;
    }
    try
    {
      // check if the statement starts with SELECT
      if( !sql.regionMatches( true, 0, "select", 0, 6 ) )
      {
        return false;
      }
      return true;
    }
    catch( Throwable thr )
    {
      throw OraDriver.exceptionFactory.createConnectionError(connection, thr );
    }
  }

  private String bindParameters( String stmt, ParamParser parms )
    throws SQLException
  {
    try
    {
      OraStringBuffer buf = new OraStringBuffer( "" );

      char c;
      boolean isString = false;

      int indexParm = 0;
      int indexChar = 0;

      while( indexChar < stmt.length() )
      {
        switch( c = stmt.charAt( indexChar ) )
        {
          // The quote toggle keeps ':' inside literals from being taken as a placeholder. A
          // doubled quote toggles twice and leaves the state unchanged.
          case '\'':
            // toggle the string literal state
            if( isString )
            {
              isString = false;
            }
            else
            {
              isString = true;
            }
            buf.append( c );
            break;
          case ':':
            // inside a string literal there is no parameter
            if( isString )
            {
              buf.append( c );
              break;
            }
            int idx = indexParm;
            // Only String, Date, Time, Timestamp and Long values can be inlined; any other type
            // ends in an error. Strings have their quotes doubled, so it's becomes 'it''s'.
            if( parms.getValue( idx ) instanceof String )
            {
              buf.append( "'" );
              // escape quotes inside the value
              buf.append( ( (String)parms.getValue( idx ) ).replace( "'", "''" ) );
              buf.append( "'" );
            }
            else if( parms.getValue( idx ) instanceof Date )
            {
              buf.append( "TO_DATE( '" );
              buf.append( ( (Date)parms.getValue( idx )).toString() );
              buf.append( "', 'YYYY-MM-DD' )" );
            }
            else if( parms.getValue( idx ) instanceof Time )
            {
              // A Time value is placed on the current day, because TO_DATE needs a full date.
              Timestamp currentDate = new Timestamp( System.currentTimeMillis() );
              Timestamp currentTime = new Timestamp(
                currentDate.getYear(),
                currentDate.getMonth(),
                currentDate.getDate(),
                ( (Time)parms.getValue( idx )).getHours(),
                ( (Time)parms.getValue( idx )).getMinutes(),
                ( (Time)parms.getValue( idx )).getSeconds(), 0 );
              buf.append( "TO_DATE( '" );
              String tmp = currentTime.toString();
              // The fraction after the last '.' of Timestamp.toString() is cut off, because the
              // mask 'YYYY-MM-DD HH24:MI:SS' has no fractional part. For example, "...12:30:45.0"
              // becomes "...12:30:45".
              int psn = tmp.lastIndexOf( '.' );
              buf.append( tmp.substring( 0, psn ) );
              buf.append( "', 'YYYY-MM-DD HH24:MI:SS' )" );
            }
            else if( parms.getValue( idx ) instanceof Timestamp )
            {
              buf.append( "TO_DATE( '" );
              String tmp = ( (Timestamp)parms.getValue( idx )).toString();
              int psn = tmp.lastIndexOf( '.' );
              buf.append( tmp.substring( 0, psn ) );
              buf.append( "', 'YYYY-MM-DD HH24:MI:SS' )" );
            }
            else if( parms.getValue( idx ) instanceof Long )
            {
              buf.append( parms.getValue( idx ).toString() );
            }
            else
            {
              throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown object. <" + parms.getValue( idx ).toString() + ">" );
            }
            // This skips the digits after ':' and assumes placeholders are numbered in order of
            // appearance. For example, ":3" skips one digit and ":12" skips two.
            indexChar += Integer.toString( indexParm + 1 ).length();
            indexParm++;
            break;
          default:
            buf.append( c );
            break;
        }
        indexChar++;
      }
      return buf.toString();
    }
    catch( Throwable thr )
    {
      throw OraDriver.exceptionFactory.createConnectionError(connection, thr );
    }
  }

  final Timestamp decodeTimestamp( byte[] data )
  {
    if( data == null )
    {
      return null;
    }
    // century and year are both stored with an offset of 100
    int year = ( ( data[0] & 255 ) - 100 ) * 100;
    year += ( ( data[1] & 255 ) - 100 );
    // the nanoseconds are only available in the longer formats
    int nanos = 0;
    // Bytes 7 to 10 hold the nanoseconds big-endian; 7-byte values have none.
    if( data.length >= 11 )
    {
      nanos = ( ( data[ 7 ] &  255 ) << 24 )
        + ( ( data[ 8 ] & 255 ) << 16 )
        + ( ( data[ 9 ] & 255 ) << 8 )
        + ( data[ 10 ] & 255 );
    }
    // longer values are interpreted in GMT
    if( data.length >= 13 )
    {
      // get an calendar object
      Calendar calendar = getCalendar();
      calendar.set( year, (int)data[2] - 1, data[3], (int)data[4] - 1, (int)data[5] - 1, (int)data[6] - 1 );
      // set the millisecond of the calendar also
      calendar.set( Calendar.MILLISECOND, nanos / 1000000 );
      return new Timestamp( calendar.getTimeInMillis() );
    }
    // change to the Java year offset
    year -= 1900;
    return new Timestamp( year, (int)data[2] - 1, data[3], (int)data[4] - 1, (int)data[5] - 1, (int)data[6] - 1, nanos );
  }

  /**
   * The GMT calendar is created lazily and reused by this statement. Callers must set every field
   * they rely on before reading it.
   */
  final Calendar getCalendar()
  {
    if( calendar == null )
    {
      calendar = Calendar.getInstance( GMT_TIME_ZONE );
    }
    return calendar;
  }

}
