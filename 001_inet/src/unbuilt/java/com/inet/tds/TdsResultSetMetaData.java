package com.inet.tds;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * This represents meta data about a ResultSet: returning the type of a column for example.
 * 
 */
public abstract class TdsResultSetMetaData implements java.sql.ResultSetMetaData{

   /**
    * Parallel per-column arrays, all indexed by the zero-based index from checkColumnIndex;
    * columnNames.length is the total column count including hidden ones.
    */
   String[] columnNames;
   String[] originalNames;
   int[] columnTypeIds;
   int[] dataTypes;
   int[] dataSubtypes;
   int[] columnFlags;
   /**
    * Entries are read back as String in getTableName and are reached through tableRefs, not by
    * column index.
    */
   Object[] tableNames;
   /**
    * Holds an index into tableNames for each column; a negative value means no table is known and
    * yields null.
    */
   int[] tableRefs;
   /**
    * Hidden columns are the last entries of the arrays: the count is subtracted from the length,
    * so indexes past the visible range are rejected.
    */
   int hiddenColumns;
   int[] columnSizes;
   int[] columnScales;
   int[] columnPrecisions;
    /**
     * Its connection is used for error creation, logging and type mapping.
     */
    TdsStatement2 statement;
/**
 * Creates a new instance of ResultSetMetaData
 */
    TdsResultSetMetaData(TdsStatement2 statement ){
        // Only the statement is stored; the column arrays must be assigned before any per-column
        // method runs, since checkColumnIndex reads columnNames.length.
        this.statement = statement;        	
    }

    
   /**
 * Indicates whether a write on the column will definitely succeed.
 * This is returned as false.
 *
 * @param column the first column is 1, the second is 2, ...
 * @return false.
 */
public boolean isDefinitelyWritable( final int column ){
      return false;
   }

   /**
 * Returns the designated column's normal maximum width in characters.
 *
 * @param column the column in question
 * @return the normal maximum number of characters allowed as the width
 *  of the designated column
 * @throws SQLException on error
 */
public int getColumnDisplaySize( final int column ) throws SQLException{
      final int index = checkColumnIndex( column );
      if( dataTypes[index] == 108 || dataTypes[index] == 106 ){ // numeric, decimal
          // Precision plus one place for the sign, and one more for the decimal point when there
          // is a scale. Example: precision 10, scale 2 gives 12; precision 5, scale 0 gives 6.
          return columnPrecisions[index] + ( columnScales[index] > 0 ? 2 : 1 );
      }
		if( dataTypes[index] == 241 // xml
					   || dataTypes[index] == 421 // large varbinary
					   || dataTypes[index] == 423 ){ // large varchar
      		// These three report no fixed width.
      		return Integer.MAX_VALUE;
		}
		if( dataTypes[index] == 487 ){ // large nvarchar
			// Half of Integer.MAX_VALUE rounded down, that is 2^30 - 1.
			return 1073741823;
		}
      // For every other type the stored size is returned unchanged.
      return columnSizes[index];
   }

   /**
 * Returns the number of columns in this ResultSet object.
 *
 * @return the number of columns
 */
public int getColumnCount(){
      // Hidden columns are excluded; 5 names with 2 hidden give a count of 3.
      return columnNames.length - hiddenColumns;
   }

   /**
 * Gets the designated column's table's catalog name.
 * This is returned as ""
 *
 * @param column the first column is 1, the second is 2, ...
 * @return "".
 */
public String getCatalogName( final int column ){
      return "";
   }

   /**
    * This checks whether the number of a column is valid
    * 
    * @param column
    *           the column number
    * @return the array index of this column
    * @throws SQLException
    *            on error
    */
   final int checkColumnIndex( int column ) throws SQLException{
      // Converts JDBC's one-based numbering to the array index; the error text adds one back so it
      // shows the number the caller passed.
      column--;
      // Valid indexes run from 0 to the visible count minus one, so 0, negatives and hidden
      // columns fail; with 3 visible columns, 4 is rejected with state S1002.
      if( column >=0 && column < columnNames.length - hiddenColumns ){
         return column;
      }
      throw TdsDriver.connectionFactory.newSqlException(statement.connection, 
                                                        "Invalid column number (" + (column + 1) + "). A number between 1 and "
                                                              + (columnNames.length - hiddenColumns) + " is valid.", "S1002" );
   }
   
   /**
    * Indicates whether this is a writable set on the given column.
    * This is always true.
    *
    * @param column the column in question
    * @return true (always writable)
    */
   public boolean isWritable( final int column ){
      return true;
   }
   
