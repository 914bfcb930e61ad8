/*
 * Declares the creation methods for every connection-specific object the driver builds:
 * connections and sessions, statements and cursors, result sets and row sets, CLOBs and BLOBs, SQL
 * exceptions and warnings, and XA-capable pooled connections. Code that depends only on this
 * interface gets these objects without naming a concrete class.
 */
package com.inet.ora;

import java.io.InputStream;
import java.io.Reader;
import java.net.Socket;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * Factory interface for all connection specific objects
 */

public interface OraConnectionFactory {

  public OraConnection getDefaultConnection();

  /**
   * Takes an already created Socket together with the driver and connection properties and returns
   * the connection built on it; failures surface as SQLException.
   */
  public OraConnection connect( OraDriver driver, Properties props, Socket socket) throws SQLException;
  public OraBaseMetaData createSessionAdapter( OraConnection connection );
  public OraStatement2 createCursor( OraConnection connection );
  /**
   * The statement creators that receive SQL text up front declare SQLException, while createCursor
   * takes only the connection and declares none.
   */
  public OraPreparedStatement2 createPreparedStatement( OraConnection connection, String query) throws SQLException;
  public OraCallableStatement createCallableStatement( OraConnection connection, String query) throws SQLException;
  public ParamParser createPlainStatement( OraConnection connection, String query) throws SQLException;
  public OraResultSet2 getPoolFactory();
  /**
   * Result sets are built from a cursor plus its column buffer and cached statement information,
   * the same three inputs that executeQuery and executeStatement take below.
   */
  public OraResultSet2 createResultSet( OraStatement2 cursor, ColumnBuffer columnBuffer, CachedStatement cachedInfo);
  public ColumnMetaData createTransactionHandle(OraConnection connection, ColumnBuffer columnBuffer);
  
  /**
   * The CLOB creators mirror the OraClob constructors: empty, from a String, bytes or chars, from
   * an InputStream with or without a length, and from a Reader with or without a length; the
   * stream variants declare IOException and the reader variants SQLException, as those
   * constructors do.
   */
  public java.sql.Clob createEmptyClob();
  public java.sql.Clob createClob( OraConnection connection, byte[] bytesInFormat, String encoding, String xmlEncoding, byte[] doctype );
  public java.sql.Clob createClobFromString( String string);
  public java.sql.Clob createClobFromBytes( byte[] bytes);
  public java.sql.Clob createClobFromChars( char[] array);
  public java.sql.Clob createClobFromStream( InputStream is ) throws java.io.IOException;
  public java.sql.Clob createClobFromStreamLength( InputStream is, int length ) throws java.io.IOException;
  public java.sql.Clob createClobFromReader( Reader r ) throws SQLException;
  public java.sql.Clob createClobFromReaderLength( Reader r, int length ) throws SQLException;

  /**
   * Among the BLOB creators only the stream variant takes a length and declares IOException.
   */
  public java.sql.Blob createBlob( OraConnection connection, byte[] bytesInFormat, String encoding, String name, byte[] doctype );
  public Blob createBlobForBytes( OraConnection connection, byte[] sql );
  public java.sql.Blob createBlobFromStream( InputStream is, int length ) throws java.io.IOException;
  public java.sql.Blob createBlobFromBytes( byte[] bytes);
  public java.sql.Blob createBlobFromString( String string);
  public java.sql.Blob createEmptyBlob();

  public ScrollableRowSet createResultHolder();
  public ScrollableRowSet executeQuery( OraStatement2 cursor, ColumnBuffer info, CachedStatement cachedInfo) throws SQLException;
  /**
   * executeCallStatement returns an UpdatableRowSet rather than a ScrollableRowSet and also takes
   * a check flag and the ParamParser for the call.
   */
  public ScrollableRowSet executeStatement( OraStatement2 cursor, ColumnBuffer info, CachedStatement cachedInfo, Vector args, String strSQL) throws SQLException;
  public UpdatableRowSet executeCallStatement( OraStatement2 cursor, ColumnBuffer info, CachedStatement cachedInfo, Vector args, String strSQL, boolean check, ParamParser parser) throws SQLException;

  public SavepointImpl createWarning( String message );
  public java.sql.SQLException toSQLException(Throwable ex);
  /**
   * The error builders range from a bare message up to message, SQL state and vendor code; OraClob
   * raises its position and write checks through createError and wraps an IOException from its
   * Reader copy through toSQLException.
   */
  public java.sql.SQLException createError(String message);
  public java.sql.SQLException createErrorWithState(String message, String state);
  public java.sql.SQLException createErrorWithCode(String message, String state, int code);

  /**
   * Connection variants also receive the OraConnection the error belongs to; OraXAConnection
   * raises its minimum-server-version error through createConnectionMessageError.
   */
  public java.sql.SQLException createConnectionError(OraConnection connection, Throwable ex);
  public java.sql.SQLException createConnectionMessageError(OraConnection connection, String message);
  public java.sql.SQLException createConnectionStateError(OraConnection connection, String message, String state);
  public java.sql.SQLException createConnectionCodeError(OraConnection connection, String message, String state, int code);
  /**
   * Wraps an existing connection and data source in an XA pooled connection; the OraXAConnection
   * constructor throws SQLException for servers below version 8160.
   */
  public OraXAConnection createPooledConnection(OraConnection connection, Properties props, XDataSource ds )  throws java.sql.SQLException;

}
