package com.inet.tds;

import java.sql.ResultSetMetaData;

/**
 * Meta data for a normal execute.
 * 
 */
final class SimpleResultSetMetaData extends TdsResultSetMetaData implements java.sql.ResultSetMetaData{

   /**
    * Creates new instance of MetaData
    * 
    */
   SimpleResultSetMetaData( TdsStatement2 statement, ColumnInfo columnInfo ){
      // The base class keeps the statement for errors and logging.
      super(statement);
   }

}
