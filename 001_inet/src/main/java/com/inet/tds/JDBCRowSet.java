/*
 * Adapts a JDBC connection and query to the RowSet interface. Setters record connection settings,
 * statement limits and positional parameters in fields. execute() then opens or reuses a
 * Connection, builds a plain or prepared Statement, binds the recorded parameters and keeps the
 * resulting ResultSet. Nearly every ResultSet method forwards to that result set after
 * checkResultSet() confirms one exists, so calling any of them before execute() throws an
 * SQLException. Cursor moves and row changes notify registered RowSetListeners through
 * fireRowSetEvent, and close() releases the result set, statement and connection in that order.
 */
package com.inet.tds;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

public class JDBCRowSet implements RowSet {
  /**
   * Codes passed to fireRowSetEvent to choose which listener callback runs: cursorMoved,
   * rowChanged or rowSetChanged respectively.
   */
  private static final int CURSOR_MOVED = 1;
  private static final int ROW_CHANGED = 2;
  private static final int ROWSET_CHANGED = 3;

  /**
   * These two fields are the connection source. getConnection prefers dataSourceName, looked up
   * through JNDI, over url, which is passed to DriverManager. Each setter clears the other field,
   * so after any setter call at most one of them is non-null.
   */
  private String url;
  private String dataSourceName;
  private transient String password;
  private String username;
  private String command;
  private Map typeMap;
  /**
   * Requested scroll type and concurrency, handed to prepareStatement or createStatement on the
   * next execute(). getType() and getConcurrency() report the open result set's values instead of
   * these fields.
   */
  private int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
  private int concurrency = ResultSet.CONCUR_READ_ONLY;
  private boolean readOnly = false;
  /**
   * -1 means unset. execute() calls the matching Statement setter only when the value is 0 or
   * more, and the getters report an unset value as 0.
   */
  private int queryTimeout = -1;
  private int maxRows = -1;
  private int maxFieldSize = -1;
  private boolean escapeProcessing = true;
  /**
   * Positional parameters, with slot k-1 holding parameter k. Each slot holds either the plain
   * value or an Object[] of two or three entries, which execute() decodes into the matching
   * PreparedStatement setter.
   */
  private Vector params = new Vector();
  /**
   * Live JDBC objects held by this row set. execute() or getConnection() creates them, and close()
   * closes them and sets the fields to null.
   */
  private ResultSet resultSet;
  private Statement statement;
  private Connection connection;
  /**
   * -1 means never set. getConnection then leaves the connection's isolation level alone, while
   * getTransactionIsolation reports READ_COMMITTED.
   */
  private int transactionIsolation = -1;
  /**
   * Created on the first addRowSetListener call. Null means there is nobody to notify.
   */
  private Vector listeners;

  /**
   * Tags stored as the third entry of a stream parameter. execute() switches on their int values
   * 0, 1 and 2 to call setUnicodeStream, setBinaryStream or setAsciiStream.
   */
  private static Integer UNICODE_STREAM_TYPE = new Integer(0);
  private static Integer BINARY_STREAM_TYPE = new Integer(1);
  private static Integer ASCII_STREAM_TYPE = new Integer(2);

  /**
   * Guard used by the forwarding methods. resultSet is null before execute() succeeds and again
   * after close().
   */
  private void checkResultSet() throws SQLException {
    if (resultSet == null)
      throw new SQLException("[JdbcRowSet]No ResultSet avaiable.", "S1000");
  }

  private void checkStatement() throws SQLException {
    if (statement == null)
      throw new SQLException("[JdbcRowSet]You need to call execute() before.", "S1000");
  }

  /**
   * Moves the cursor, then fires CURSOR_MOVED whatever the driver returned, so listeners also hear
   * about a move to a position with no row (false). If the driver throws, no event is sent.
   */
  public boolean absolute(int row) throws SQLException {
    checkResultSet();
    boolean pos = resultSet.absolute(row);
    fireRowSetEvent(CURSOR_MOVED);
    return pos;
  }

  public void afterLast() throws SQLException {
    checkResultSet();
    resultSet.afterLast();
    fireRowSetEvent(CURSOR_MOVED);
  }

  public void beforeFirst() throws SQLException {
    checkResultSet();
    resultSet.beforeFirst();
    fireRowSetEvent(CURSOR_MOVED);
  }

  /**
   * ROW_CHANGED is fired only after the driver call returns; a thrown SQLException skips the
   * event.
   */
  public void cancelRowUpdates() throws SQLException {
    checkResultSet();
    resultSet.cancelRowUpdates();
    fireRowSetEvent(ROW_CHANGED);
  }

  public void clearWarnings() throws SQLException {
    checkResultSet();
    resultSet.clearWarnings();
  }

  /**
   * Each release sits in its own try, so a failure or a null field in one step still lets the
   * later steps run. Every field is set to null, so checkResultSet fails afterwards. The
   * connection is closed even when it was supplied through execute(Connection). Listeners and
   * stored parameters are kept, so a later execute() opens a new connection and reuses them.
   */
  public void close() {
    try {
      resultSet.close();
    } catch (Exception e) {
    }
    resultSet = null;
    try {
      statement.close();
    } catch (Exception e) {
    }
    statement = null;
    try {
      connection.close();
    } catch (Exception e) {
    }
    connection = null;
    // Listeners are told only after the fields are cleared, so a listener that calls back into
    // this row set sees it closed.
    fireRowSetEvent(ROWSET_CHANGED);
  }

  /**
   * The delete goes through the result set; rowDeleted() afterwards reports what the driver says
   * about the current row.
   */
  public void deleteRow() throws SQLException {
    checkResultSet();
    resultSet.deleteRow();
    fireRowSetEvent(ROW_CHANGED);
  }

  public int findColumn(String columnLabel) throws SQLException {
    checkResultSet();
    return resultSet.findColumn(columnLabel);
  }

  /**
   * As with the other moves, the event fires even when first() returns false because the result
   * set is empty.
   */
  public boolean first() throws SQLException {
    checkResultSet();
    boolean pos = resultSet.first();
    fireRowSetEvent(CURSOR_MOVED);
    return pos;
  }

  public Array getArray(int i) throws SQLException {
    checkResultSet();
    return resultSet.getArray(i);
  }

  public Array getArray(String colName) throws SQLException {
    checkResultSet();
    return resultSet.getArray(colName);
  }

  public InputStream getAsciiStream(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getAsciiStream(columnIndex);
  }

