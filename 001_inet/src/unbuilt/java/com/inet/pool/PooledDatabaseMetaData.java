/*
 * Wraps the JDBC DatabaseMetaData of a pooled connection so that each call, except the two fixed
 * driver version getters, first asks the PoolConnection to confirm it is usable through checkValid
 * and only then reaches the underlying metadata object. Scalar answers such as flags, limits and
 * names are passed straight through. Calls that return a ResultSet mark the connection busy, query
 * the underlying metadata and, when the first attempt throws, let canRetry decide whether the same
 * call is made once more. Most of them also hand the result to PoolDriver.factory so it is wrapped
 * together with the connection. The connection, the driver version numbers and string, and the URL
 * when the connection carries one, are answered here rather than forwarded.
 */
package com.inet.pool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
*  MetaData-Wrapper for DatabaseMetaData. Handles SQLExceptions by letting the
*  pooled connection decide whether a call is repeated once.
*/
public abstract class  PooledDatabaseMetaData implements  DatabaseMetaData{
  
  /**
   * Pooled connection that owns this wrapper. Every forwarding method calls its checkValid first,
   * the ResultSet methods set and clear its busy flag and ask its canRetry, the factory receives
   * it alongside each wrapped result, and getConnection returns it.
   */
  PoolConnection connection;
  /**
   * Underlying driver metadata that supplies every forwarded answer. It is read from the field on
   * each call, including the retry inside a catch block, so a retry uses whatever object the field
   * holds at that moment.
   */
  DatabaseMetaData metaData;
  
  /**
   * Package-private, so only classes in com.inet.pool build this wrapper. Neither reference is
   * checked: a null connection fails with NullPointerException at the first checkValid call, and a
   * null metaData fails at the first delegation.
   */
  PooledDatabaseMetaData( PoolConnection connection, DatabaseMetaData metaData ){
    this.connection=connection;
    this.metaData=metaData;
  }
  
  /**
   * @see java.sql.DatabaseMetaData#allProceduresAreCallable()
   */
  public boolean allProceduresAreCallable() throws SQLException{
    // Pattern shared by all scalar methods: validate the connection, then delegate. There is no
    // busy flag and no retry here, so any SQLException from checkValid or from the underlying call
    // reaches the caller unchanged.
    connection.checkValid();
    return metaData.allProceduresAreCallable();
  }

  /**
   * @see java.sql.DatabaseMetaData#allTablesAreSelectable()
   */
  public boolean allTablesAreSelectable() throws SQLException{
    connection.checkValid();
    return metaData.allTablesAreSelectable();
  }

  /**
   * @see java.sql.DatabaseMetaData#dataDefinitionCausesTransactionCommit()
   */
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException{
    connection.checkValid();
    return metaData.dataDefinitionCausesTransactionCommit();
  }

  /**
   * @see java.sql.DatabaseMetaData#dataDefinitionIgnoredInTransactions()
   */
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException{
    connection.checkValid();
    return metaData.dataDefinitionIgnoredInTransactions();
  }

  /**
   * @see java.sql.DatabaseMetaData#deletesAreDetected(int)
   */
  public boolean deletesAreDetected( int type ) throws SQLException{
    // The type argument reaches the underlying metadata as given; no range check on it happens in
    // this class.
    connection.checkValid();
    return metaData.deletesAreDetected( type );
  }

  /**
   * @see java.sql.DatabaseMetaData#doesMaxRowSizeIncludeBlobs()
   */
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException{
    connection.checkValid();
    return metaData.doesMaxRowSizeIncludeBlobs();
  }

