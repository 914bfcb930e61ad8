/*
 * Builds the driver's objects by calling one concrete constructor per factory method, so callers
 * depend only on ObjectFactory3 and its return types. The class holds no fields, and most methods
 * pass their arguments straight through. The exceptions are newClob, which may decode bytes first,
 * and the newSqlException overloads, which wrap a cause and hand the result to reportError for
 * logging through the connection's driver. The overloads of newStatement, newPreparedStatement and
 * newCallableStatement differ only in whether result set type and concurrency, or exec parameters,
 * are forwarded.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Properties;

/**
 * <p>
 * The default implementation of the factory for the objects of the driver.
 * </p>
 * 
 */
final class DefaultObjectFactory implements ObjectFactory3{

   public TdsCallableStatement newPreparedStatement( TdsConnection3 con, String q ) throws SQLException{
     return new TdsCallableStatement2( con, q );
  }

   public TdsConnection3 newConnection( TdsDriver driver ){
      return new TdsConnection( driver );
   }

   public TdsConnection3 newConnection( TdsSocket socket, Properties props, TdsDriver driver ) {
       return new TdsConnection( socket, props, driver );
   }

   public ColumnInfo newColumnInfo( TdsStatement2 statement ){
      return new TdsResultSet2( statement );
   }

   public TdsStatement2 newStatement(  TdsConnection3 connection  ) throws SQLException{
      return new TdsStatement( connection  );
   }
   
   public TdsPreparedStatement newCallableStatement( TdsConnection3 con, String q ) throws SQLException{
     return new ConcretePreparedStatement( con, q );
  }

   public TdsDatabaseMetaData3 newDatabaseMetaData( TdsDriver driver, TdsConnection3 connection ){
      return new TdsDatabaseMetaData( driver, connection );
   }

   public TdsResultSetMetaData newResultSetMetaData( TdsStatement2 statement, ColumnInfo columnInfo ){
      return new SimpleResultSetMetaData( statement, columnInfo );
   }

   public Blob newBlob( byte[] data ){
     return new BinaryData(data);
   }

   /**
    * For types 99, 231 and 239 the bytes are first decoded to a String with data.length/2 as the
    * character count, so 10 bytes give 5 characters and 7 bytes give 3, and the resulting TextData
    * gets true. Every other type keeps the raw bytes and gets false.
    */
   public Clob newClob( byte[] data, TdsConnection3 connection, int type) {
       switch( type ){
           case 99: // ntext
           case 231: // nvarchar
           case 239: // nchar
               String temp = connection.decodeChars(data, 0, data.length/2);
               return new TextData(temp, true);
           default:
               return new TextData(data, false);
       }
   }
   
   /**
    * Returns true only for 99, 231 and 239, the same set that newClob(byte[], ...) decodes.
    */
   protected static boolean isCharType( int type ){
       switch( type ){
           case 99: // ntext
           case 231: // nvarchar
           case 239: // nchar
               return true;
       }
       return false;
   }
   
   /**
    * <p>
    * The content of the stream is unknown, so it is read as a text stream.
    * </p>
    */
   public Clob newClob( InputStream inputStream, int length ) throws IOException{
       // isCharType(35) is always false because 35 is outside that set, so the reader-based
       // TextData always gets false here.
       return new TextData(new InputStreamReader( inputStream ), length, isCharType( 35 )); // text
   }

   /**
    * <p>
    * Wrap the InputStream into a Blob.
    * </p>
    */
   public Blob newBlob( InputStream inputStream ) throws IOException{
     // The length is taken from available(), the stream's estimate of the bytes readable without
     // blocking at this moment.
     return new BinaryData(inputStream, inputStream.available());
   }
   
   @Override
   public TdsStatement2 newStatement( TdsConnection3 tdsConnection, int rsType, int rsConcurrency ) throws SQLException{
       return new TdsStatement( tdsConnection, rsType, rsConcurrency );
   }
   
   @Override
   public TdsCallableStatement newPreparedStatement(TdsConnection3 tdsConnection, String nativeSql, int rsType, int rsConcurrency) throws SQLException{
       return new TdsCallableStatement2( tdsConnection, nativeSql, rsType, rsConcurrency );
   }
   
   @Override
   public TdsPreparedStatement newCallableStatement(TdsConnection3 tdsConnection, String nativeSql, int rsType, int rsConcurrency) throws SQLException{
       return new ConcretePreparedStatement( tdsConnection, nativeSql, rsType, rsConcurrency );
   }
   
   @Override
   public TdsXaConnection newDtcDataSource( DTCDataSource ds, Properties props ){
       return new DtcDataSourceImpl(ds, props);
   }
   
   @Override
   public TdsXAConnection newXDataSource( XDataSource ds, Properties props ){
       return new TdsXAConnection2(ds, props);
   }
   
   @Override
   public TdsSavepoint newUrl( String url ) {
       return new TdsSavepoint(url);
   }
   
   public ParameterMetaDataImpl newOutputParameters(TdsPreparedStatement stmt) throws SQLException{
       return new ParameterMetaDataImpl(stmt);
   }
   
   @Override
   public TdsPreparedStatement newCallableStatement( TdsConnection3 tdsConnection, String sql, int execParams ) throws SQLException {
       return new ConcretePreparedStatement( tdsConnection, sql, execParams );
   }

   /**
    * An existing TdsWrappedSQLException is returned as is and not reported again. An Error is
    * rethrown instead of returned. Any other Throwable is wrapped and logged.
    */
   @Override
   public SQLException newSqlException( TdsConnection3 connection, Throwable e ){
       if( e instanceof TdsWrappedSQLException){
           return (TdsWrappedSQLException)e;
       }
       if(e instanceof Error){
           throw (Error)e;
       }
       TdsWrappedSQLException ws = new TdsWrappedSQLException(e);
       reportError( connection, ws );
       return ws;
   }

   /**
    * The checks run in the same order as the two-argument form, so when e is already a
    * TdsWrappedSQLException, message and sqlState are ignored.
    */
   @Override
   public SQLException newSqlException( TdsConnection3 connection, String message, String sqlState, Throwable e ){
       if( e instanceof TdsWrappedSQLException){
           return (TdsWrappedSQLException)e;
       }
       if(e instanceof Error){
           throw (Error)e;
       }
       TdsWrappedSQLException ws = new TdsWrappedSQLException(message, sqlState, e);
       reportError( connection, ws );
       return ws;
   }

   	/**
   	 * Always builds a new exception carrying the server's error details and reports it, with no
   	 * check of an existing cause.
   	 */
   	@Override
	public SQLException newSqlException( TdsConnection3 connection, String message, String sqlState, int vendorCode, int majorCode, int minorCode, String sqlText, int line){
		TdsWrappedSQLException ws = new TdsWrappedSQLException(message, sqlState, vendorCode, majorCode, minorCode, sqlText, line);
		reportError( connection, ws );
		return ws;
	}

	@Override
	public SQLException newSqlException( TdsConnection3 connection, String message, String sqlState){
		TdsWrappedSQLException ws = new TdsWrappedSQLException(message, sqlState, null);
		reportError( connection, ws );
		return ws;
	}

	/**
	 * Logging is skipped when connection is null, so exceptions raised without a connection are
	 * only returned.
	 */
	private static void reportError( TdsConnection3 connection,	TdsWrappedSQLException ws ){
		if( connection != null ){
            connection.driver.logError( ws, connection );
		}
	}
}