  public InputStream getAsciiStream(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getAsciiStream(columnName);
  }

  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getBigDecimal(columnIndex);
  }

  /**
   * The scale-taking getters forward the scale unchanged; rounding is left to the driver.
   */
  public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
    checkResultSet();
    return resultSet.getBigDecimal(columnName, scale);
  }

  public BigDecimal getBigDecimal(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getBigDecimal(columnName);
  }

  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    checkResultSet();
    return resultSet.getBigDecimal(columnIndex, scale);
  }

  public InputStream getBinaryStream(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getBinaryStream(columnName);
  }

  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getBinaryStream(columnIndex);
  }

  public Blob getBlob(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getBlob(columnName);
  }

  public Blob getBlob(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getBlob(columnIndex);
  }

  public boolean getBoolean(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getBoolean(columnIndex);
  }

  public boolean getBoolean(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getBoolean(columnName);
  }

  public byte getByte(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getByte(columnIndex);
  }

  public byte getByte(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getByte(columnName);
  }

  public byte[] getBytes(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getBytes(columnName);
  }

  public byte[] getBytes(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getBytes(columnIndex);
  }

  public Reader getCharacterStream(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getCharacterStream(columnName);
  }

  public Reader getCharacterStream(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getCharacterStream(columnIndex);
  }

  public Clob getClob(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getClob(columnName);
  }

  public Clob getClob(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getClob(columnIndex);
  }

  /**
   * Reports the open result set's concurrency, not the value stored by setConcurrency, and so
   * needs execute() first.
   */
  public int getConcurrency() throws SQLException {
    checkResultSet();
    return resultSet.getConcurrency();
  }

  public String getCursorName() throws SQLException {
    checkResultSet();
    return resultSet.getCursorName();
  }

  public Date getDate(String columnName, Calendar cal) throws SQLException {
    checkResultSet();
    return resultSet.getDate(columnName, cal);
  }

  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    checkResultSet();
    return resultSet.getDate(columnIndex, cal);
  }

  public Date getDate(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getDate(columnName);
  }

  public Date getDate(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getDate(columnIndex);
  }

  public double getDouble(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getDouble(columnIndex);
  }

  public double getDouble(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getDouble(columnName);
  }

  public int getFetchDirection() throws SQLException {
    checkResultSet();
    return resultSet.getFetchDirection();
  }

  public int getFetchSize() throws SQLException {
    checkResultSet();
    return resultSet.getFetchSize();
  }

  public float getFloat(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getFloat(columnName);
  }

  public float getFloat(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getFloat(columnIndex);
  }

  public int getInt(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getInt(columnIndex);
  }

  public int getInt(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getInt(columnName);
  }

  public long getLong(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getLong(columnIndex);
  }

  public long getLong(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getLong(columnName);
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    checkResultSet();
    return resultSet.getMetaData();
  }

  public Object getObject(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getObject(columnName);
  }

  public Object getObject(String columnName, Map map) throws SQLException {
    checkResultSet();
    return resultSet.getObject(columnName, map);
  }

  public Object getObject(int columnIndex, Map map) throws SQLException {
    checkResultSet();
    return resultSet.getObject(columnIndex, map);
  }

  public Object getObject(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getObject(columnIndex);
  }

  public Ref getRef(int i) throws SQLException {
    checkResultSet();
    return resultSet.getRef(i);
  }

  public Ref getRef(String colName) throws SQLException {
    checkResultSet();
    return resultSet.getRef(colName);
  }

  public int getRow() throws SQLException {
    checkResultSet();
    return resultSet.getRow();
  }

  public short getShort(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getShort(columnName);
  }

  public short getShort(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getShort(columnIndex);
  }

  /**
   * Throws before the first successful execute() and after setCommand() or close() has cleared the
   * field.
   */
  public Statement getStatement() throws SQLException {
    if (statement == null)
      throw new SQLException("[JdbcRowSet]You need to call execute() before.", "S1000");
    return statement;
  }

  public String getString(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getString(columnIndex);
  }

  public String getString(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getString(columnName);
  }

  public Time getTime(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getTime(columnName);
  }

  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    checkResultSet();
    return resultSet.getTime(columnIndex, cal);
  }

  public Time getTime(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getTime(columnIndex);
  }

  public Time getTime(String columnName, Calendar cal) throws SQLException {
    checkResultSet();
    return resultSet.getTime(columnName, cal);
  }

  public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
    checkResultSet();
    return resultSet.getTimestamp(columnName, cal);
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
    checkResultSet();
    return resultSet.getTimestamp(columnIndex, cal);
  }

  public Timestamp getTimestamp(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getTimestamp(columnName);
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getTimestamp(columnIndex);
  }

  /**
   * Reads the type from the open result set; a value given to setType only shows here after the
   * next execute().
   */
  public int getType() throws SQLException {
    checkResultSet();
    return resultSet.getType();
  }

  public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getUnicodeStream(columnIndex);
  }

  public InputStream getUnicodeStream(String columnName) throws SQLException {
    checkResultSet();
    return resultSet.getUnicodeStream(columnName);
  }

  public SQLWarning getWarnings() throws SQLException {
    checkResultSet();
    return resultSet.getWarnings();
  }

  /**
   * Fires ROW_CHANGED once the insert row is written. The cursor stays on the insert row until
   * moveToCurrentRow, which sends no event.
   */
  public void insertRow() throws SQLException {
    checkResultSet();
    resultSet.insertRow();
    fireRowSetEvent(ROW_CHANGED);
  }

  public boolean isAfterLast() throws SQLException {
    checkResultSet();
    return resultSet.isAfterLast();
  }

  public boolean isBeforeFirst() throws SQLException {
    checkResultSet();
    return resultSet.isBeforeFirst();
  }

  public boolean isFirst() throws SQLException {
    checkResultSet();
    return resultSet.isFirst();
  }

  public boolean isLast() throws SQLException {
    checkResultSet();
    return resultSet.isLast();
  }

  public boolean last() throws SQLException {
    checkResultSet();
    boolean l = resultSet.last();
    fireRowSetEvent(CURSOR_MOVED);
    return l;
  }

  /**
   * Neither moveToCurrentRow nor moveToInsertRow fires a cursor event, unlike next(), absolute()
   * and the other moves.
   */
  public void moveToCurrentRow() throws SQLException {
    checkResultSet();
    resultSet.moveToCurrentRow();
  }

  public void moveToInsertRow() throws SQLException {
    checkResultSet();
    resultSet.moveToInsertRow();
  }

  /**
   * Fires CURSOR_MOVED on every call, including the final false call that steps past the last row.
   * A loop over n rows therefore produces n+1 events.
   */
  public boolean next() throws SQLException {
    checkResultSet();
    boolean next = resultSet.next();
    fireRowSetEvent(CURSOR_MOVED);
    return next;
  }

  public boolean previous() throws SQLException {
    checkResultSet();
    boolean previous = resultSet.previous();
    fireRowSetEvent(CURSOR_MOVED);
    return previous;
  }

  /**
   * Re-reads the current row from the database and reports it as a row change.
   */
  public void refreshRow() throws SQLException {
    checkResultSet();
    resultSet.refreshRow();
    fireRowSetEvent(ROW_CHANGED);
  }

  /**
   * A relative move of 0 still fires CURSOR_MOVED.
   */
  public boolean relative(int rows) throws SQLException {
    checkResultSet();
    boolean relative = resultSet.relative(rows);
    fireRowSetEvent(CURSOR_MOVED);
    return relative;
  }

  public boolean rowDeleted() throws SQLException {
    checkResultSet();
    return resultSet.rowDeleted();
  }

  public boolean rowInserted() throws SQLException {
    checkResultSet();
    return resultSet.rowInserted();
  }

  public boolean rowUpdated() throws SQLException {
    checkResultSet();
    return resultSet.rowUpdated();
  }

  /**
   * Acts on the open result set only. Nothing is stored, so the value does not carry over to the
   * next execute().
   */
  public void setFetchDirection(int direction) throws SQLException {
    checkResultSet();
    resultSet.setFetchDirection(direction);
  }

  public void setFetchSize(int rows) throws SQLException {
    checkResultSet();
    resultSet.setFetchSize(rows);
  }

  /**
   * Column updates are forwarded without an event. Listeners hear ROW_CHANGED only when updateRow,
   * insertRow, deleteRow, cancelRowUpdates or refreshRow runs.
   */
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
    checkResultSet();
    resultSet.updateAsciiStream(columnIndex, x, length);
  }

  public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
    checkResultSet();
    resultSet.updateAsciiStream(columnName, x, length);
  }

  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
    checkResultSet();
    resultSet.updateBigDecimal(columnIndex, x);
  }

  public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
    checkResultSet();
    resultSet.updateBigDecimal(columnName, x);
  }

  public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
    checkResultSet();
    resultSet.updateBinaryStream(columnName, x, length);
  }

  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
    checkResultSet();
    resultSet.updateBinaryStream(columnIndex, x, length);
  }

  public void updateBoolean(int columnIndex, boolean x) throws SQLException {
    checkResultSet();
    resultSet.updateBoolean(columnIndex, x);
  }

  public void updateBoolean(String columnName, boolean x) throws SQLException {
    checkResultSet();
    resultSet.updateBoolean(columnName, x);
  }

  public void updateByte(String columnName, byte x) throws SQLException {
    checkResultSet();
    resultSet.updateByte(columnName, x);
  }

  public void updateByte(int columnIndex, byte x) throws SQLException {
    checkResultSet();
    resultSet.updateByte(columnIndex, x);
  }

  public void updateBytes(String columnName, byte[] x) throws SQLException {
    checkResultSet();
    resultSet.updateBytes(columnName, x);
  }

  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    checkResultSet();
    resultSet.updateBytes(columnIndex, x);
  }

  public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
    checkResultSet();
    resultSet.updateCharacterStream(columnName, reader, length);
  }

  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
    checkResultSet();
    resultSet.updateCharacterStream(columnIndex, x, length);
  }

  public void updateDate(String columnName, Date x) throws SQLException {
    checkResultSet();
    resultSet.updateDate(columnName, x);
  }

  public void updateDate(int columnIndex, Date x) throws SQLException {
    checkResultSet();
    resultSet.updateDate(columnIndex, x);
  }

  public void updateDouble(int columnIndex, double x) throws SQLException {
    checkResultSet();
    resultSet.updateDouble(columnIndex, x);
  }

  public void updateDouble(String columnName, double x) throws SQLException {
    checkResultSet();
    resultSet.updateDouble(columnName, x);
  }

  public void updateFloat(int columnIndex, float x) throws SQLException {
    checkResultSet();
    resultSet.updateFloat(columnIndex, x);
  }

  public void updateFloat(String columnName, float x) throws SQLException {
    checkResultSet();
    resultSet.updateFloat(columnName, x);
  }

  public void updateInt(int columnIndex, int x) throws SQLException {
    checkResultSet();
    resultSet.updateInt(columnIndex, x);
  }

  public void updateInt(String columnName, int x) throws SQLException {
    checkResultSet();
    resultSet.updateInt(columnName, x);
  }

  public void updateLong(int columnIndex, long x) throws SQLException {
    checkResultSet();
    resultSet.updateLong(columnIndex, x);
  }

  public void updateLong(String columnName, long x) throws SQLException {
    checkResultSet();
    resultSet.updateLong(columnName, x);
  }

  public void updateNull(String columnName) throws SQLException {
    checkResultSet();
    resultSet.updateNull(columnName);
  }

  public void updateNull(int columnIndex) throws SQLException {
    checkResultSet();
    resultSet.updateNull(columnIndex);
  }

  public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
    checkResultSet();
    resultSet.updateObject(columnIndex, x, scale);
  }

  public void updateObject(String columnName, Object x) throws SQLException {
    checkResultSet();
    resultSet.updateObject(columnName, x);
  }

  public void updateObject(String columnName, Object x, int scale) throws SQLException {
    checkResultSet();
    resultSet.updateObject(columnName, x, scale);
  }

  public void updateObject(int columnIndex, Object x) throws SQLException {
    checkResultSet();
    resultSet.updateObject(columnIndex, x);
  }

  /**
   * Commits the pending column updates through the driver, then notifies listeners.
   */
  public void updateRow() throws SQLException {
    checkResultSet();
    resultSet.updateRow();
    fireRowSetEvent(ROW_CHANGED);
  }

  public void updateShort(int columnIndex, short x) throws SQLException {
    checkResultSet();
    resultSet.updateShort(columnIndex, x);
  }

  public void updateShort(String columnName, short x) throws SQLException {
    checkResultSet();
    resultSet.updateShort(columnName, x);
  }

  public void updateString(String columnName, String x) throws SQLException {
    checkResultSet();
    resultSet.updateString(columnName, x);
  }

  public void updateString(int columnIndex, String x) throws SQLException {
    checkResultSet();
    resultSet.updateString(columnIndex, x);
  }

  public void updateTime(int columnIndex, Time x) throws SQLException {
    checkResultSet();
    resultSet.updateTime(columnIndex, x);
  }

  public void updateTime(String columnName, Time x) throws SQLException {
    checkResultSet();
    resultSet.updateTime(columnName, x);
  }

  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
    checkResultSet();
    resultSet.updateTimestamp(columnIndex, x);
  }

  public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
    checkResultSet();
    resultSet.updateTimestamp(columnName, x);
  }

  /**
   * Refers to the last getter called through this row set, since every getter forwards to the same
   * result set.
   */
  public boolean wasNull() throws SQLException {
    checkResultSet();
    return resultSet.wasNull();
  }

  /**
   * Connects first, so a missing connection shows up before any statement work. A non-empty params
   * list selects a PreparedStatement built from command; otherwise a plain Statement later runs
   * command directly. Both kinds get the stored type and concurrency.
   */
  public void execute() throws SQLException {
    getConnection();
    Statement st;
    if (params.size() > 0)
      st = connection.prepareStatement(command, resultSetType, concurrency);
    else
      st = connection.createStatement(resultSetType, concurrency);
    // Everything up to the query runs inside this try. A failing limit setter, binding or query
    // therefore closes the new statement before the exception is rethrown, and the statement and
    // resultSet fields are left untouched.
    try {
    // Only values of 0 or more are applied, so the default -1 keeps the driver's own setting.
    // Escape processing is always set, true unless setEscapeProcessing changed it.
    if (maxRows >= 0)
      st.setMaxRows(maxRows);
    if (queryTimeout >= 0)
      st.setQueryTimeout(queryTimeout);
    if (maxFieldSize >= 0)
      st.setMaxFieldSize(maxFieldSize);
    st.setEscapeProcessing(escapeProcessing);
    // Binding walks the stored slots in order, and slot i becomes parameter i+1. A plain value
    // goes to setObject, so a gap left by storeParam binds as setObject(k, null).
    if (params.size() > 0) {
      PreparedStatement pst = (PreparedStatement) st;
      Object[] ary = getParams();
      for (int i = 0; i < ary.length; i++) {
        Object o = ary[i];
        if (!(o instanceof Object[])) {
          pst.setObject(i + 1, o);
        } else {
          // An Object[] slot is decoded by its length and element types. A value handed to
          // setObject(int, Object) that is itself an Object[] is read the same way, since nothing
          // marks the difference.
          Object[] objs = (Object[]) o;
          int len = objs.length;
          Object arg0 = objs[0];
          Object arg1 = objs[1];
          // Two entries come from: [null, sqlType] from setNull, [date-like value, Calendar] from
          // setDate, setTime or setTimestamp, [Reader, length] from setCharacterStream, or [value,
          // targetSqlType] from setObject.
          if (len == 2) {
            if (arg0 == null) {
              pst.setNull(i + 1, ((Number) arg1).intValue());
            } else if (arg0 instanceof Date || arg0 instanceof Time || arg0 instanceof Timestamp) {
              if (arg1 instanceof Calendar) {
                // Time and Timestamp are tested before falling back to Date, so each value reaches
                // its own Calendar-taking setter. For example, [Timestamp, cal] calls
                // setTimestamp(k, ts, cal).
                if (arg0 instanceof Time)
                  pst.setTime(i + 1, (Time) arg0, (Calendar) arg1);
                else if (arg0 instanceof Timestamp)
                  pst.setTimestamp(i + 1, (Timestamp) arg0, (Calendar) arg1);
                else
                  pst.setDate(i + 1, (Date) arg0, (Calendar) arg1);
              } else if (arg1 instanceof Number)
                pst.setObject(i + 1, arg0, ((Number) arg1).intValue());
              else
                throw new SQLException("Unable to deduce param type", "S1000");
            } else if (arg0 instanceof Reader) {
              // The Number is the character count from setCharacterStream(k, reader, length).
              // setClob, setNCharacterStream and setNClob with a long length store the same shape.
              pst.setCharacterStream(i + 1, (Reader) arg0, ((Number) arg1).intValue());
            } else if (arg1 instanceof Number) {
              pst.setObject(i + 1, arg0, ((Number) arg1).intValue());
            }
          } else if (len == 3) {
            Object arg2 = objs[2];
            if (arg0 == null) {
              pst.setNull(i + 1, ((Number) arg1).intValue(), (String) arg2);
            } else if (arg0 instanceof InputStream) {
              int localLen = ((Number) arg1).intValue();
              // The tag chooses the stream kind. For example, setBinaryStream(2, in, 100) stored
              // [in, 100, 1], which lands in setBinaryStream(2, in, 100); any other tag is
              // rejected.
              switch (((Number) arg2).intValue()) {
                case 0:
                  pst.setUnicodeStream(i + 1, (InputStream) arg0, localLen);
                  break;
                case 1:
                  pst.setBinaryStream(i + 1, (InputStream) arg0, localLen);
                  break;
                case 2:
                  pst.setAsciiStream(i + 1, (InputStream) arg0, localLen);
                  break;
                default:
                  throw new SQLException("Unable to deduce parameter type", "S1000");
              }
            } else if (arg1 instanceof Number && arg2 instanceof Number) {
              pst.setObject(i + 1, arg0, ((Number) arg1).intValue(), ((Number) arg2).intValue());
            } else
              throw new SQLException("Unable to deduce param type", "S1000");
          }
        }
      }
      // With parameters, the prepared form runs; its SQL was fixed when the statement was prepared
      // above.
      resultSet = ((PreparedStatement) st).executeQuery();
    } else
      resultSet = st.executeQuery(command);
    } catch (SQLException e) {
      try {
        // Closing the new statement on failure keeps it from lingering. Close errors are dropped
        // so that the original SQLException is the one thrown.
        st.close();
      } catch (Exception ex) {
      }
      throw e;
    }
    // The previous statement is closed only after the query succeeded, and only when it is a
    // different object; the new statement then takes its place.
    if (statement != null && statement != st) {
      try {
        statement.close();
      } catch (Exception e) {
      }
    }
    this.statement = st;
    // Listeners learn of the new contents once resultSet and statement both refer to the new
    // objects.
    fireRowSetEvent(ROWSET_CHANGED);
  }

  public void execute(Connection connection) throws SQLException {
    // Installs the caller's connection before executing, so getConnection() returns it instead of
    // opening one. It also skips the settings getConnection would apply, and close() will close it
    // later.
    this.connection = connection;
    execute();
  }

  public String getCommand() {
    return command;
  }

  public String getDataSourceName() {
    return dataSourceName;
  }

  public boolean getEscapeProcessing() {
    return escapeProcessing;
  }

  /**
   * Reports the live statement's limit when one exists, otherwise the stored value, with the unset
   * -1 shown as 0. For example, setMaxFieldSize(256) before execute() makes this return 256.
   */
  public int getMaxFieldSize() throws SQLException {
    if (statement != null)
      return statement.getMaxFieldSize();
    if (maxFieldSize >= 0)
      return maxFieldSize;
    return 0;
  }

  /**
   * Same precedence as getMaxFieldSize: statement first, then the stored value, then 0.
   */
  public int getMaxRows() throws SQLException {
    if (statement != null)
      return statement.getMaxRows();
    if (maxRows >= 0)
      return maxRows;
    return 0;
  }

  public String getPassword() {
    return password;
  }

  /**
   * Same precedence: the live statement's timeout in seconds, else the stored value, else 0.
   */
  public int getQueryTimeout() throws SQLException {
    if (statement != null)
      return statement.getQueryTimeout();
    if (queryTimeout >= 0)
      return queryTimeout;
    return 0;
  }

  public Map getTypeMap() throws SQLException {
    // An open connection's own map takes precedence over the stored one; getConnection copies the
    // stored map onto each new connection.
    if (connection != null)
      return connection.getTypeMap();
    return typeMap;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void addRowSetListener(RowSetListener listener) {
    // Duplicates are allowed. Adding a listener twice makes it receive each event twice, and one
    // removeRowSetListener call removes a single copy.
    if (listeners == null) listeners = new Vector();
    listeners.addElement(listener);
  }

  public void removeRowSetListener(RowSetListener listener) {
    if (listeners != null)
      listeners.remove(listener);
  }

  public void clearParameters() throws SQLException {
    // Clears the bindings of an existing prepared statement as well as the stored slots; a plain
    // Statement has no bindings to clear.
    if (statement instanceof PreparedStatement)
      ((PreparedStatement) statement).clearParameters();
    params.removeAllElements();
  }

  public void setArray(int i, Array x) {
    storeParam(i, x);
  }

  public void setUnicodeStream(int parameterIndex, InputStream x, int length) {
    // Stream parameters are stored as [stream, length, tag] so that execute() can tell the three
    // stream kinds apart by the tag.
    Object[] objs = new Object[3];
    objs[0] = x;
    objs[1] = new Integer(length);
    objs[2] = UNICODE_STREAM_TYPE;
    storeParam(parameterIndex, objs);
  }

  public void setBinaryStream(int parameterIndex, InputStream x, int length) {
    Object[] objs = new Object[3];
    objs[0] = x;
    objs[1] = new Integer(length);
    objs[2] = BINARY_STREAM_TYPE;
    storeParam(parameterIndex, objs);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, int length) {
    Object[] objs = new Object[3];
    objs[0] = x;
    objs[1] = new Integer(length);
    objs[2] = ASCII_STREAM_TYPE;
    storeParam(parameterIndex, objs);
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) {
    storeParam(parameterIndex, x);
  }

  public void setBlob(int i, Blob x) {
    storeParam(i, x);
  }

  public void setBoolean(int parameterIndex, boolean x) {
    // Primitives are boxed and later bound with setObject, which leaves the SQL type choice to the
    // driver.
    storeParam(parameterIndex, new Boolean(x));
  }

  public void setByte(int parameterIndex, byte x) {
    storeParam(parameterIndex, new Byte(x));
  }

  public void setBytes(int parameterIndex, byte[] x) {
    // The array is stored as given, so its contents at execute() time are what gets bound.
    storeParam(parameterIndex, x);
  }

  public void setCharacterStream(int parameterIndex, Reader reader, int length) {
    // Stored as [reader, length]; execute() recognises this shape by the Reader in the first
    // entry.
    Object[] objs = new Object[2];
    objs[0] = reader;
    objs[1] = new Integer(length);
    storeParam(parameterIndex, objs);
  }

  public void setClob(int i, Clob x) {
    storeParam(i, x);
  }

  public void setCommand(String sql) throws SQLException {
    // Changing the command drops the old statement and every stored slot, so parameters must be
    // set again after this call. The command is assigned first, so if close throws, the new
    // command is kept while the statement field and parameters stay as they were.
    command = sql;
    if (statement != null) statement.close();
    statement = null;
    params.removeAllElements();
  }

  public void setConcurrency(int concurrency) {
    this.concurrency = concurrency;
  }

  public void setDataSourceName(String name) {
    // Clearing url makes getConnection use the JNDI lookup; a connection that is already open is
    // not affected.
    this.dataSourceName = name;
    url = null;
  }

  public void setDate(int parameterIndex, Date x) {
    storeParam(parameterIndex, x);
  }

  public void setDate(int parameterIndex, Date x, Calendar cal) {
    // Stored as [date, calendar]. A null cal still yields a two-entry array, which execute()
    // cannot type and rejects.
    Object[] objs = new Object[2];
    objs[0] = x;
    objs[1] = cal;
    storeParam(parameterIndex, objs);
  }

  public void setDouble(int parameterIndex, double x) {
    storeParam(parameterIndex, new Double(x));
  }

  public void setEscapeProcessing(boolean enable) {
    escapeProcessing = enable;
  }

  public void setFloat(int parameterIndex, float x) {
    storeParam(parameterIndex, new Float(x));
  }

  public void setInt(int parameterIndex, int x) {
    storeParam(parameterIndex, new Integer(x));
  }

  public void setLong(int parameterIndex, long x) {
    storeParam(parameterIndex, new Long(x));
  }

  public void setMaxFieldSize(int max) {
    maxFieldSize = max;
  }

  public void setMaxRows(int max) {
    maxRows = max;
  }

  public void setNull(int paramIndex, int sqlType, String typeName) {
    // The null first entry is what makes execute() call the three-argument setNull with this type
    // name.
    Object[] objs = new Object[3];
    objs[0] = null;
    objs[1] = new Integer(sqlType);
    objs[2] = typeName;
    storeParam(paramIndex, objs);
  }

  public void setNull(int paramIndex, int sqlType) {
    // [null, sqlType] binds through the two-argument setNull.
    Object[] objs = new Object[2];
    objs[0] = null;
    objs[1] = new Integer(sqlType);
    storeParam(paramIndex, objs);
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType) {
    // Stored as [x, type]. If x is null, this matches the setNull shape and binds as setNull(k,
    // type).
    Object[] objs = new Object[2];
    objs[0] = x;
    objs[1] = new Integer(targetSqlType);
    storeParam(parameterIndex, objs);
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) {
    // Stored as [x, type, scale], bound by the two-Number branch in execute().
    Object[] objs = new Object[3];
    objs[0] = x;
    objs[1] = new Integer(targetSqlType);
    objs[2] = new Integer(scale);
    storeParam(parameterIndex, objs);
  }

  public void setObject(int parameterIndex, Object x) {
    // Stored as a plain value and bound with setObject(k, x).
    storeParam(parameterIndex, x);
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setQueryTimeout(int seconds) {
    queryTimeout = seconds;
  }

  public void setReadOnly(boolean readOnly) throws SQLException {
    // Stored for future connections and applied at once to an open one. getConnection always
    // applies it, so the default false is also pushed to each new connection.
    this.readOnly = readOnly;
    if (connection != null)
      connection.setReadOnly(readOnly);
  }

  public void setRef(int i, Ref x) {
    storeParam(i, x);
  }

  public void setShort(int parameterIndex, short x) {
    storeParam(parameterIndex, new Short(x));
  }

  public void setString(int parameterIndex, String x) {
    storeParam(parameterIndex, x);
  }

  public void setTime(int parameterIndex, Time x) {
    storeParam(parameterIndex, x);
  }

  public void setTime(int parameterIndex, Time x, Calendar cal) {
    Object[] objs = new Object[2];
    objs[0] = x;
    objs[1] = cal;
    storeParam(parameterIndex, objs);
  }

  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) {
    Object[] objs = new Object[2];
    objs[0] = x;
    objs[1] = cal;
    storeParam(parameterIndex, objs);
  }

  public void setTimestamp(int parameterIndex, Timestamp x) {
    storeParam(parameterIndex, x);
  }

  public int getTransactionIsolation() {
    // An unset value (-1) is reported as READ_COMMITTED. getConnection does not apply that level,
    // so the connection keeps whatever level the driver gives it.
    if (transactionIsolation == -1) return Connection.TRANSACTION_READ_COMMITTED;
    return transactionIsolation;
  }

  public void setTransactionIsolation(int isolation) throws SQLException {
    // Stored for future connections and pushed to an open one; a driver rejection throws after the
    // field has already changed.
    this.transactionIsolation = isolation;
    if (connection != null)
      connection.setTransactionIsolation(isolation);
  }

  public void setType(int type) {
    // Takes effect at the next execute(); getType() reads the open result set instead.
    this.resultSetType = type;
  }

  public void setTypeMap(Map map) throws SQLException {
    // Stored and, with a connection open, applied to it straight away.
    this.typeMap = map;
    if (connection != null)
      connection.setTypeMap(map);
  }

  public String getUrl() throws SQLException {
    // With a connection open, the URL comes from its metadata, so a connection obtained through a
    // data source or through execute(Connection) still reports one.
    if (connection == null)
      return url;
    return connection.getMetaData().getURL();
  }

  public void setUrl(String url) {
    // Clearing dataSourceName makes getConnection use DriverManager with this URL.
    this.url = url;
    this.dataSourceName = null;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public Object[] getParams() {
    // Vector.toArray returns a new array, so changing it does not alter the stored slots, though
    // the elements themselves are shared.
    return params.toArray();
  }

  public Connection getConnection() throws SQLException {
    // Returns an existing connection unchanged, without reapplying settings. Otherwise it opens
    // one through JNDI when dataSourceName is set, or through DriverManager when only url is set;
    // with neither, it returns null.
    if (connection != null) return connection;
    if (dataSourceName != null) {
      try {
        InitialContext jndi = new InitialContext();
        DataSource ds = (DataSource) jndi.lookup(dataSourceName);
        // A null username uses the data source's default credentials; otherwise username and
        // password are passed together.
        if (username == null)
          connection = ds.getConnection();
        else
          connection = ds.getConnection(username, password);
      } catch (NamingException e) {
        // JNDI failures are rethrown as SQLException carrying the naming message, since the method
        // may throw only that type.
        throw new SQLException("[JdbcRowSet]Unable to connect to JNDI - " + e.getMessage(), "S1000");
      }
    } else if (url != null)
      connection = DriverManager.getConnection(url, username, password);
    // Settings recorded before the connection existed are applied now: isolation and type map only
    // when they were set, read-only always.
    if (connection != null) {
      if (transactionIsolation != -1)
        connection.setTransactionIsolation(transactionIsolation);
      if (typeMap != null)
        connection.setTypeMap(typeMap);
      connection.setReadOnly(readOnly);
    }
    return connection;
  }

  /**
   * Decodes the stored slots onto pst with the same rules as the binding loop in execute(): slot i
   * binds parameter i+1, plain values go through setObject, and Object[] entries are read by their
   * length and element types.
   */
  private void bindParams(PreparedStatement pst) throws SQLException {
    Object[] ary = getParams();
    for (int i = 0; i < ary.length; i++) {
      Object o = ary[i];
      if (!(o instanceof Object[])) {
        pst.setObject(i + 1, o);
      } else {
        Object[] objs = (Object[]) o;
        int len = objs.length;
        Object arg0 = objs[0];
        Object arg1 = objs[1];
        if (len == 2) {
          if (arg0 == null) {
            pst.setNull(i + 1, ((Number) arg1).intValue());
          } else if (arg0 instanceof Date || arg0 instanceof Time || arg0 instanceof Timestamp) {
            if (arg1 instanceof Calendar) {
              if (arg0 instanceof Time)
                pst.setTime(i + 1, (Time) arg0, (Calendar) arg1);
              else if (arg0 instanceof Timestamp)
                pst.setTimestamp(i + 1, (Timestamp) arg0, (Calendar) arg1);
              else
                pst.setDate(i + 1, (Date) arg0, (Calendar) arg1);
            } else if (arg1 instanceof Number)
              pst.setObject(i + 1, arg0, ((Number) arg1).intValue());
            else
              throw new SQLException("Unable to deduce param type", "S1000");
          } else if (arg0 instanceof Reader) {
            pst.setCharacterStream(i + 1, (Reader) arg0, ((Number) arg1).intValue());
          } else if (arg1 instanceof Number) {
            pst.setObject(i + 1, arg0, ((Number) arg1).intValue());
          }
        } else if (len == 3) {
          Object arg2 = objs[2];
          if (arg0 == null) {
            pst.setNull(i + 1, ((Number) arg1).intValue(), (String) arg2);
          } else if (arg0 instanceof InputStream) {
            int localLen = ((Number) arg1).intValue();
            switch (((Number) arg2).intValue()) {
              case 0:
                pst.setUnicodeStream(i + 1, (InputStream) arg0, localLen);
                break;
              case 1:
                pst.setBinaryStream(i + 1, (InputStream) arg0, localLen);
                break;
              case 2:
                pst.setAsciiStream(i + 1, (InputStream) arg0, localLen);
                break;
              default:
                throw new SQLException("Unable to deduce parameter type", "S1000");
            }
          } else if (arg1 instanceof Number && arg2 instanceof Number) {
            pst.setObject(i + 1, arg0, ((Number) arg1).intValue(), ((Number) arg2).intValue());
          } else
            throw new SQLException("Unable to deduce param type", "S1000");
        }
      }
    }
  }

  /**
   * Stores parameter i (1-based) at slot i-1, padding the list with null slots when needed. For
   * example, on an empty list storeParam(3, x) gives [null, null, x]. Setting the same index again
   * replaces the value, and the list never shrinks here. An index of 0 or less makes setElementAt
   * throw ArrayIndexOutOfBoundsException.
   */
  private void storeParam(int i, Object x) {
    if (i > params.size())
      params.setSize(i);
    params.setElementAt(x, i - 1);
  }

  private void fireRowSetEvent(int action) {
    if (listeners != null && listeners.size() > 0) {
      // All listeners share one event object. The loop runs over a clone, so a listener may add or
      // remove listeners during dispatch without disturbing this loop; the change applies from the
      // next event on.
      RowSetEvent evt = new RowSetEvent(this);
      Vector list = (Vector) listeners.clone();
      int len = list.size();
      for (int i = 0; i < len; i++) {
        RowSetListener listener = (RowSetListener) list.elementAt(i);
        // A listener that throws stops neither the other listeners nor the row-set operation. Its
        // stack trace goes to the DriverManager log writer when one is set and is dropped
        // otherwise.
        try {
          switch (action) {
            case CURSOR_MOVED:
              listener.cursorMoved(evt);
              break;
            case ROW_CHANGED:
              listener.rowChanged(evt);
              break;
            case ROWSET_CHANGED:
              listener.rowSetChanged(evt);
          }
        } catch (Exception ex) {
          PrintWriter out = DriverManager.getLogWriter();
          if (out != null) ex.printStackTrace(out);
        }
      }
    }
  }

    /**
     * The later ResultSet methods follow the same pattern: guard, then forward, with no listener
     * event.
     */
    public URL getURL(int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getURL(columnIndex);
    }

    public URL getURL(String columnLabel) throws SQLException {
        checkResultSet();
        return resultSet.getURL(columnLabel);
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        checkResultSet();
        resultSet.updateArray(columnIndex, x);
    }

    public void updateArray(String columnLabel, Array x) throws SQLException {
        checkResultSet();
        resultSet.updateArray(columnLabel, x);
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        checkResultSet();
        resultSet.updateBlob(columnIndex, x);
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        checkResultSet();
        resultSet.updateBlob(columnLabel, x);
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        checkResultSet();
        resultSet.updateClob(columnIndex, x);
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        checkResultSet();
        resultSet.updateClob(columnLabel, x);
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        checkResultSet();
        resultSet.updateRef(columnIndex, x);
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        checkResultSet();
        resultSet.updateRef(columnLabel, x);
    }

  /**
   * Reads holdability from the result set rather than from the statement or connection, so it too
   * requires execute() first.
   */
  public int getHoldability() throws SQLException {
    checkResultSet();
    return resultSet.getHoldability();
  }

  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getNCharacterStream(columnIndex);
  }

  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    checkResultSet();
    return resultSet.getNCharacterStream(columnLabel);
  }

  public NClob getNClob(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getNClob(columnIndex);
  }

  public NClob getNClob(String columnLabel) throws SQLException {
    checkResultSet();
    return resultSet.getNClob(columnLabel);
  }

  public String getNString(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getNString(columnIndex);
  }

  public String getNString(String columnLabel) throws SQLException {
    checkResultSet();
    return resultSet.getNString(columnLabel);
  }

  public RowId getRowId(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getRowId(columnIndex);
  }

  public RowId getRowId(String columnLabel) throws SQLException {
    checkResultSet();
    return resultSet.getRowId(columnLabel);
  }

  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    checkResultSet();
    return resultSet.getSQLXML(columnIndex);
  }

  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    checkResultSet();
    return resultSet.getSQLXML(columnLabel);
  }

  /**
   * The typed getObject passes the Class through, so the conversion is done by the driver.
   */
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    checkResultSet();
    return resultSet.getObject(columnIndex, type);
  }

  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    checkResultSet();
    return resultSet.getObject(columnLabel, type);
  }

  public boolean isClosed() throws SQLException {
    // Before the first execute() and after close(), resultSet is null, so the row set counts as
    // closed then.
    return resultSet == null || resultSet.isClosed();
  }

  public boolean isWrapperFor(Class<?> iface) {
    // True for this class and any superclass or interface it implements, such as RowSet.class or
    // ResultSet.class. It does not look into the wrapped result set.
    return iface.isAssignableFrom(getClass());
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Returns this row set itself when isWrapperFor agrees; the wrapped ResultSet is never
    // returned.
    if (isWrapperFor(iface))
      return (T) this;
    throw new SQLException("[JdbcRowSet]" + getClass().getName() + " does not implement " + iface.getName() + ".", "S1000");
  }

  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
    checkResultSet();
    resultSet.updateAsciiStream(columnIndex, x);
  }

  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
    checkResultSet();
    resultSet.updateAsciiStream(columnLabel, x);
  }

  /**
   * Long-length column updates go straight to the result set, whereas the long-length parameter
   * setters below narrow the length to int.
   */
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateAsciiStream(columnIndex, x, length);
  }

  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateAsciiStream(columnLabel, x, length);
  }

  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
    checkResultSet();
    resultSet.updateBinaryStream(columnIndex, x);
  }

  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
    checkResultSet();
    resultSet.updateBinaryStream(columnLabel, x);
  }

  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateBinaryStream(columnIndex, x, length);
  }

  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateBinaryStream(columnLabel, x, length);
  }

  public void updateBlob(int columnIndex, InputStream x) throws SQLException {
    checkResultSet();
    resultSet.updateBlob(columnIndex, x);
  }

  public void updateBlob(String columnLabel, InputStream x) throws SQLException {
    checkResultSet();
    resultSet.updateBlob(columnLabel, x);
  }

  public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateBlob(columnIndex, x, length);
  }

  public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateBlob(columnLabel, x, length);
  }

  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
    checkResultSet();
    resultSet.updateCharacterStream(columnIndex, x);
  }

  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
    checkResultSet();
    resultSet.updateCharacterStream(columnLabel, x);
  }

  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateCharacterStream(columnIndex, x, length);
  }

  public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateCharacterStream(columnLabel, x, length);
  }

  public void updateClob(int columnIndex, Reader x) throws SQLException {
    checkResultSet();
    resultSet.updateClob(columnIndex, x);
  }

  public void updateClob(String columnLabel, Reader x) throws SQLException {
    checkResultSet();
    resultSet.updateClob(columnLabel, x);
  }

  public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateClob(columnIndex, x, length);
  }

  public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateClob(columnLabel, x, length);
  }

  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
    checkResultSet();
    resultSet.updateNCharacterStream(columnIndex, x);
  }

  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
    checkResultSet();
    resultSet.updateNCharacterStream(columnLabel, x);
  }

  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateNCharacterStream(columnIndex, x, length);
  }

  public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateNCharacterStream(columnLabel, x, length);
  }

  public void updateNClob(int columnIndex, NClob x) throws SQLException {
    checkResultSet();
    resultSet.updateNClob(columnIndex, x);
  }

  public void updateNClob(String columnLabel, NClob x) throws SQLException {
    checkResultSet();
    resultSet.updateNClob(columnLabel, x);
  }

  public void updateNClob(int columnIndex, Reader x) throws SQLException {
    checkResultSet();
    resultSet.updateNClob(columnIndex, x);
  }

  public void updateNClob(String columnLabel, Reader x) throws SQLException {
    checkResultSet();
    resultSet.updateNClob(columnLabel, x);
  }

  public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateNClob(columnIndex, x, length);
  }

  public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
    checkResultSet();
    resultSet.updateNClob(columnLabel, x, length);
  }

  public void updateNString(int columnIndex, String x) throws SQLException {
    checkResultSet();
    resultSet.updateNString(columnIndex, x);
  }

  public void updateNString(String columnLabel, String x) throws SQLException {
    checkResultSet();
    resultSet.updateNString(columnLabel, x);
  }

  public void updateRowId(int columnIndex, RowId x) throws SQLException {
    checkResultSet();
    resultSet.updateRowId(columnIndex, x);
  }

  public void updateRowId(String columnLabel, RowId x) throws SQLException {
    checkResultSet();
    resultSet.updateRowId(columnLabel, x);
  }

  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
    checkResultSet();
    resultSet.updateSQLXML(columnIndex, x);
  }

  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
    checkResultSet();
    resultSet.updateSQLXML(columnLabel, x);
  }

  /**
   * Parameters are bound by index in execute(), so parameter names are not supported.
   */
  private static SQLException namedParameter() {
    // SQLFeatureNotSupportedException extends SQLException, so it fits each named setter's throws
    // clause.
    return new SQLFeatureNotSupportedException("[JdbcRowSet]Named parameters are not supported.", "0A000");
  }

  public void setAsciiStream(int parameterIndex, InputStream x) {
    // Without a length, the stream is stored as a plain value, so execute() binds it through
    // setObject rather than setAsciiStream. The [stream, length, tag] encoding is used only when a
    // length is given.
    storeParam(parameterIndex, x);
  }

  public void setBinaryStream(int parameterIndex, InputStream x) {
    storeParam(parameterIndex, x);
  }

  public void setCharacterStream(int parameterIndex, Reader reader) {
    storeParam(parameterIndex, reader);
  }

  public void setBlob(int parameterIndex, InputStream inputStream) {
    // Stored as a plain value and bound with setObject, like the other length-free stream setters.
    storeParam(parameterIndex, inputStream);
  }

  public void setBlob(int parameterIndex, InputStream inputStream, long length) {
    // With a length, the blob stream takes the binary-stream encoding [stream, length, 1]. The
    // long length is narrowed by the int cast, which keeps only its low 32 bits.
    setBinaryStream(parameterIndex, inputStream, (int) length);
  }

  public void setClob(int parameterIndex, Reader reader) {
    storeParam(parameterIndex, reader);
  }

  public void setClob(int parameterIndex, Reader reader, long length) {
    // Reuses the [reader, length] shape of setCharacterStream, with the long length narrowed to
    // int.
    setCharacterStream(parameterIndex, reader, (int) length);
  }

  public void setNCharacterStream(int parameterIndex, Reader value) {
    storeParam(parameterIndex, value);
  }

  public void setNCharacterStream(int parameterIndex, Reader value, long length) {
    // Same narrowing and shape as setClob with a length.
    setCharacterStream(parameterIndex, value, (int) length);
  }

  public void setNClob(int parameterIndex, NClob value) {
    // An NClob object is stored as a plain value and bound with setObject.
    storeParam(parameterIndex, value);
  }

  public void setNClob(int parameterIndex, Reader reader) {
    storeParam(parameterIndex, reader);
  }

  public void setNClob(int parameterIndex, Reader reader, long length) {
    // Same [reader, length] shape, so execute() binds it with setCharacterStream rather than an
    // NClob-specific setter.
    setCharacterStream(parameterIndex, reader, (int) length);
  }

  public void setNString(int parameterIndex, String value) {
    storeParam(parameterIndex, value);
  }

  public void setRowId(int parameterIndex, RowId x) {
    // RowId, SQLXML and URL values are stored as plain values and left to setObject in execute().
    storeParam(parameterIndex, x);
  }

  public void setSQLXML(int parameterIndex, SQLXML xmlObject) {
    storeParam(parameterIndex, xmlObject);
  }

  public void setURL(int parameterIndex, URL x) {
    storeParam(parameterIndex, x);
  }

  public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
    // Each setter that names its parameter throws the shared not-supported exception without
    // storing anything, so the positional slots are unaffected.
    throw namedParameter();
  }

  public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
    throw namedParameter();
  }

  public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
    throw namedParameter();
  }

  public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
    throw namedParameter();
  }

  public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
    throw namedParameter();
  }

  public void setBlob(String parameterName, Blob x) throws SQLException {
    throw namedParameter();
  }

  public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
    throw namedParameter();
  }

  public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
    throw namedParameter();
  }

  public void setBoolean(String parameterName, boolean x) throws SQLException {
    throw namedParameter();
  }

  public void setByte(String parameterName, byte x) throws SQLException {
    throw namedParameter();
  }

  public void setBytes(String parameterName, byte[] x) throws SQLException {
    throw namedParameter();
  }

  public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
    throw namedParameter();
  }

  public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
    throw namedParameter();
  }

  public void setClob(String parameterName, Clob x) throws SQLException {
    throw namedParameter();
  }

  public void setClob(String parameterName, Reader reader) throws SQLException {
    throw namedParameter();
  }

  public void setClob(String parameterName, Reader reader, long length) throws SQLException {
    throw namedParameter();
  }

  public void setDate(String parameterName, Date x) throws SQLException {
    throw namedParameter();
  }

  public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
    throw namedParameter();
  }

  public void setDouble(String parameterName, double x) throws SQLException {
    throw namedParameter();
  }

  public void setFloat(String parameterName, float x) throws SQLException {
    throw namedParameter();
  }

  public void setInt(String parameterName, int x) throws SQLException {
    throw namedParameter();
  }

  public void setLong(String parameterName, long x) throws SQLException {
    throw namedParameter();
  }

  public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
    throw namedParameter();
  }

  public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
    throw namedParameter();
  }

  public void setNClob(String parameterName, NClob value) throws SQLException {
    throw namedParameter();
  }

  public void setNClob(String parameterName, Reader reader) throws SQLException {
    throw namedParameter();
  }

  public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
    throw namedParameter();
  }

  public void setNString(String parameterName, String value) throws SQLException {
    throw namedParameter();
  }

  public void setNull(String parameterName, int sqlType) throws SQLException {
    throw namedParameter();
  }

  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
    throw namedParameter();
  }

  public void setObject(String parameterName, Object x) throws SQLException {
    throw namedParameter();
  }

  public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
    throw namedParameter();
  }

  public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
    throw namedParameter();
  }

  public void setRowId(String parameterName, RowId x) throws SQLException {
    throw namedParameter();
  }

  public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
    throw namedParameter();
  }

  public void setShort(String parameterName, short x) throws SQLException {
    throw namedParameter();
  }

  public void setString(String parameterName, String x) throws SQLException {
    throw namedParameter();
  }

  public void setTime(String parameterName, Time x) throws SQLException {
    throw namedParameter();
  }

  public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
    throw namedParameter();
  }

  public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
    throw namedParameter();
  }

  public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
    throw namedParameter();
  }
}
