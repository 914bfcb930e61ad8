/*
 * Declares the factory methods the driver uses to obtain connections, statements, metadata, LOBs
 * and SQLExceptions, so the concrete classes are chosen inside an implementation such as
 * DefaultObjectFactory. Code such as TdsResultSetMetaData.checkColumnIndex calls these methods
 * through the static TdsDriver.connectionFactory rather than constructing the objects itself.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This is a factory interface for the objects of the driver, such as connections, statements,
 * meta data, LOBs and exceptions.
 * 
 */
interface ObjectFactory3 {

   /**
    * Note the return types: newPreparedStatement yields a TdsCallableStatement and
    * newCallableStatement a TdsPreparedStatement. Implementations must keep these pairings because
    * callers are typed against them.
    */
   public TdsCallableStatement newPreparedStatement( TdsConnection3 con, String q ) throws SQLException;

   public TdsConnection3 newConnection( TdsDriver driver );

   public TdsConnection3 newConnection( TdsSocket socket, Properties props, TdsDriver driver ) ;

   public ColumnInfo newColumnInfo( TdsStatement2 statement );

   public TdsStatement2 newStatement( TdsConnection3 connection ) throws SQLException;

   public TdsPreparedStatement newCallableStatement( TdsConnection3 con, String q ) throws SQLException;

   public TdsDatabaseMetaData3 newDatabaseMetaData( TdsDriver driver, TdsConnection3 connection );

   public TdsResultSetMetaData newResultSetMetaData( TdsStatement2 statement, ColumnInfo columnInfo );

   /**
    * type selects how the bytes are read. In DefaultObjectFactory, 99, 231 and 239 are decoded
    * through the connection, and every other value is kept as raw bytes.
    */
   public Clob newClob( byte[] data, TdsConnection3 connection, int type );

   public ParameterMetaDataImpl newOutputParameters(TdsPreparedStatement stmt) throws SQLException;

   public TdsPreparedStatement newCallableStatement(TdsConnection3 connection, String sql, int execParams) throws SQLException;

   /**
    * connection may be null and is used only for error logging. DefaultObjectFactory returns a
    * cause that is already a TdsWrappedSQLException unchanged and rethrows an Error.
    */
   public SQLException newSqlException( TdsConnection3 connection, Throwable e);
   
   public SQLException newSqlException( TdsConnection3 connection, String message, String sqlState);

   public SQLException newSqlException( TdsConnection3 connection, String message, String sqlState, Throwable cause);

   public SQLException newSqlException( TdsConnection3 connection, String message, String sqlState, int vendorCode, int majorCode, int minorCode, String sqlText, int line);

   public Clob newClob( InputStream inputStream, int length ) throws IOException;

   public Blob newBlob( InputStream inputStream ) throws IOException;

   public Blob newBlob( byte[] data );

   public TdsStatement2 newStatement( TdsConnection3 tdsConnection, int rsType, int rsConcurrency ) throws SQLException;

   public TdsCallableStatement newPreparedStatement( TdsConnection3 tdsConnection, String nativeSql, int rsType, int rsConcurrency) throws SQLException;

   public TdsPreparedStatement newCallableStatement( TdsConnection3 tdsConnection, String nativeSql, int rsType, int rsConcurrency) throws SQLException;

   public TdsXaConnection newDtcDataSource( DTCDataSource ds, Properties props );

   public TdsXAConnection newXDataSource( XDataSource ds, Properties props );

   public TdsSavepoint newUrl( String url );

}
