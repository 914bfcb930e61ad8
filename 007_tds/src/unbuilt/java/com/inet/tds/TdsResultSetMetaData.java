package com.inet.tds;

import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Meta data for a <code>ResultSet</code>.
 */
public class TdsResultSetMetaData implements ResultSetMetaData {

/**
 * The column arrays are not set here. Until they are filled, any method calling checkColumnIndex
 * throws a NullPointerException.
 */
public TdsResultSetMetaData(TdsStatement stmt, TdsResultSet set) {
  statement = stmt;
  resultSet = set;
  }

/**
 * Will a write on the column definitely succeed?
 * @param column the first column is 1, the second is 2...
 * @return true if so
 * @exception SQLException if a database-access error occurs
 */
public boolean isDefinitelyWritable(int column) throws SQLException {
  // This and the other constant answers (isWritable, getSchemaName, isCaseSensitive, isReadOnly,
  // getCatalogName) skip the index check, so an invalid column raises no exception.
  return false;
  }

/**
 * Indicates whether the designated column is possibly writable.
 * @param column the first column is 1, the second is 2...
 * @return true if so
 * @exception SQLException if a database-access error occurs
 */
public boolean isWritable(int column) throws SQLException {
  return true;
  }

/**
 * What's a column's table's schema?
 * @param column the first column is 1, the second is 2...
 * @return schema name or "" if not applicable
 * @exception SQLException if a database-access error occurs
 */
public String getSchemaName(int column) throws SQLException {
  return "";
  }

/**
 * Get the designated column's specified column size.
 * For numeric data, this is the maximum precision.  For character data, this 
 * is the length in characters.  For datetime datatypes, this is the length 
 * in characters of the String representation (assuming the maximum allowed 
 * precision of the fractional seconds component). For binary data, this is 
 * the length in bytes.
 * 0 is returned for data types where the column size is not applicable.
 * @param column the first column is 1, the second is 2, ...
 * @return precision
 * @exception SQLException if a database-access error occurs.
 */
public int getPrecision(int column) throws SQLException {
  int index = checkColumnIndex(column);
  int type = columnTypes[index];
  switch(type) {
    case CHAR_TYPE: case CHARN_TYPE: case VARCHAR_TYPE: case VARCHARN_TYPE:
    case BINARY_TYPE: case BINARYN_TYPE: case VARBINARY_TYPE: case VARBINARYN_TYPE:
    case LONGBINARY_TYPE: case NCHAR_TYPE: case NVARCHAR_TYPE: case NTEXT_TYPE:
      // Character and binary types report their stored length.
      return columnLengths[index];
    case TEXT_TYPE: case IMAGE_TYPE:
      // TEXT and IMAGE report Integer.MAX_VALUE as unbounded.
      return Integer.MAX_VALUE;

    // Fixed types report the digits of their largest value: 255 has 3, 32767 has 5, 2147483647 has
    // 10. Real and float report mantissa bits, 24 and 53.
    case TINYINT_TYPE:
      return 3;
    case SMALLINT_TYPE:
      return 5;
    case INT_TYPE:
      return 10;
    case BIT_TYPE: case BITN_TYPE:
      return 1;
    case REAL_TYPE:
      return 24;
    case FLOAT_TYPE:
      return 53;
    case MONEY_TYPE:
      return 19;
    case SMALLMONEY_TYPE:
      return 10;
    case DECIMAL_TYPE: case NUMERIC_TYPE:
      return columnPrecisions[index];
    // 23 is the length of "yyyy-mm-dd hh:mm:ss.fff"; 16, below, is that of "yyyy-mm-dd hh:mm".
    case DATETIME_TYPE:
      return 23;
    case SMALLDATETIME_TYPE:
      return 16;
    case UNIQUEIDENTIFIER_TYPE:
      // 36 is the length of the hyphenated string form.
      return 36;
    case INTN_TYPE:
      // The precision follows the byte length: 1, 2, 4 and 8 bytes give 3, 5, 10 and 19 digits
      // (9223372036854775807 has 19). Any other length reports 10.
      switch(columnLengths[index]) {
        case 1: return 3;
        case 2: return 5;
        case 4: return 10;
        case 8: return 19;
        default: return 10;
        }
    case FLOATN_TYPE:
      // Four bytes are a real with 24 bits. Any other length is treated as a float with 53.
      switch(columnLengths[index]) {
        case 4: return 24;
        case 8: return 53;
        default: return 53;
        }
    case MONEYN_TYPE:
      // Four bytes are reported like smallmoney, anything else like money.
      switch(columnLengths[index]) {
        case 4: return 10;
        case 8: return 19;
        default: return 19;
        }
    case DATETIMEN_TYPE:
      // Four bytes are reported like smalldatetime, anything else like datetime.
      switch(columnLengths[index]) {
        case 4: return 16;
        case 8: return 23;
        default: return 23;
        }

    case SQL_VARIANT_TYPE:
      return 0;

    default:
      // An unknown type is only logged, and 0 is returned without an exception.
      DriverManager.println("Unknown data type:"+type);
      return 0;
    }
  }

/**
 * Is the column case sensitive?
 * @param column the first column is 1, the second is 2...
 * @return true if so
 * @exception SQLException if a database-access error occurs
 */
public boolean isCaseSensitive(int column) throws SQLException {
  return false;
  }

/**
 * Is the column a cash value?
 * @param column the first column is 1, the second is 2...
 * @return true if so
 * @exception SQLException if a database-access error occurs
 */
public boolean isCurrency(int column) throws SQLException {
  switch(columnTypes[checkColumnIndex(column)]) {
    case MONEY_TYPE: case MONEYN_TYPE: case SMALLMONEY_TYPE:
      return true;
    default:
      return false;
    }  
  }

/**
 * Get the column's normal max width in chars.
 * @param column the first column is 1, the second is 2...
 * @return max col size in chars
 * @exception SQLException if a database-access error occurs
 */
public int getColumnDisplaySize(int column) throws SQLException {
  // This is the display width in characters, not the stored length.
  return columnWidths[checkColumnIndex(column)];
  }

/**
 * Get the column's number of decimal digits.
 * @param column the first column is 1, the second is 2...
 * @return number of decimal digits.
 * @exception SQLException if a database-access error occurs
 */
public int getScale(int column) throws SQLException {
  return columnScales[checkColumnIndex(column)];
  }

/** Is the column read only? */
public boolean isReadOnly(int column) throws SQLException { return false; }

/** Is the column auto increment? */
public boolean isAutoIncrement(int column) throws SQLException {
  return (columnFlags[checkColumnIndex(column)]&0x10) > 0;
  }

/**
 * Is the column nullable?
 * @param column the first column is 1, the second is 2...
 * @return one of <code>columnNoNulls</code> or <code>columnNullable</code>
 * @exception SQLException if a database-access error occurs
 */
public int isNullable(int column) throws SQLException {
  return (columnFlags[checkColumnIndex(column)]&1)>0 ? 
    columnNullable : columnNoNulls;
  }

/**
 * Is the column a signed number?
 * @param column the first column is 1, the second is 2...
 * @return true if so
 * @exception SQLException if a database-access error occurs
 */
public boolean isSigned(int column) throws SQLException {
  int index = checkColumnIndex(column);
  // Types not listed, including the nullable char and binary types and NTEXT, fall through to
  // true.
  switch(columnTypes[index]) {
    case VOID_TYPE: case BIT_TYPE: case BINARY_TYPE:
    case VARBINARY_TYPE: case LONGBINARY_TYPE:
    case CHAR_TYPE: case VARCHAR_TYPE:
    case NCHAR_TYPE: case NVARCHAR_TYPE:
    case TEXT_TYPE: case IMAGE_TYPE: case DATETIME_TYPE: case SMALLDATETIME_TYPE:
    case DATETIMEN_TYPE: case TINYINT_TYPE:
    case SQL_VARIANT_TYPE:
      return false;
    case INTN_TYPE:
      // An INTN of length 1 is reported as tinyint and is unsigned. Other lengths leave the switch
      // and return true.
      if(columnLengths[index]==1)
        return false;
    }
  return true;
  }

/**
 * Can the column be used in a where clause?
 * @param column the first column is 1, the second is 2...
 * @return true if so
 * @exception SQLException if a database-access error occurs
 */
public boolean isSearchable(int column) throws SQLException {
  int index = checkColumnIndex(column);
  // Only image is unsearchable, so text columns report true.
  return columnTypes[index]!=IMAGE_TYPE;
  }

/**
 * What's a column's table's catalog name?
 * @param column the first column is 1, the second is 2...
 * @return catalog name or "" if not applicable
 * @exception SQLException if a database-access error occurs
 */
public String getCatalogName(int column) throws SQLException {
  return "";
  }

/**
 * What's a column's table name?
 * @param column the first column is 1, the second is 2...
 * @return table name
 * @exception SQLException if a database-access error occurs
 */
public String getTableName(int column) throws SQLException {
  // The argument is ignored; the same table name is returned for every column.
  return tableName;
  }

/**
 * What's a column's data source specific type name?
 * @param column the first column is 1, the second is 2...
 * @return type name or null if the type is unknown
 * @exception SQLException if a database-access error occurs
 */
public String getColumnTypeName(int column) throws SQLException {
  // Returns null for an unknown type after logging it.
  int index = checkColumnIndex(column);
  int type = columnTypes[index];
  switch(type) {
    case VOID_TYPE: return "void";
    case IMAGE_TYPE: return "image";
    case TEXT_TYPE: return "text";
    case NTEXT_TYPE: return "ntext";
    case UNIQUEIDENTIFIER_TYPE: return "uniqueidentifier";
    case SQL_VARIANT_TYPE: return "sql_variant";

    // The name follows the byte length, and 8 bytes are bigint.
    case INTN_TYPE:
      switch(columnLengths[index]) {
        case 1: return "tinyint";
        case 2: return "smallint";
        case 4: return "int";
        case 8: return "bigint";
        default: return "intn";
        }
    case BIT_TYPE: case BITN_TYPE: return "bit";
    case TINYINT_TYPE: return "tinyint";
    case SMALLINT_TYPE: return "smallint";
    case INT_TYPE: return "int";

    case BINARY_TYPE: return "binary";
    // Here the user type, not the wire type, selects "timestamp" (80) over "binary". getColumnType
    // checks the same user types, so the two methods must stay in step.
    case BINARYN_TYPE: switch(columnUserTypes[index]) {
        case 3: return "binary";
        case 80: return "timestamp";
        default: return "binary";
        }
    case VARBINARY_TYPE: case VARBINARYN_TYPE:
      switch(columnUserTypes[index]) {
        case 3: return "binary";
        case 80: return "timestamp";
        default: return "varbinary";
        }
    case LONGBINARY_TYPE: return "longbinary";
    case CHAR_TYPE: case CHARN_TYPE: return "char";
    case NCHAR_TYPE: return "nchar";
    // User type 1 reports as char and 18 as sysname. getColumnType also reports user type 1 as
    // CHAR.
    case VARCHAR_TYPE: case VARCHARN_TYPE: switch(columnUserTypes[index]) {
        case 1: return "char";
        case 18: return "sysname";
        default: return "varchar";
        }
    case NVARCHAR_TYPE: return "nvarchar";

    case SMALLDATETIME_TYPE: return "smalldatetime";
    case DATETIME_TYPE: return "datetime";
    case DATETIMEN_TYPE: switch(columnLengths[index]) {
        case 4: return "smalldatetime";
        case 8: return "datetime";
        default: return "datetimen";
        }

    case SENSITIVITY_TYPE: return "sensitivety";
    case TIMESTAMP_TYPE: return "timestamp";

    case REAL_TYPE: return "real";
    case FLOATN_TYPE: switch(columnLengths[index]) {
        case 4: return "real";
        case 8: return "float";
        default: return "floatn";
        }
    case FLOAT_TYPE: return "float";

    case SMALLMONEY_TYPE: return "smallmoney";
    case MONEY_TYPE: return "money";
    case MONEYN_TYPE: switch(columnLengths[index]) {
        case 4: return "smallmoney";
        case 8: return "money";
        default: return "moneyn";
        }

    case DECIMAL_TYPE: return "decimal";
    case NUMERIC_TYPE: return "numeric";
    }
  DriverManager.println("unknown datatype:"+type);
  return null;
  }

/**
 * What's a column's SQL type ?
 * @param column the first column is 1, the second is 2, ...
 * @return column type code
 * @exception SQLException if a database-access error occurs
 */
public int getColumnType(int column) throws SQLException {
  int index = checkColumnIndex(column);
  int type = columnTypes[index];
  switch(type) {
    case VOID_TYPE: return Types.NULL;
    case IMAGE_TYPE: return Types.LONGVARBINARY;
    case TEXT_TYPE: return Types.LONGVARCHAR;
    case NTEXT_TYPE: return -10; // not a java.sql.Types constant
    case UNIQUEIDENTIFIER_TYPE: return -11; // not a java.sql.Types constant
    case SQL_VARIANT_TYPE: return -150; // not a java.sql.Types constant

    case INTN_TYPE:
      switch(columnLengths[index]) {
        case 1: return Types.TINYINT;
        case 2: return Types.SMALLINT;
        case 4: return Types.INTEGER;
        case 8: return Types.BIGINT;
        default: return Types.INTEGER;
        }
    case BIT_TYPE: return Types.BIT;
    case BITN_TYPE: return Types.BIT;
    case TINYINT_TYPE: return Types.TINYINT;
    case SMALLINT_TYPE: return Types.SMALLINT;
    case INT_TYPE: return Types.INTEGER;

    case BINARY_TYPE: return Types.BINARY;
    case BINARYN_TYPE: switch(columnUserTypes[index]) {
        case 80: return Types.BINARY;
        default: return Types.BINARY;
        }
    case VARBINARY_TYPE: case VARBINARYN_TYPE: 
      switch(columnUserTypes[index]) {
        case 80: return Types.BINARY;
        case 3: return Types.BINARY;
        default: return Types.VARBINARY;
        }
    case LONGBINARY_TYPE: return Types.VARBINARY;
    case CHAR_TYPE: case CHARN_TYPE: return Types.CHAR;
    case NCHAR_TYPE: return -8;
    case VARCHAR_TYPE: case VARCHARN_TYPE:
      switch(columnUserTypes[index]) {
        case 1: return Types.CHAR;
        default: return Types.VARCHAR;
        }
    case NVARCHAR_TYPE: return Types.NVARCHAR;

    // All datetime variants map to TIMESTAMP and differ only in getPrecision.
    case SMALLDATETIME_TYPE: case DATETIME_TYPE:
    case DATETIMEN_TYPE:
      return Types.TIMESTAMP;
    // TIMESTAMP_TYPE maps to BINARY, not to Types.TIMESTAMP.
    case TIMESTAMP_TYPE: return Types.BINARY;

    case SENSITIVITY_TYPE: return Types.NULL;

    case REAL_TYPE: return Types.REAL;
    case FLOATN_TYPE: switch(columnLengths[index]) {
        case 4: return Types.REAL;
        case 8: return Types.FLOAT;
        default: return Types.FLOAT;
        }
    case FLOAT_TYPE: return Types.FLOAT;

    // All money types report NUMERIC, and only isCurrency tells them apart.
    case SMALLMONEY_TYPE: return Types.NUMERIC;
    case MONEY_TYPE: return Types.NUMERIC;
    case MONEYN_TYPE: switch(columnLengths[index]) {
        case 4: return Types.NUMERIC;
        case 8: return Types.NUMERIC;
        default: return Types.NUMERIC;
        }

    case DECIMAL_TYPE: return Types.DECIMAL;
    case NUMERIC_TYPE: return Types.NUMERIC;
    }
  // Returns 0, which equals Types.NULL, so an unknown type looks like VOID_TYPE.
  DriverManager.println("unknown datatype:"+type);
  return 0;
  }

/**
 * What's a column's name?
 * @param column the first column is 1, the second is 2...
 * @return column name or "" if not applicable
 * @exception SQLException if a database-access error occurs
 */
public String getColumnName(int column) throws SQLException {
  return columnNames[checkColumnIndex(column)];
  }

/**
 * Get the designated column's suggested title for use in printouts and 
 * displays.
 * @param column the first column is 1, the second is 2...
 * @return column label
 * @exception SQLException if a database-access error occurs
 */
public String getColumnLabel(int column) throws SQLException {
  // The label is always the column name.
  return columnNames[checkColumnIndex(column)];
  }

/**
 * What's the number of columns in the <code>ResultSet</code>?
 * @return the number
 * @exception SQLException if a database-access error occurs
 */
public int getColumnCount() throws SQLException {
  // The last column is not reported while the result set has a hidden column
  return resultSet.hiddenColumn==null ? columnNames.length : columnNames.length-1;
  }

/**
 * Check the ColumnIndex value and transform it to an array index
 */
int checkColumnIndex(int column) throws SQLException {
  // The bound counts every name, including a hidden last column, so that column passes even though
  // getColumnCount leaves it out.
  if(column<=0 || column>columnNames.length)
    throw new SQLException(
      "[TDS Driver]Invalid column number ("+column+
      "). A number between 1 and "+columnNames.length+" is valid.",
      "S1002",0);
  // Converts the 1-based JDBC number to an array index.
  return column-1;
  }

/** The statement which created this object. */
TdsStatement statement;
/** The result set whose meta data is encapsulated in this object. */
TdsResultSet resultSet;
/** The names of the columns */
String[] columnNames;
/** The number of characters for the display width of each column */
int[] columnWidths;
/** The data types of the columns */
int[] columnTypes;
/** The user types of the columns. */
int[] columnUserTypes;
/** The flags of the columns (bit 0: nullable, bit 4: auto increment) */
int[] columnFlags;
/** If there's information about the table name. */
String tableName;
/** The number of characters just required for each value in this column. */
int[] columnLengths;
/** The number of decimal digits of each column */
int[] columnScales;
/** The precision of each decimal or numeric column */
int[] columnPrecisions;

/**
 * These codes are compared with columnTypes in the switches above. Their values must stay
 * distinct, because equal case labels in one switch do not compile.
 */
private static final int VOID_TYPE = 0x1F;
private static final int BIT_TYPE = 0x32;
private static final int SMALLDATETIME_TYPE = 0x3a;
private static final int DATETIME_TYPE = 0x3d;
private static final int DATETIMEN_TYPE = 0x6f;
private static final int REAL_TYPE = 0x3b;
private static final int FLOAT_TYPE = 0x3e;
private static final int FLOATN_TYPE = 0x6d;
private static final int IMAGE_TYPE = 0x22;
private static final int TINYINT_TYPE = 0x30;
private static final int SMALLINT_TYPE = 0x34;
private static final int INT_TYPE = 0x38;
private static final int INTN_TYPE = 0x26;
private static final int SMALLMONEY_TYPE = 0x7a;
private static final int MONEY_TYPE = 0x3c;
private static final int MONEYN_TYPE = 0x6e;
private static final int DECIMAL_TYPE = 0x6a;
private static final int NUMERIC_TYPE = 0x6c;
private static final int TEXT_TYPE = 0x23;
private static final int BINARY_TYPE = 0x2d;
private static final int VARBINARY_TYPE = 0x25;
private static final int LONGBINARY_TYPE = 0xe1;
private static final int CHAR_TYPE = 0x2f;
private static final int VARCHAR_TYPE = 0x27;
private static final int SENSITIVITY_TYPE = 0x67;
private static final int BITN_TYPE = 0x68;
private static final int TIMESTAMP_TYPE = 0xbd;
private static final int UNIQUEIDENTIFIER_TYPE = 0x24;
private static final int BINARYN_TYPE = 0xad;
private static final int VARBINARYN_TYPE = 0xa5;
private static final int VARCHARN_TYPE = 0xa7;
private static final int CHARN_TYPE = 0xaf;
private static final int NCHAR_TYPE = 0xef;
private static final int NTEXT_TYPE = 0x63;
private static final int NVARCHAR_TYPE = 0xe7;
private static final int SQL_VARIANT_TYPE = 0x62;

}