   /**
    * Indicates whether the column is signed, one of the cases where it is signed is
    * when it is a money / smallmoney column.
    *
    * @param column the column in question
    * @return true if the column is signed, false otherwise
    * @throws SQLException on error
    */
   public boolean isSigned( final int column ) throws SQLException{
      final int index = checkColumnIndex( column );
      switch( dataTypes[index] ){
         case 38: // intn
            // For type 38 the size decides: size 1 is the tinyint form, which is unsigned, and
            // every other size counts as signed.
            if( columnSizes[index] != 1 ){
               return true;
            }
            return false;
         case 52: // smallint
         case 56: // int
         case 59: // real
         case 60: // money
         case 62: // float
         case 106: // decimal
         case 108: // numeric
         case 109: // floatn
         case 110: // moneyn
         case 122: // smallmoney
         case 127: // bigint
            return true;
         default:
            // Everything not listed, including type 48 tinyint and all character, binary and date
            // types, is reported unsigned.
            return false;
      }
   }

   /**
 * Indicates whether the column can be used in a WHERE clause.
 *
 * @param column the column in question
 * @return true if the column is searchable, false otherwise
 * @throws SQLException on error
 */
public boolean isSearchable( final int column ) throws SQLException{
      final int index = checkColumnIndex( column );
      switch( dataTypes[index] ){
         case 35: // text
         case 34: // image
         case 99: // ntext
            // Only these three are not searchable; all other codes, unknown ones included, are
            // reported searchable.
            return false;
         default:
            return true;
      }
   }

   /**
 * Indicates whether the column is read only or not.
 *
 * @param column the first column is 1, the second is 2, ...
 * @return false
 */
public boolean isReadOnly( final int column ){
      return false;
   }
   
   /**
    * Indicates whether the column is nullable.
    *
    * @param column the column in question
    * @return whether the column is nullable (columnNoNulls or columnNullable)
    * @throws SQLException on error
    */
   public int isNullable(final int column) throws SQLException {
      final int index = checkColumnIndex( column );
      // Only bit value 1 of the flags is tested, so columnNullableUnknown is never returned.
      return (this.columnFlags[index] & 1) > 0 ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
   }

   /**
 * Gets the designated column's table schema.
 * This is returned as ""
 *
 * @param column the column
 * @return Always ""
 */
public String getSchemaName( final int column ){
      return "";
   }

   /**
    * Returns the designated column title for printouts and displays.
    *
    * @param column the column in question
    * @return the columns title
    * @throws SQLException if the column number is not correct
    */
   public String getColumnLabel( final int column ) throws SQLException {
      return columnNames[checkColumnIndex( column )];
   }
   
   /**
 * Returns the SQL name of the field.
 *
 * @param column the first column is 1, the second is 2, ...
 * @return the field name
 * @throws SQLException if the column number is not correct
 */
public String getColumnName( final int column ) throws SQLException{
      return columnNames[checkColumnIndex( column )];
   }
   
   /**
 * Returns the name of the table of the column.
 *
 * @param column the column in question
 * @return the columns table name or null, if not known
 * @throws SQLException if the column number is not correct
 */
public String getTableName( final int column ) throws SQLException{
     
      if( tableNames == null || tableRefs == null ){
         return null;
      }
      final int ref = tableRefs[checkColumnIndex( column )];
      // A negative reference means no table is known for this column.
      if( ref < 0 ){
         return null;
      }
      return (String)tableNames[ref];
   }