  /**
   * @see java.sql.DatabaseMetaData#getBestRowIdentifier(String, String, String, int, boolean)
   */
  public ResultSet getBestRowIdentifier( String catalog, String schema, String table, int scope, boolean nullable ) throws SQLException{
    // checkValid runs before the try block, so an exception from it is neither retried nor affects
    // the busy flag, which is only touched once validation has passed.
    connection.checkValid();
    // busy stays true while the underlying query runs and its result is wrapped. The finally block
    // clears it on every exit path: normal return, rethrow, a successful retry or a retry that
    // throws again.
    try{connection.busy=true;
         // The raw ResultSet is passed to PoolDriver.factory.createPoolResultSet with this
         // connection and null as the second argument. The wrapped object, not the driver's own
         // result set, is what the caller receives.
         return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getBestRowIdentifier( catalog, schema, table, scope,nullable ));
       }catch( SQLException ex ){
         // At most one retry: the second call sits inside the catch block, so if it throws, that
         // new exception leaves the method directly and canRetry is not consulted again.
         if( connection.canRetry( ex ) )
         return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getBestRowIdentifier( catalog, schema, table, scope,nullable ));
         // When canRetry refuses, the original exception from the first attempt is the one the
         // caller sees.
         throw ex;
       }finally{
         // Cleared without looking at the previous value, so the flag is false after this method
         // returns whatever it was before the call.
         connection.busy=false;
       }
  }

  /**
   * @see java.sql.DatabaseMetaData#getCatalogSeparator()
   */
  public String getCatalogSeparator() throws SQLException{
    connection.checkValid();
    return metaData.getCatalogSeparator();
  }

  /**
   * @see java.sql.DatabaseMetaData#getCatalogTerm()
   */
  public String getCatalogTerm() throws SQLException{
    connection.checkValid();
    return metaData.getCatalogTerm();
  }

  /**
   * @see java.sql.DatabaseMetaData#getCatalogs()
   */
  public ResultSet getCatalogs() throws SQLException{
    // Traced example: the first getCatalogs call throws, canRetry returns true, the second call
    // succeeds. The result is wrapped and returned, the finally block sets busy to false, and the
    // caller never sees the first exception.
    connection.checkValid();
    try{connection.busy=true;
      // The retry expression below repeats this one exactly; a change to how the result is wrapped
      // has to be made in both places or the retried path will behave differently.
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getCatalogs());
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
        return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getCatalogs());
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getColumnPrivileges( String, String, String, String ) 
   */
  public ResultSet getColumnPrivileges( String catalog, String schema, String table, String columnNamePattern ) throws SQLException{
    // Same validate, mark busy, call, wrap and single retry sequence as getBestRowIdentifier; all
    // four arguments are forwarded unchanged on both attempts.
    connection.checkValid();
    try{connection.busy=true;
        return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getColumnPrivileges( catalog, schema, table,columnNamePattern ) );
      }catch( SQLException ex ){
        if( connection.canRetry( ex ) )
         return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getColumnPrivileges( catalog, schema, table,columnNamePattern ) );
        throw ex;
      }finally{
        connection.busy=false;
      }
  }

  /**
   * @see java.sql.DatabaseMetaData#getColumns(String,String,String,String)
   */
  public ResultSet getColumns( String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern ) throws SQLException{
    // The pattern arguments are not inspected or escaped here; they reach the underlying
    // getColumns exactly as given, on the first attempt and on the retry alike.
    connection.checkValid();
    try{connection.busy=true;
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getColumns( catalog,schemaPattern,tableNamePattern, columnNamePattern ));
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
         return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getColumns( catalog,schemaPattern,tableNamePattern, columnNamePattern ));
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getConnection()
   */
  public Connection getConnection() throws SQLException{
    // Returns the PoolConnection itself rather than asking the underlying metadata, so code that
    // walks from metadata back to its connection stays on the pooled object. The connection is
    // still validated first, so an invalid one raises instead of being handed out.
    connection.checkValid();
    return connection;
  }

  /**
   * @see java.sql.DatabaseMetaData#getCrossReference(String,String,String,String,String,String)
   */
  public ResultSet getCrossReference( String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable ) throws SQLException{
    // Six arguments, parent side then foreign side, are passed in the same order to both the first
    // attempt and the retry.
    connection.checkValid();
    try{connection.busy=true;
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getCrossReference(parentCatalog,parentSchema,parentTable,foreignCatalog,foreignSchema, foreignTable ));
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
        return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getCrossReference(parentCatalog,parentSchema,parentTable,foreignCatalog,foreignSchema, foreignTable ));
     throw ex;
    }finally{
     connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getDatabaseProductName()
   */
  public String getDatabaseProductName() throws SQLException{
    connection.checkValid();
    return metaData.getDatabaseProductName();
  }

  /**
   * @see java.sql.DatabaseMetaData#getDatabaseProductVersion()
   */
  public String getDatabaseProductVersion() throws SQLException{
    connection.checkValid();
    return metaData.getDatabaseProductVersion();
  }

  /**
   * @see java.sql.DatabaseMetaData#getDefaultTransactionIsolation()
   */
  public int getDefaultTransactionIsolation() throws SQLException{
    connection.checkValid();
    return metaData.getDefaultTransactionIsolation();
  }

  /** gets the driver's mayor-Version-number */
  public int getDriverMajorVersion(){return 1;}

  /** gets the driver's minor-version-number
   */
  public int getDriverMinorVersion(){return 30;}

  /**
   * @see java.sql.DatabaseMetaData#getDriverName()
   */
  public String getDriverName() throws SQLException{
    // Unlike getDriverVersion, the driver name is the underlying driver's own, not one composed in
    // this class.
    connection.checkValid();
    return metaData.getDriverName();
  }

  /**
   * @see java.sql.DatabaseMetaData#getDriverVersion()
   */
  public String getDriverVersion() throws SQLException{
    // Validation happens before any part of the string is built, so the underlying
    // getDriverVersion is never reached on an invalid connection.
    connection.checkValid();
    // Builds major, a dot, minor, then the underlying driver's version in parentheses. With an
    // underlying value of "9.2" the result is "1.30(9.2)". If the underlying value is null,
    // StringBuffer.append writes the text "null" between the parentheses.
    return new StringBuffer().append( getDriverMajorVersion() )
                             .append(".")
                             .append( getDriverMinorVersion() )
                             .append('(')
                             .append( metaData.getDriverVersion() )
                             .append(')')
                             .toString();
  }

  /**
   * @see java.sql.DatabaseMetaData#getExportedKeys(String,String,String)
   */
  public ResultSet getExportedKeys( String catalog, String schema, String table ) throws SQLException{
    // Same busy and single retry sequence as the other ResultSet methods; catalog, schema and
    // table go unchanged to both attempts.
    connection.checkValid();
    try{connection.busy=true;
     return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getExportedKeys( catalog, schema, table ) );
    }catch( SQLException ex ){
     if( connection.canRetry( ex ) )
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getExportedKeys( catalog, schema, table ) );
     throw ex;
    }finally{
     connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getExtraNameCharacters()
   */
  public String getExtraNameCharacters() throws SQLException{
    connection.checkValid();
    return metaData.getExtraNameCharacters();
  }

  /**
   * @see java.sql.DatabaseMetaData#getIdentifierQuoteString()
   */
  public String getIdentifierQuoteString() throws SQLException{
    connection.checkValid();
    return metaData.getIdentifierQuoteString();
  }

  /**
   * @see java.sql.DatabaseMetaData#getImportedKeys(String,String,String)
   */
  public ResultSet getImportedKeys( String catalog, String schema, String table ) throws SQLException{
    // If the first attempt and the retry both fail, the caller receives the retry's exception, not
    // the first one, because the second call is made from inside the catch block.
    connection.checkValid();
    try{connection.busy=true;
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getImportedKeys(catalog,schema,table));
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
         return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getImportedKeys(catalog,schema,table));
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getIndexInfo(String,String,String,boolean,boolean)
   */
  public ResultSet getIndexInfo( String catalog, String schema, String table, boolean unique, boolean approximate ) throws SQLException{
    // The unique and approximate flags pass through unchanged on both attempts; this wrapper
    // neither filters nor reorders the rows the underlying driver returns.
    connection.checkValid();
    try{connection.busy=true;
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getIndexInfo( catalog, schema, table, unique, approximate ));
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
         return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getIndexInfo( catalog, schema, table, unique, approximate ));
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxBinaryLiteralLength()
   */
  public int getMaxBinaryLiteralLength() throws SQLException{
    // All limit getters from here on return the underlying value unchanged; no zero or negative
    // value is translated or checked in this class.
    connection.checkValid();
    return metaData.getMaxBinaryLiteralLength();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxCatalogNameLength()
   */
  public int getMaxCatalogNameLength() throws SQLException{
    connection.checkValid();
    return metaData.getMaxCatalogNameLength();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxCharLiteralLength()
   */
  public int getMaxCharLiteralLength() throws SQLException{
    connection.checkValid();
    return metaData.getMaxCharLiteralLength();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxColumnNameLength()
   */
  public int getMaxColumnNameLength() throws SQLException{
    connection.checkValid();
    return metaData.getMaxColumnNameLength();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxColumnsInGroupBy()
   */
  public int getMaxColumnsInGroupBy() throws SQLException{
    connection.checkValid();
    return metaData.getMaxColumnsInGroupBy();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxColumnsInIndex()
   */
  public int getMaxColumnsInIndex() throws SQLException{
    connection.checkValid();
    return metaData.getMaxColumnsInIndex();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxColumnsInOrderBy()
   */
  public int getMaxColumnsInOrderBy() throws SQLException{
    connection.checkValid();
    return metaData.getMaxColumnsInOrderBy();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxColumnsInSelect()
   */
  public int getMaxColumnsInSelect() throws SQLException{
    connection.checkValid();
    return metaData.getMaxColumnsInSelect();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxColumnsInTable()
   */
  public int getMaxColumnsInTable() throws SQLException{
    connection.checkValid();
    return metaData.getMaxColumnsInTable();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxConnections()
   */
  public int getMaxConnections() throws SQLException{
    // Reports the underlying database's own limit; the pool's own capacity is not consulted here.
    connection.checkValid();
    return metaData.getMaxConnections();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxCursorNameLength()
   */
  public int getMaxCursorNameLength() throws SQLException{
    connection.checkValid();
    return metaData.getMaxCursorNameLength();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxIndexLength()
   */
  public int getMaxIndexLength() throws SQLException{
    connection.checkValid();
    return metaData.getMaxIndexLength();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxProcedureNameLength()
   */
  public int getMaxProcedureNameLength() throws SQLException{
    connection.checkValid();
    return metaData.getMaxProcedureNameLength();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxRowSize()
   */
  public int getMaxRowSize() throws SQLException{
    connection.checkValid();
    return metaData.getMaxRowSize();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxSchemaNameLength()
   */
  public int getMaxSchemaNameLength() throws SQLException{
    connection.checkValid();
    return metaData.getMaxSchemaNameLength();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxStatementLength()
   */
  public int getMaxStatementLength() throws SQLException{
    connection.checkValid();
    return metaData.getMaxStatementLength();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxStatements()
   */
  public int getMaxStatements() throws SQLException{
    connection.checkValid();
    return metaData.getMaxStatements();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxTableNameLength()
   */
  public int getMaxTableNameLength() throws SQLException{
    connection.checkValid();
    return metaData.getMaxTableNameLength();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxTablesInSelect()
   */
  public int getMaxTablesInSelect() throws SQLException{
    connection.checkValid();
    return metaData.getMaxTablesInSelect();
  }

  /**
   * @see java.sql.DatabaseMetaData#getMaxUserNameLength()
   */
  public int getMaxUserNameLength() throws SQLException{
    connection.checkValid();
    return metaData.getMaxUserNameLength();
  }

  /**
   * @see java.sql.DatabaseMetaData#getNumericFunctions()
   */
  public String getNumericFunctions() throws SQLException{
    connection.checkValid();
    return metaData.getNumericFunctions();
  }

  /**
   * @see java.sql.DatabaseMetaData#getPrimaryKeys(String,String,String)
   */
  public ResultSet getPrimaryKeys( String catalog, String schema, String table ) throws SQLException{
    // The returned set is the factory's wrapper around the driver's primary key rows, bound to
    // this connection as with the other ResultSet methods.
    connection.checkValid();
    try{connection.busy=true;
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getPrimaryKeys(catalog,schema,table));
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
         return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getPrimaryKeys(catalog,schema,table));
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getProcedureColumns(String,String,String,String)
   */
  public ResultSet getProcedureColumns( String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern ) throws SQLException{
    // Follows the same busy, call, wrap and single retry sequence; the four arguments are
    // forwarded in their original order.
    connection.checkValid();
    try{connection.busy=true;
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getProcedureColumns( catalog ,schemaPattern , procedureNamePattern, columnNamePattern ));
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
        return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getProcedureColumns( catalog ,schemaPattern , procedureNamePattern, columnNamePattern ));
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getProcedureTerm()
   */
  public String getProcedureTerm() throws SQLException{
    connection.checkValid();
    return metaData.getProcedureTerm();
  }

  /**
   * @see java.sql.DatabaseMetaData#getProcedures(String,String,String)
   */
  public ResultSet getProcedures( String catalog, String schemaPattern, String procedureNamePattern ) throws SQLException{
    // A failure of checkValid before the try block skips the busy flag and the retry entirely and
    // propagates at once.
    connection.checkValid();
    try{connection.busy=true;
       return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getProcedures( catalog, schemaPattern, procedureNamePattern ));
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
        return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getProcedures( catalog, schemaPattern, procedureNamePattern ));
      throw ex;
    }finally{
     connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getSQLKeywords()
   */
  public String getSQLKeywords() throws SQLException{
    connection.checkValid();
    return metaData.getSQLKeywords();
  }

  /**
   * @see java.sql.DatabaseMetaData#getSchemaTerm()
   */
  public String getSchemaTerm() throws SQLException{
    connection.checkValid();
    return metaData.getSchemaTerm();
  }

  /**
   * @see java.sql.DatabaseMetaData#getSchemas()
   */
  public ResultSet getSchemas() throws SQLException{
    // Takes no arguments, so the retry repeats exactly the same request to the underlying
    // metadata.
    connection.checkValid();
    try{connection.busy=true;
     return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getSchemas());
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
        return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getSchemas());
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getSearchStringEscape()
   */
  public String getSearchStringEscape() throws SQLException{
    connection.checkValid();
    return metaData.getSearchStringEscape();
  }

  /**
   * @see java.sql.DatabaseMetaData#getStringFunctions()
   */
  public String getStringFunctions() throws SQLException{
    connection.checkValid();
    return metaData.getStringFunctions();
  }

  /**
   * @see java.sql.DatabaseMetaData#getSystemFunctions()
   */
  public String getSystemFunctions() throws SQLException{
    connection.checkValid();
    return metaData.getSystemFunctions();
  }

  /**
   * @see java.sql.DatabaseMetaData#getTablePrivileges(String,String,String)
   */
  public ResultSet getTablePrivileges( String catalog, String schemaPattern, String tableNamePattern ) throws SQLException{
    // Same wrapped result and single retry as the other ResultSet methods; the patterns are
    // forwarded unchanged.
    connection.checkValid();
    try{connection.busy=true;
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getTablePrivileges( catalog, schemaPattern, tableNamePattern ));
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
        return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getTablePrivileges( catalog, schemaPattern, tableNamePattern ));
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getTableTypes()
   */
  public ResultSet getTableTypes() throws SQLException{
    // No arguments are involved, so a retry differs from the first attempt only in what the
    // metaData field holds at that moment.
    connection.checkValid();
    try{connection.busy=true;
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getTableTypes());
   }catch( SQLException ex ){
     if( connection.canRetry( ex ) )
       return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getTableTypes());
     throw ex;
   }finally{
     connection.busy=false;
   }
  }

  /**
   * @see java.sql.DatabaseMetaData#getTables(String,String,String,String[])
   */
  public ResultSet getTables( String catalog, String schemaPattern, String tableNamePattern, String[] types ) throws SQLException{
    // The types array is forwarded as given, null included, on both attempts; this wrapper neither
    // copies nor inspects it.
    connection.checkValid();
    try{connection.busy=true;
     return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getTables( catalog, schemaPattern , tableNamePattern, types ) );
    }catch( SQLException ex ){
     if( connection.canRetry( ex ) )
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getTables( catalog, schemaPattern , tableNamePattern, types ) );
      throw ex;
   }finally{
    connection.busy=false;
   }
  }

  /**
   * @see java.sql.DatabaseMetaData#getTimeDateFunctions()
   */
  public String getTimeDateFunctions() throws SQLException{
    connection.checkValid();
    return metaData.getTimeDateFunctions();
  }

  /**
   * @see java.sql.DatabaseMetaData#getTypeInfo()
   */
  public ResultSet getTypeInfo() throws SQLException{
    // Same sequence as getTableTypes: validate, set busy, query, wrap through the factory, retry
    // once if allowed, clear busy.
    connection.checkValid();
    try{connection.busy=true;
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getTypeInfo());
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
        return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getTypeInfo());
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getUDTs(String,String,String,int[])
   */
  public ResultSet getUDTs( String catalog, String schemaPattern, String typeNamePattern, int[] types ) throws SQLException{
    // The int array of type codes is passed through unchanged, in the same way as the String array
    // in getTables.
    connection.checkValid();
    try{connection.busy=true;
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getUDTs( catalog, schemaPattern, typeNamePattern, types ));
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
        return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getUDTs( catalog, schemaPattern, typeNamePattern, types ));
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getURL()
   */
  public String getURL() throws SQLException{
    // Validation runs even when the stored URL is used, so an invalid connection raises instead of
    // reporting its URL.
    connection.checkValid();
    // A URL held on the PoolConnection takes precedence; only when it is null is the underlying
    // driver asked.
    if( connection.url!=null ) return connection.url;
    return metaData.getURL();
  }

  /**
   * @see java.sql.DatabaseMetaData#getUserName()
   */
  public String getUserName() throws SQLException{
    connection.checkValid();
    return metaData.getUserName();
  }

  /**
   * @see java.sql.DatabaseMetaData#getVersionColumns(String,String,String)
   */
  public ResultSet getVersionColumns( String catalog, String schema, String table ) throws SQLException{
    // Last of the wrapped ResultSet methods in this group; it follows the same busy flag and
    // single retry sequence.
    connection.checkValid();
    try{connection.busy=true;
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getVersionColumns( catalog, schema, table));
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
        return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getVersionColumns( catalog, schema, table));
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#insertsAreDetected(int)
   */
  public boolean insertsAreDetected( int type ) throws SQLException{
    // The result-set type constant is passed straight through; this and the other visibility
    // checks below have no retry path.
    connection.checkValid();
    return metaData.insertsAreDetected( type );
  }

  /**
   * @see java.sql.DatabaseMetaData#isCatalogAtStart()
   */
  public boolean isCatalogAtStart() throws SQLException{
    connection.checkValid();
    return metaData.isCatalogAtStart();
  }

  /**
   * @see java.sql.DatabaseMetaData#isReadOnly()
   */
  public boolean isReadOnly() throws SQLException{
    connection.checkValid();
    return metaData.isReadOnly();
  }

  /**
   * @see java.sql.DatabaseMetaData#nullPlusNonNullIsNull()
   */
  public boolean nullPlusNonNullIsNull() throws SQLException{
    connection.checkValid();
    return metaData.nullPlusNonNullIsNull();
  }

  /**
   * @see java.sql.DatabaseMetaData#nullsAreSortedAtEnd()
   */
  public boolean nullsAreSortedAtEnd() throws SQLException{
    connection.checkValid();
    return metaData.nullsAreSortedAtEnd();
  }

  /**
   * @see java.sql.DatabaseMetaData#nullsAreSortedAtStart()
   */
  public boolean nullsAreSortedAtStart() throws SQLException{
    connection.checkValid();
    return metaData.nullsAreSortedAtStart();
  }

  /**
   * @see java.sql.DatabaseMetaData#nullsAreSortedHigh()
   */
  public boolean nullsAreSortedHigh() throws SQLException{
    connection.checkValid();
    return metaData.nullsAreSortedHigh();
  }

  /**
   * @see java.sql.DatabaseMetaData#nullsAreSortedLow()
   */
  public boolean nullsAreSortedLow() throws SQLException{
    connection.checkValid();
    return metaData.nullsAreSortedLow();
  }

  /**
   * @see java.sql.DatabaseMetaData#othersDeletesAreVisible(int)
   */
  public boolean othersDeletesAreVisible( int type ) throws SQLException{
    connection.checkValid();
    return metaData.othersDeletesAreVisible( type );
  }

  /**
   * @see java.sql.DatabaseMetaData#othersInsertsAreVisible(int)
   */
  public boolean othersInsertsAreVisible( int type ) throws SQLException{
    connection.checkValid();
    return metaData.othersInsertsAreVisible( type );
  }

  /**
   * @see java.sql.DatabaseMetaData#othersUpdatesAreVisible(int)
   */
  public boolean othersUpdatesAreVisible( int type ) throws SQLException{
    connection.checkValid();
    return metaData.othersUpdatesAreVisible( type );
  }

  /**
   * @see java.sql.DatabaseMetaData#ownDeletesAreVisible(int)
   */
  public boolean ownDeletesAreVisible( int type ) throws SQLException{
    connection.checkValid();
    return metaData.ownDeletesAreVisible( type );
  }

  /**
   * @see java.sql.DatabaseMetaData#ownInsertsAreVisible(int)
   */
  public boolean ownInsertsAreVisible( int type ) throws SQLException{
    connection.checkValid();
    return metaData.ownInsertsAreVisible( type );
  }

  /**
   * @see java.sql.DatabaseMetaData#ownUpdatesAreVisible(int)
   */
  public boolean ownUpdatesAreVisible( int type ) throws SQLException{
    connection.checkValid();
    return metaData.ownUpdatesAreVisible(type);
  }

  /**
   * @see java.sql.DatabaseMetaData#storesLowerCaseIdentifiers()
   */
  public boolean storesLowerCaseIdentifiers() throws SQLException{
    connection.checkValid();
    return metaData.storesLowerCaseIdentifiers();
  }

  /**
   * @see java.sql.DatabaseMetaData#storesLowerCaseQuotedIdentifiers()
   */
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException{
    connection.checkValid();
    return metaData.storesLowerCaseQuotedIdentifiers();
  }

  /**
   * @see java.sql.DatabaseMetaData#storesMixedCaseIdentifiers()
   */
  public boolean storesMixedCaseIdentifiers() throws SQLException{
    connection.checkValid();
    return metaData.storesMixedCaseIdentifiers();
  }

  /**
   * @see java.sql.DatabaseMetaData#storesMixedCaseQuotedIdentifiers()
   */
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException{
    connection.checkValid();
    return metaData.storesMixedCaseQuotedIdentifiers();
  }

  /**
   * @see java.sql.DatabaseMetaData#storesUpperCaseIdentifiers()
   */
  public boolean storesUpperCaseIdentifiers() throws SQLException{
    connection.checkValid();
    return metaData.storesUpperCaseIdentifiers();
  }

  /**
   * @see java.sql.DatabaseMetaData#storesUpperCaseQuotedIdentifiers()
   */
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException{
    connection.checkValid();
    return metaData.storesUpperCaseQuotedIdentifiers();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsANSI92EntryLevelSQL()
   */
  public boolean supportsANSI92EntryLevelSQL() throws SQLException{
    connection.checkValid();
    return metaData.supportsANSI92EntryLevelSQL();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsANSI92FullSQL()
   */
  public boolean supportsANSI92FullSQL() throws SQLException{
    connection.checkValid();
    return metaData.supportsANSI92FullSQL();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsANSI92IntermediateSQL()
   */
  public boolean supportsANSI92IntermediateSQL() throws SQLException{
    connection.checkValid();
    return metaData.supportsANSI92IntermediateSQL();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsAlterTableWithAddColumn()
   */
  public boolean supportsAlterTableWithAddColumn() throws SQLException{
    connection.checkValid();
    return metaData.supportsAlterTableWithAddColumn();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsAlterTableWithDropColumn()
   */
  public boolean supportsAlterTableWithDropColumn() throws SQLException{
    connection.checkValid();
    return metaData.supportsAlterTableWithDropColumn();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsBatchUpdates()
   */
  public boolean supportsBatchUpdates() throws SQLException{
    connection.checkValid();
    return metaData.supportsBatchUpdates();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsCatalogsInDataManipulation()
   */
  public boolean supportsCatalogsInDataManipulation() throws SQLException{
    connection.checkValid();
    return metaData.supportsCatalogsInDataManipulation();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsCatalogsInIndexDefinitions()
   */
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException{
    connection.checkValid();
    return metaData.supportsCatalogsInIndexDefinitions();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsCatalogsInPrivilegeDefinitions()
   */
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException{
    connection.checkValid();
    return metaData.supportsCatalogsInPrivilegeDefinitions();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsCatalogsInProcedureCalls()
   */
  public boolean supportsCatalogsInProcedureCalls() throws SQLException{
    connection.checkValid();
    return metaData.supportsCatalogsInProcedureCalls();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsCatalogsInTableDefinitions()
   */
  public boolean supportsCatalogsInTableDefinitions() throws SQLException{
    connection.checkValid();
    return metaData.supportsCatalogsInTableDefinitions();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsColumnAliasing()
   */
  public boolean supportsColumnAliasing() throws SQLException{
    connection.checkValid();
    return metaData.supportsColumnAliasing();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsConvert()
   */
  public boolean supportsConvert() throws SQLException{
    connection.checkValid();
    return metaData.supportsConvert();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsConvert(int,int)
   */
  public boolean supportsConvert( int fromType, int toType ) throws SQLException{
   // Both type codes are forwarded unchanged; no mapping between codes takes place here.
   connection.checkValid();
    return metaData.supportsConvert( fromType, toType );
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsCoreSQLGrammar()
   */
  public boolean supportsCoreSQLGrammar() throws SQLException{
    connection.checkValid();
    return metaData.supportsCoreSQLGrammar();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsCorrelatedSubqueries()
   */
  public boolean supportsCorrelatedSubqueries() throws SQLException{
    connection.checkValid();
    return metaData.supportsCorrelatedSubqueries();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsDataDefinitionAndDataManipulationTransactions()
   */
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException{
    connection.checkValid();
    return metaData.supportsDataDefinitionAndDataManipulationTransactions();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsDataManipulationTransactionsOnly()
   */
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException{
    connection.checkValid();
    return metaData.supportsDataManipulationTransactionsOnly();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsDifferentTableCorrelationNames()
   */
  public boolean supportsDifferentTableCorrelationNames() throws SQLException{
    connection.checkValid();
    return metaData.supportsDifferentTableCorrelationNames();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsExpressionsInOrderBy()
   */
  public boolean supportsExpressionsInOrderBy() throws SQLException{
    connection.checkValid();
    return  metaData.supportsExpressionsInOrderBy();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsExtendedSQLGrammar()
   */
  public boolean supportsExtendedSQLGrammar() throws SQLException{
    connection.checkValid();
    return metaData.supportsExtendedSQLGrammar();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsFullOuterJoins()
   */
  public boolean supportsFullOuterJoins() throws SQLException{
    connection.checkValid();
    return metaData.supportsFullOuterJoins();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsGroupBy()
   */
  public boolean supportsGroupBy() throws SQLException{
    connection.checkValid();
    return metaData.supportsGroupBy();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsGroupByBeyondSelect()
   */
  public boolean supportsGroupByBeyondSelect() throws SQLException{
    connection.checkValid();
    return metaData.supportsGroupByBeyondSelect();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsGroupByUnrelated()
   */
  public boolean supportsGroupByUnrelated() throws SQLException{
    connection.checkValid();
    return metaData.supportsGroupByUnrelated();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsIntegrityEnhancementFacility()
   */
  public boolean supportsIntegrityEnhancementFacility() throws SQLException{
    connection.checkValid();
    return metaData.supportsIntegrityEnhancementFacility();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsLikeEscapeClause()
   */
  public boolean supportsLikeEscapeClause() throws SQLException{
    connection.checkValid();
    return metaData.supportsLikeEscapeClause();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsLimitedOuterJoins()
   */
  public boolean supportsLimitedOuterJoins() throws SQLException{
    connection.checkValid();
    return metaData.supportsLimitedOuterJoins();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsMinimumSQLGrammar()
   */
  public boolean supportsMinimumSQLGrammar() throws SQLException{
    connection.checkValid();
    return metaData.supportsMinimumSQLGrammar();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsMixedCaseIdentifiers()
   */
  public boolean supportsMixedCaseIdentifiers() throws SQLException{
    connection.checkValid();
    return metaData.supportsMixedCaseIdentifiers();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsMixedCaseQuotedIdentifiers()
   */
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException{
    connection.checkValid();
    return metaData.supportsMixedCaseQuotedIdentifiers();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsMultipleResultSets()
   */
  public boolean supportsMultipleResultSets() throws SQLException{
    connection.checkValid();
    return metaData.supportsMultipleResultSets();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsMultipleTransactions()
   */
  public boolean supportsMultipleTransactions() throws SQLException{
    connection.checkValid();
    return metaData.supportsMultipleTransactions();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsNonNullableColumns()
   */
  public boolean supportsNonNullableColumns() throws SQLException{
    connection.checkValid();
    return metaData.supportsNonNullableColumns();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsOpenCursorsAcrossCommit()
   */
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException{
    connection.checkValid();
    return metaData.supportsOpenCursorsAcrossCommit();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsOpenCursorsAcrossRollback()
   */
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException{
    connection.checkValid();
    return metaData.supportsOpenCursorsAcrossRollback();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsOpenStatementsAcrossCommit()
   */
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException{
    connection.checkValid();
    return metaData.supportsOpenStatementsAcrossCommit();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsOpenStatementsAcrossRollback()
   */
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException{
    connection.checkValid();
    return metaData.supportsOpenStatementsAcrossRollback();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsOrderByUnrelated()
   */
  public boolean supportsOrderByUnrelated() throws SQLException{
    connection.checkValid();
    return metaData.supportsOrderByUnrelated();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsOuterJoins()
   */
  public boolean supportsOuterJoins() throws SQLException{
    connection.checkValid();
    return metaData.supportsOuterJoins();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsPositionedDelete()
   */
  public boolean supportsPositionedDelete() throws SQLException{
    connection.checkValid();
    return metaData.supportsPositionedDelete();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsPositionedUpdate()
   */
  public boolean supportsPositionedUpdate() throws SQLException{
    connection.checkValid();
    return metaData.supportsPositionedUpdate();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsResultSetConcurrency(int,int)
   */
  public boolean supportsResultSetConcurrency( int type, int concurrency ) throws SQLException{
    // type and concurrency are passed through as given; whether the pair is supported is decided
    // entirely by the underlying metadata.
    connection.checkValid();
    return metaData.supportsResultSetConcurrency( type, concurrency );
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsResultSetType(int)
   */
  public boolean supportsResultSetType( int type ) throws SQLException{
    connection.checkValid();
    return metaData.supportsResultSetType( type );
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsSchemasInDataManipulation()
   */
  public boolean supportsSchemasInDataManipulation() throws SQLException{
    connection.checkValid();
    return metaData.supportsSchemasInDataManipulation();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsSchemasInIndexDefinitions()
   */
  public boolean supportsSchemasInIndexDefinitions() throws SQLException{
    connection.checkValid();
    return metaData.supportsSchemasInIndexDefinitions();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsSchemasInPrivilegeDefinitions()
   */
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException{
    connection.checkValid();
    return metaData.supportsSchemasInPrivilegeDefinitions();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsSchemasInProcedureCalls()
   */
  public boolean supportsSchemasInProcedureCalls() throws SQLException{
    connection.checkValid();
    return metaData.supportsSchemasInProcedureCalls();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsSchemasInTableDefinitions()
   */
  public boolean supportsSchemasInTableDefinitions() throws SQLException{
    connection.checkValid();
    return metaData.supportsSchemasInTableDefinitions();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsSelectForUpdate()
   */
  public boolean supportsSelectForUpdate() throws SQLException{
    connection.checkValid();
    return metaData.supportsSelectForUpdate();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsStoredProcedures()
   */
  public boolean supportsStoredProcedures() throws SQLException{
    connection.checkValid();
    return metaData.supportsStoredProcedures();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsSubqueriesInComparisons()
   */
  public boolean supportsSubqueriesInComparisons() throws SQLException{
    connection.checkValid();
    return metaData.supportsSubqueriesInComparisons();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsSubqueriesInExists()
   */
  public boolean supportsSubqueriesInExists() throws SQLException{
    connection.checkValid();
    return metaData.supportsSubqueriesInExists();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsSubqueriesInIns()
   */
  public boolean supportsSubqueriesInIns() throws SQLException{
    connection.checkValid();
    return metaData.supportsSubqueriesInIns();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsSubqueriesInQuantifieds()
   */
  public boolean supportsSubqueriesInQuantifieds() throws SQLException{
    connection.checkValid();
    return metaData.supportsSubqueriesInQuantifieds();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsTableCorrelationNames()
   */
  public boolean supportsTableCorrelationNames() throws SQLException{
    connection.checkValid();
    return metaData.supportsTableCorrelationNames();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsTransactionIsolationLevel(int)
   */
  public boolean supportsTransactionIsolationLevel( int level ) throws SQLException{
    // The isolation level is forwarded without validation; an unknown level is answered by the
    // underlying metadata, or raises from it without retry.
    connection.checkValid();
    return metaData.supportsTransactionIsolationLevel( level );
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsTransactions()
   */
  public boolean supportsTransactions() throws SQLException{
    connection.checkValid();
    return metaData.supportsTransactions();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsUnion()
   */
  public boolean supportsUnion() throws SQLException{
    connection.checkValid();
    return metaData.supportsUnion();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsUnionAll()
   */
  public boolean supportsUnionAll() throws SQLException{
    connection.checkValid();
    return metaData.supportsUnionAll();
  }

  /**
   * @see java.sql.DatabaseMetaData#updatesAreDetected(int)
   */
  public boolean updatesAreDetected( int type ) throws SQLException{
    connection.checkValid();
    return metaData.updatesAreDetected( type );
  }

  /**
   * @see java.sql.DatabaseMetaData#usesLocalFilePerTable()
   */
  public boolean usesLocalFilePerTable() throws SQLException{
    connection.checkValid();
    return metaData.usesLocalFilePerTable();
  }

  /**
   * @see java.sql.DatabaseMetaData#usesLocalFiles()
   */
  public boolean usesLocalFiles() throws SQLException{
    connection.checkValid();
    return metaData.usesLocalFiles();
  }
  
  /**
   * @see java.sql.DatabaseMetaData#getAttributes( String, String, String, String )
   */
  public ResultSet getAttributes( String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern ) throws SQLException{
     // Same busy, wrap and single retry sequence as the other ResultSet methods, with all four
     // arguments forwarded unchanged.
     connection.checkValid();
    try{connection.busy=true;
      return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getAttributes(catalog,schemaPattern, typeNamePattern, attributeNamePattern));
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
        return PoolDriver.factory.createPoolResultSet( connection, null, metaData.getAttributes(catalog,schemaPattern, typeNamePattern, attributeNamePattern));
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getDatabaseMajorVersion()
   */
  public int getDatabaseMajorVersion() throws SQLException{
    // The database version numbers come from the underlying metadata, unlike the driver version
    // numbers, which are fixed in this class.
    connection.checkValid();
    return metaData.getDatabaseMajorVersion();
  }

  /**
   * @see java.sql.DatabaseMetaData#getDatabaseMinorVersion()
   */
  public int getDatabaseMinorVersion() throws SQLException{
    connection.checkValid();
    return metaData.getDatabaseMinorVersion();
  }

  /**
   * @see java.sql.DatabaseMetaData#getJDBCMajorVersion()
   */
  public int getJDBCMajorVersion() throws SQLException{
    // The JDBC version numbers are the underlying driver's, passed through unchanged.
    connection.checkValid();
    return metaData.getJDBCMajorVersion();
  }

  /**
   * @see java.sql.DatabaseMetaData#getJDBCMinorVersion()
   */
  public int getJDBCMinorVersion() throws SQLException{
    connection.checkValid();
    return metaData.getJDBCMinorVersion();
  }

  /**
   * @see java.sql.DatabaseMetaData#getSQLStateType()
   */
  public int getSQLStateType() throws SQLException{
    connection.checkValid();
    return metaData.getSQLStateType();
  }

  /**
   * @see java.sql.DatabaseMetaData#getSuperTables( String, String, String )
   */
  public ResultSet getSuperTables( String catalog, String schemaPattern, String tableNamePattern ) throws SQLException{
    connection.checkValid();
    try{connection.busy=true;
      // Unlike the other ResultSet methods, the result is returned as the underlying driver
      // produced it, without PoolDriver.factory; busy handling and the single retry still apply.
      return metaData.getSuperTables(catalog,schemaPattern,tableNamePattern);
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
        return metaData.getSuperTables(catalog,schemaPattern,tableNamePattern);
      throw ex;
    }finally{
      connection.busy=false;
    }
  }

  /**
   * @see java.sql.DatabaseMetaData#getSuperTypes( String, String, String )
   */
  public ResultSet getSuperTypes( String catalog, String schemaPattern, String typeNamePattern ) throws SQLException{
    // Same validate, busy and single retry sequence as getSuperTables.
    connection.checkValid();
    try{connection.busy=true;
      // As in getSuperTables, the driver's own ResultSet goes straight back to the caller, so it
      // is not bound to this connection by the factory.
      return metaData.getSuperTypes(catalog,schemaPattern,typeNamePattern);
    }catch( SQLException ex ){
      if( connection.canRetry( ex ) )
        return metaData.getSuperTypes(catalog,schemaPattern,typeNamePattern);
      throw ex;
    }finally{
      connection.busy=false;
    }
  }
  
  /**
   * @see java.sql.DatabaseMetaData#getResultSetHoldability()
   */
  public int getResultSetHoldability() throws SQLException{
    // The holdability value comes from the underlying metadata as is; no default is applied here.
    connection.checkValid();
    return metaData.getResultSetHoldability();
  }
  
  /**
   * @see java.sql.DatabaseMetaData#supportsResultSetHoldability( int )
   */
  public boolean supportsResultSetHoldability( int holdability ) throws SQLException{
    // The holdability constant is forwarded unchanged and, like every scalar call, has no retry
    // path.
    connection.checkValid();
    return metaData.supportsResultSetHoldability( holdability );
  }
    
  /**
   * @see java.sql.DatabaseMetaData#supportsGetGeneratedKeys()
   */
  public boolean supportsGetGeneratedKeys() throws SQLException{
    connection.checkValid();
    return metaData.supportsGetGeneratedKeys();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsMultipleOpenResults()
   */
  public boolean supportsMultipleOpenResults() throws SQLException{
    connection.checkValid();
    return metaData.supportsMultipleOpenResults();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsSavepoints()
   */
  public boolean supportsSavepoints() throws SQLException{
    connection.checkValid();
    return metaData.supportsSavepoints();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsNamedParameters()
   */
  public boolean supportsNamedParameters() throws SQLException{
    connection.checkValid();
    return metaData.supportsNamedParameters();
  }
  
  /**
   * @see java.sql.DatabaseMetaData#locatorsUpdateCopy()
   */
  public boolean locatorsUpdateCopy() throws SQLException{
    // Reports the underlying driver's locator update behaviour unchanged; no pool state is
    // involved.
    connection.checkValid();
    return metaData.locatorsUpdateCopy();
  }

  /**
   * @see java.sql.DatabaseMetaData#supportsStatementPooling()
   */
  public boolean supportsStatementPooling() throws SQLException{
    // Reports whether the underlying driver pools statements; nothing about this connection pool's
    // own behaviour is added to the answer.
    connection.checkValid();
    return metaData.supportsStatementPooling();
  }
}