   /**
 * This indicates the precision of the data. This is the number of digits of precision.
 *
 * @param column the column in question
 * @return the precision
 * @throws SQLException on error
 */
public int getPrecision( final int column ) throws SQLException{
      final int index = checkColumnIndex( column );
      // Each nested switch below returns in every branch, including its default, so no case falls
      // through into the next one.
      switch( dataTypes[index] ){
        case 34: // image
            return Integer.MAX_VALUE;
        case 35: // text
            return Integer.MAX_VALUE;
        case 36: // uniqueidentifier
            return 36;
        case 37:
        case 39:
        case 45:
        case 47:
        case 99:
        case 165:
        case 167:
        case 173:
        case 175:
        case 225:
        case 231:
        case 239:
        	// For these codes the precision is the stored column size.
        	return columnSizes[index];
        case 38: // intn
	           switch( columnSizes[index] ){
	              case 1: //tinyint
	                 return 3;
	              case 2: //smallint
	                 return 5;
	              case 4: //int
	                 return 10;
	              case 8: //bigint
	                 return 19;
	              default:
	                 // Sizes other than 1, 2, 4 and 8 are treated like int.
	                 return 10;
	           }
         case 48: // tinyint
            return 3;
         case 50: // bit
         case 104:
            return 1;
         case 52: // smallint
            return 5;
         case 56: // int
            return 10;
         case 58: // smalldatetime
            return 16;
         case 59: // real
            return 24;
         case 60: // money
            return 19;
         case 61: // datetime
            return 23;
         case 62: // float
            return 53;
         case 98: // sql_variant
            // sql_variant gets 0, the same value an unknown type gets.
            return 0;
        case 106: // decimal
        case 108: // numeric
            return columnPrecisions[index];
         case 109: // floatn
	           switch( columnSizes[index] ){
	              case 4: //real
	                 return 24;
	              case 8: //float
	                 return 53;
	              default:
	                 return 53;
	           }
         case 110: // moneyn
	           switch( columnSizes[index] ){
	              case 4: //smallmoney
	                 return 10;
	              case 8: //money
	                 return 19;
	              default: //money
	                 return 19;
	           }
         case 111: // datetimen
	           switch( columnSizes[index] ){
	              case 4: //smalldatetime
	                 return 16;
	              case 8: //datetime
	                 return 23;
	              default:
	                 return 23;
	           }
        case 122: // smallmoney
            return 10;
         case 127: // bigint
            return 19;
         default:
         // Unknown codes are logged only when logging is on, then leave the switch and give 0.
         if( statement.connection.driver.isLoggingEnabled() ){
            statement.connection.driver.log( "Unknown data type:" + dataTypes[index], statement.connection );
         }
    }
         return 0;
   }
   
   /**
    * This indicates the scale of the data. Only numeric data have this.
    *
    * @param column the column in question
    * @return the scale
    * @throws SQLException on error
    */
   public int getScale( final int column ) throws SQLException{
      // The stored scale is returned for every type, not only numeric ones.
      return columnScales[checkColumnIndex( column )];
   }

   
   /**
 * Gets the designated column's SQL type.
 *
 * @param column the first column is 1, the second is 2, ...
 * @return the SQL type
 * @throws SQLException on error
 */
public int getColumnType( final int column ) throws SQLException{
      // getJdbcType gives raw literals such as -150 for some types rather than named
      // java.sql.Types constants; its result is handed through the connection's toJdbcType before
      // being returned.
      return statement.connection.toJdbcType( getJdbcType( column ) );
   }

   /**
    * This is the internal routine to calculate the type of the column.
    * 
    * @param column
    *           the column
    * @return JDBC type
    * @throws SQLException
    */
   final int getJdbcType( final int column ) throws SQLException{
      final int index = checkColumnIndex( column );
      // An unknown code gives 0, the value of java.sql.Types.NULL, after optional logging.
      switch( dataTypes[index] ){
         case 31: // void
            return java.sql.Types.NULL;
         case 34: // image
         	return java.sql.Types.LONGVARBINARY;
         case 35: // text
            return java.sql.Types.LONGVARCHAR;
         case 36: // uniqueidentifier
            return -11;
         case 37:
         case 165:
            // Subtypes 3 and 80 give BINARY, any other subtype VARBINARY.
            switch( dataSubtypes[index] ){
               case 3:
               case 80:
                  return java.sql.Types.BINARY;
               default:
                  return java.sql.Types.VARBINARY;
            }
       case 38: // intn
         	switch( columnSizes[index] ){
              case 1: //tinyint
                 return java.sql.Types.TINYINT;
              case 2: //smallint
                 return java.sql.Types.SMALLINT;
              case 4: //int
                 return java.sql.Types.INTEGER;
              case 8: //bigint
                 return java.sql.Types.BIGINT;
              default:
                 return java.sql.Types.INTEGER;
           }
         case 39:
         case 167:
            // Only subtype 1 gives CHAR; subtype 18, named sysname in getColumnTypeName, still
            // maps to VARCHAR.
            switch( dataSubtypes[index] ){
               case 1:
                  return java.sql.Types.CHAR;
               default:
                  return java.sql.Types.VARCHAR;
            }
         case 45:
         case 173:
         case 189:
            return java.sql.Types.BINARY;
         case 47:
         case 175:
            return java.sql.Types.CHAR;
         case 48: // tinyint
            return java.sql.Types.TINYINT;
       case 50: // bit
         return java.sql.Types.BIT;
         case 52: // smallint
            return java.sql.Types.SMALLINT;
         case 56: // int
            return java.sql.Types.INTEGER;
         case 58: // smalldatetime
         case 61: // datetime
         case 111: // datetimen
            return java.sql.Types.TIMESTAMP;
       case 59: // real
            return java.sql.Types.REAL;
         case 60: // money
         case 110: // moneyn
         case 122: // smallmoney
            // All money forms are NUMERIC, in line with the BigDecimal class name and isCurrency.
            return java.sql.Types.NUMERIC;
         case 62: // float
            return java.sql.Types.FLOAT;
        case 98: // sql_variant
            return -150;
         case 99: // ntext
				return -10;
         case 103: // sensitivity
			    return java.sql.Types.NULL;
       case 104: // bit
         return java.sql.Types.BIT;
         case 106: // decimal
            return java.sql.Types.DECIMAL;
         case 108: // numeric
            return java.sql.Types.NUMERIC;
       case 109: // floatn
           switch( columnSizes[index] ){
              case 4: //real
                  return java.sql.Types.REAL;
              case 8: //float
                  return java.sql.Types.FLOAT;
              default:
                  return java.sql.Types.FLOAT;
           }
         case 127: // bigint
            return java.sql.Types.BIGINT;
         case 225: // longbinary
            return java.sql.Types.VARBINARY;
         case 231: // nvarchar
				return java.sql.Types.NVARCHAR;
         case 239: // nchar
				return -8;
        case 240: // utcdatetime
           return java.sql.Types.TIMESTAMP;
			case 241: // xml
				// xml is reported as VARCHAR, and the large types below as their regular JDBC
				// types.
				return java.sql.Types.VARCHAR;
         case 421: // large varbinary
            return java.sql.Types.VARBINARY;
         case 423: // large varchar
            return java.sql.Types.VARCHAR;
         case 487: // large nvarchar
            return java.sql.Types.NVARCHAR;
        case 496: // date
        	return java.sql.Types.DATE;
        case 752: // time
        	return java.sql.Types.TIME;
         default:
         if( statement.connection.driver.isLoggingEnabled() ){
            statement.connection.driver.log( "Unknown data type:" + dataTypes[index], statement.connection );
         }
    }
         return 0;
   }

   /**
 * Return the type of the column as a string.
 *
 * @param column the first column is 1, the second is 2, ...
 * @return The SQL type
 * @throws SQLException if the column number is not correct
 */
public String getColumnTypeName( final int column ) throws SQLException{
      final int index = checkColumnIndex( column );
      // Names follow the same codes and size or subtype splits as getJdbcType, but subtype 18 and
      // code 173 with subtype 80 get names of their own.
      switch( dataTypes[index] ){
        case 31:
            return "void";
         case 34:
            return "image";
         case 35:
            return "text";
         case 36:
            return "uniqueidentifier";
        case 37:
        case 165:
            switch( dataSubtypes[index] ){
                case 3:
                     return "binary";
                case 80:
                     return "timestamp";
               default:
                     return "varbinary";
            }
        case 38:
            switch( columnSizes[index] ){
                case 1:
                    return "tinyint";
                case 2:
                    return "smallint";
                case 4:
                    return "int";
                case 8:
                    return "bigint";
                default:
                    // Sizes other than 1, 2, 4 and 8 fall back to the generic name intn; floatn,
                    // moneyn and datetimen below do the same.
                    return "intn";
            }
         case 39:
         case 167:
            switch( dataSubtypes[index] ){
                case 1:
                     return "char";
                case 18:
                     return "sysname";
            default:
                    return "varchar";
            }
        case 45:
            return "binary";
        case 47:
        case 175:
            return "char";
        case 48:
            return "tinyint";
       case 50:
       case 104:
            return "bit";
        case 52:
            return "smallint";
        case 56:
            return "int";
         case 58:
            return "smalldatetime";
        case 59:
            return "real";
        case 60:
            return "money";
         case 61:
            return "datetime";
        case 62:
            return "float";
        case 98:
            return "sql_variant";
         case 99:
            return "ntext";
         case 103:
            return "sensitivety";
        case 106:
            return "decimal";
        case 108:
            return "numeric";
        case 109:
            switch( columnSizes[index] ){
                case 4:
                    return "real";
                case 8:
                    return "float";
                default:
                    return "floatn";
             }
        case 110:
            switch( columnSizes[index] ){
                case 4:
                    return "smallmoney";
                case 8:
                    return "money";
                default:
                    return "moneyn";
            }
         case 111:
            switch( columnSizes[index] ){
               case 4: //smalldatetime
                  return "smalldatetime";
               case 8: //datetime
                  return "datetime";
               default:
                  return "datetimen";
            }
        case 122:
            return "smallmoney";
        case 127:
            return "bigint";
        case 173:
            // Only here is subtype 80 of code 173 told apart; getJdbcType maps 173 to BINARY for
            // any subtype.
            switch( dataSubtypes[index] ){
                case 80:
                    return "timestamp";
            default:
               return "binary";
            }
        case 189:
            return "timestamp";
         case 225:
            return "longbinary";
         case 231:
            return "nvarchar";
         case 239:
            return "nchar";
        case 240:
            return "utcdatetime";
         case 241:
        	return "xml"; 
         // The large types share the names of their regular forms, so the name alone does not show
         // which was sent.
         case 421:
            return "varbinary";
         case 423:
            return "varchar";
         case 487:
            return "nvarchar";
        case 496:
        	return "date";
        case 752:
        	return "time";
         default:
         if( statement.connection.driver.isLoggingEnabled() ){
            statement.connection.driver.log( "Unknown data type:" + dataTypes[index], statement.connection );
         }
    }
    // Unknown codes give null rather than an exception.
    return null;
   }

   /**
 * Indicates whether the case of the column's values matters. This is returned as false.
 *
 * @param column Ignored.
 * @return false
 */
public boolean isCaseSensitive( final int column ){
      return false;
   }

   /**
 * Indicates whether the column holds a cash value.
 *
 * @param column the first column is 1, the second is 2, ...
 * @return true for money, moneyn and smallmoney columns
 */
public boolean isCurrency( final int column ) throws SQLException{
      final int index = checkColumnIndex( column );
      switch( dataTypes[index] ){
         case 60: // money
         case 110: // moneyn
         case 122: // smallmoney
            return true;
         default:
            return false;
      }
   }

   /**
 * Indicates whether a value assigned to this column will automatically increment.
 *
 * @param column the first column is 1, the second is 2, ...
 * @return true if the identity flag of the column is set
 */
public boolean isAutoIncrement( final int column ) throws SQLException{
      // Tests bit value 16 of the flags; bit value 1 of the same field is the one isNullable
      // reads.
      if( (this.columnFlags[checkColumnIndex( column )] & 16) > 0 ){
         return true;
      }
      return false;
   }

   /**
    * Returns the fully qualified name of the Java class for values of the column.
    *
    * @param column the first column is 1, the second is 2, ...
    * @return the class name
    * @throws SQLException if the column number or the data type is not correct
    */
   public String getColumnClassName( final int column ) throws SQLException{
      final int index = checkColumnIndex( column );
      switch( dataTypes[index] ){
         case 34:
         case 37:
         case 45:
         case 165:
         case 173:
         case 189:
         case 421:
            // "[B" is the name Class.getName returns for byte[].
            return "[B";
         case 35:
         case 36:
         case 39:
         case 47:
         case 167:
         case 175:
         case 423:
            return "java.lang.String";
         case 38:
         case 48:
         case 52:
         case 56:
         case 127:
            // The size, not the code, decides the class: codes 48, 52 and 56 give Integer only
            // when their stored size is 1, 2 or 4, size 8 gives Long and any other size Number.
            switch( columnSizes[index] ){
               case 1:
               case 2:
               case 4:
                  return "java.lang.Integer";
               case 8:
                  return "java.lang.Long";
               default:
                  return "java.lang.Number";
            }
         case 50:
         case 104:
            return "java.lang.Boolean";
         case 58:
         case 61:
         case 111:
            return "java.sql.Timestamp";
         case 59:
         case 62:
         case 109:
            // Size 4 gives Float, any other size Double.
            switch( columnSizes[index] ){
               case 4:
                  return "java.lang.Float";
               default:
                  return "java.lang.Double";
            }
         case 60:
         case 106:
         case 108:
         case 110:
         case 122:
            return "java.math.BigDecimal";
         case 98:
            return "java.lang.Object";
         case 99:
         case 231:
         case 239:
         case 241:
         case 487:
            return "java.lang.String";
         default:
            // Unlike the other lookups, an unknown code throws with SQLState 01000 instead of
            // returning a default; this includes codes getJdbcType does map, such as 31, 103, 225,
            // 240, 496 and 752.
            throw TdsDriver.connectionFactory.newSqlException( statement.connection, "Unknown data type:" + dataTypes[index], "01000" );
      }
   }
}
