/*
 * Answers JDBC column metadata for one result from parallel per-column arrays indexed from 0,
 * while callers pass 1-based indexes that checkColumnIndex validates and converts. getColumnType,
 * getColumnTypeName and getPrecision each switch on the TDS type code in columnTypes; for some
 * nullable variants the width in displaySizes picks the concrete type, and for binary and varchar
 * codes columnSubTypes can. Unknown codes are written to DriverManager.println and answered with 0
 * or null. Catalog, schema, case sensitivity and writability answers are constants that ignore the
 * column.
 */
package com.inet.tds;

import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * ResultSetMetaData implemented as required in the JDBC 2.0 specification.
 */
public class TdsResultSetMetaData implements ResultSetMetaData {

  // Possible data types
  private static final int TYPE_VOID = 0x1F;
  private static final int TYPE_BIT = 0x32;
  private static final int TYPE_SMALLDATETIME = 0x3A;
  private static final int TYPE_DATETIME = 0x3D;
  private static final int TYPE_DATETIMEN = 0x6F;
  private static final int TYPE_REAL = 0x3B;
  private static final int TYPE_FLOAT = 0x3E;
  private static final int TYPE_FLOATN = 0x6D;
  private static final int TYPE_IMAGE = 0x22;
  private static final int TYPE_TINYINT = 0x30;
  private static final int TYPE_SMALLINT = 0x34;
  private static final int TYPE_INT = 0x38;
  private static final int TYPE_INTN = 0x26;
  private static final int TYPE_SMALLMONEY = 0x7A;
  private static final int TYPE_MONEY = 0x3C;
  private static final int TYPE_MONEYN = 0x6E;
  private static final int TYPE_DECIMAL = 0x6A;
  private static final int TYPE_NUMERIC = 0x6C;
  private static final int TYPE_TEXT = 0x23;
  private static final int TYPE_BINARY = 0x2D;
  private static final int TYPE_VARBINARY = 0x25;
  private static final int TYPE_LONGBINARY = 0xE1;
  private static final int TYPE_CHAR = 0x2F;
  private static final int TYPE_VARCHAR = 0x27;
  private static final int TYPE_SENSITIVITY = 0x67;
  private static final int TYPE_BITN = 0x68;
  private static final int TYPE_TIMESTAMP = 0xBD;
  private static final int TYPE_UNIQUEIDENTIFIER = 0x24;
  private static final int TYPE_BINARY_ALT = 0xAD;
  private static final int TYPE_VARBINARY_ALT = 0xA5;
  private static final int TYPE_VARCHAR_ALT = 0xA7;
  private static final int TYPE_CHAR_ALT = 0xAF;
  private static final int TYPE_NCHAR_ALT = 0xEF;
  private static final int TYPE_TEXT_ALT = 0x63;
  private static final int TYPE_NVARCHAR_ALT = 0xE7;
  private static final int TYPE_SQL_VARIANT = 0x62;
  /**
   * Its length is the column count that checkColumnIndex enforces; the other arrays are read at
   * the same zero-based index.
   */
  String[] columnNames;
  int[] columnLengths;
  /**
   * TDS type codes matched against the constants above.
   */
  int[] columnTypes;
  /**
   * Read only for the varbinary, varchar and alternate binary codes, where 0x01, 0x03, 0x50 and
   * 0x12 select char, binary, timestamp or sysname.
   */
  int[] columnSubTypes;
  /**
   * Bit 0x01 marks a nullable column and bit 0x10 an auto-increment one.
   */
  int[] columnFlags;
  /**
   * One name for the whole result; getTableName returns it for any index.
   */
  String tableName;
  /**
   * Also read as a width: for INTN, 1, 2, 4 and 8 mean tinyint, smallint, int and bigint.
   */
  int[] displaySizes;
  int[] scales;
  /**
   * Read only for decimal and numeric columns; other precisions are fixed or taken from
   * displaySizes.
   */
  int[] precisions;
  TdsStatement statement;
  /**
   * Its cursorHandle decides whether getColumnCount hides a column.
   */
  TdsResultSet resultSet;

  /**
   * The column arrays are not set here; until they are assigned, every method that reads them
   * throws NullPointerException.
   */
  public TdsResultSetMetaData(TdsStatement statement, TdsResultSet resultSet) {
    this.statement = statement;
    this.resultSet = resultSet;
  }

  public String getCatalogName(int column) throws SQLException {
    return "";
  }

  int checkColumnIndex(int index) throws SQLException {
    // Example with three columns: 1 to 3 pass and become 0 to 2, while 0 or 4 throw with SQLState
    // S1002.
    if (index <= 0 || index > columnNames.length) {
      throw new SQLException("[TDS Driver]Invalid column number (" + index + "). A number between 1 and " + columnNames.length + " is valid.", "S1002", 0);
    }
    return index - 1;
  }

  public String getColumnClassName(int index) throws SQLException {
    // Always throws, whatever the index.
    throw new SQLException("[TDS Driver]Function not supported");
  }

  public int getColumnCount() throws SQLException {
    // one column is hidden while a cursor handle is set
    if (resultSet.cursorHandle == 0) {
      return columnNames.length;
    } else {
      return columnNames.length - 1;
    }
  }

  public int getColumnDisplaySize(int index) throws SQLException {
    return displaySizes[checkColumnIndex(index)];
  }

  public String getColumnLabel(int index) throws SQLException {
    // Label and name read the same array, so they are always equal.
    return columnNames[checkColumnIndex(index)];
  }

  public String getColumnName(int index) throws SQLException {
    return columnNames[checkColumnIndex(index)];
  }

  public int getColumnType(int index) throws SQLException {
    index = checkColumnIndex(index);
    int columnType = columnTypes[index];

    switch (columnType) {
      case TYPE_BIT:
      case TYPE_BITN:
        return Types.BIT;
      case TYPE_VOID:
        return Types.NULL;
      case TYPE_IMAGE:
        return Types.LONGVARBINARY;
      case TYPE_TEXT:
        return Types.LONGVARCHAR;
      case TYPE_TINYINT:
        return Types.TINYINT;
      case TYPE_SMALLINT:
        return Types.SMALLINT;
      case TYPE_INT:
        return Types.INTEGER;
      // DATETIMEN is TIMESTAMP whatever its width; getColumnTypeName tells the widths apart.
      case TYPE_SMALLDATETIME:
      case TYPE_DATETIME:
      case TYPE_DATETIMEN:
        return Types.TIMESTAMP;
      case TYPE_SENSITIVITY:
        return Types.NULL;
      case TYPE_BINARY:
      case TYPE_BINARY_ALT:
        return Types.BINARY;
      case TYPE_VARBINARY:
      case TYPE_VARBINARY_ALT:
        // Timestamp columns (0x50) and subtype 0x03 are reported as fixed BINARY although their
        // code is a varbinary one.
        switch (columnSubTypes[index]) {
          case 0x03:
          case 0x50: // TIMESTAMP
            return Types.BINARY;
          default:
            return Types.VARBINARY;
        }
      case TYPE_CHAR:
        return Types.CHAR;
      case TYPE_VARCHAR:
      case TYPE_VARCHAR_ALT:
        switch (columnSubTypes[index]) {
          case 0x01:
            return Types.CHAR;
          default:
            return Types.VARCHAR;
        }
      case TYPE_TIMESTAMP:
        return Types.BINARY;
      case TYPE_SMALLMONEY:
      case TYPE_MONEY:
      case TYPE_MONEYN:
        // MONEYN maps to NUMERIC at any width.
        return Types.NUMERIC;
      case TYPE_UNIQUEIDENTIFIER:
        return -11; // driver specific type code
      case TYPE_CHAR_ALT:
        return Types.CHAR;
      case TYPE_NCHAR_ALT:
        return -8; // driver specific type code
      case TYPE_TEXT_ALT:
        return -10; // driver specific type code
      case TYPE_NVARCHAR_ALT:
        return -9; // driver specific type code
      case TYPE_LONGBINARY:
        return Types.VARBINARY;
      case TYPE_REAL:
        return Types.REAL;
      case TYPE_NUMERIC:
        return Types.NUMERIC;
      case TYPE_DECIMAL:
        return Types.DECIMAL;
      case TYPE_SQL_VARIANT:
        return -150; // driver specific type code
      case TYPE_FLOAT:
        return Types.FLOAT;
      case TYPE_INTN:
        // Width 8 gives BIGINT and 1 gives TINYINT; widths other than 1, 2, 4 and 8 fall back to
        // INTEGER.
        switch (displaySizes[index]) {
          case 1:
            return Types.TINYINT; // byte
          case 2:
            return Types.SMALLINT;
          case 4:
            return Types.INTEGER;
          case 8:
            return Types.BIGINT;
          default:
            return Types.INTEGER; // "intn";
        }
      case TYPE_FLOATN:
        // Width 4 is REAL; 8 and every other width are FLOAT.
        switch (displaySizes[index]) {
          case 4:
            return Types.REAL;
          case 8:
            return Types.FLOAT;
          default:
            return Types.FLOAT; // "floatn";
        }
      default:
        DriverManager.println("Unknown data type:" + columnType);
        // 0 is also the value of Types.NULL, so an unknown code looks like a NULL column to the
        // caller.
        return 0;
    }
  }

  public String getColumnTypeName(int index) throws SQLException {
    index = checkColumnIndex(index);
    int columnType = columnTypes[index];
    switch (columnType) {
      case TYPE_VOID:
        return "void";
      case TYPE_IMAGE:
        return "image";
      case TYPE_TEXT:
        return "text";
      case TYPE_TINYINT:
        return "tinyint";
      case TYPE_SMALLINT:
        return "smallint";
      case TYPE_INT:
        return "int";
      case TYPE_SMALLDATETIME:
        return "smalldatetime";
      case TYPE_DATETIME:
        return "datetime";
      case TYPE_UNIQUEIDENTIFIER:
        return "uniqueidentifier";
      case TYPE_BITN:
      case TYPE_BIT:
        return "bit";
      case TYPE_BINARY:
        return "binary";
      case TYPE_BINARY_ALT:
        // Only this alternate binary code reads a subtype here; 0x50 names it timestamp, while
        // getColumnType still returns BINARY.
        switch (columnSubTypes[index]) {
          case 0x50:
            return "timestamp";
          default:
            return "binary";
        }
      case TYPE_VARBINARY:
      case TYPE_VARBINARY_ALT:
        switch (columnSubTypes[index]) {
          case 0x03:
            return "binary";
          case 0x50:
            return "timestamp";
          default:
            return "varbinary";
        }
      case TYPE_CHAR:
      case TYPE_CHAR_ALT:
        return "char";
      case TYPE_VARCHAR:
      case TYPE_VARCHAR_ALT:
        switch (columnSubTypes[index]) {
          case 0x01:
            return "char";
          // 0x12 names a sysname column, which getColumnType still reports as VARCHAR.
          case 0x12:
            return "sysname";
          default:
            return "varchar";
        }
      case TYPE_TIMESTAMP:
        return "timestamp";
      case TYPE_SMALLMONEY:
        return "smallmoney";
      case TYPE_MONEY:
        return "money";
      case TYPE_MONEYN:
        // Width 4 is smallmoney, 8 money, and any other width keeps the generic name "moneyn".
        switch (displaySizes[index]) {
          case 4:
            return "smallmoney";
          case 8:
            return "money";
          default:
            return "moneyn";
        }
      case TYPE_LONGBINARY:
        return "longbinary";
      case TYPE_NVARCHAR_ALT:
        return "nvarchar";
      case TYPE_NCHAR_ALT:
        return "nchar";
      case TYPE_TEXT_ALT:
        return "ntext";
      case TYPE_REAL:
        return "real";
      case TYPE_NUMERIC:
        return "numeric";
      case TYPE_DECIMAL:
        return "decimal";
      case TYPE_SQL_VARIANT:
        return "sql_variant";
      case TYPE_FLOAT:
        return "float";
      case TYPE_INTN:
        switch (displaySizes[index]) {
          case 1:
            return "tinyint";
          case 2:
            return "smallint";
          case 4:
            return "int";
          case 8:
            return "bigint";
          default:
            return "intn";
        }
      case TYPE_DATETIMEN:
        // Same width rule as the money codes: 4 and 8 give smalldatetime and datetime.
        switch (displaySizes[index]) {
          case 4:
            return "smalldatetime";
          case 8:
            return "datetime";
          default:
            return "datetimen";
        }
      case TYPE_FLOATN:
        switch (displaySizes[index]) {
          case 4:
            return "real";
          case 8:
            return "float";
          default:
            return "floatn";
        }
      case TYPE_SENSITIVITY:
        return "sensitivety";
      default:
        DriverManager.println("Unknown data type:" + columnType);
        // null for an unknown code, after the code is logged.
        return null;
    }
  }

  public int getPrecision(int index) throws SQLException {
    index = checkColumnIndex(index);
    int columnType = columnTypes[index];
    switch (columnType) {
      case TYPE_IMAGE:
        return Integer.MAX_VALUE; // 0x7FFFFFFF;
      case TYPE_TEXT:
        return 0x7FFFFFFF; // 0x7FFFFFFF;
      // Fixed precisions are digit counts of each range: tinyint's 255 has 3, smallint's 32767 has
      // 5, int's 2147483647 has 10.
      case TYPE_TINYINT:
        return 3; // 0xFF
      case TYPE_SMALLINT:
        return 5; // 0x7FFF;
      case TYPE_INT:
        return 10; // 0x7FFFFFFF;
      case TYPE_SMALLDATETIME:
        return 16; // "DDDD-mm-dd hh24:mi"
      case TYPE_DATETIME:
        return 23; // "DDDD-mm-dd hh24:mi:ss.ms"
      case TYPE_BITN:
      case TYPE_BIT:
        return 1;
      case TYPE_NCHAR_ALT:
        // National char precision is displaySizes as stored, as for the types below.
        return displaySizes[index];
      case TYPE_VARBINARY:
      case TYPE_VARCHAR:
      case TYPE_BINARY:
      case TYPE_CHAR:
      case TYPE_TEXT_ALT:
      case TYPE_VARBINARY_ALT:
      case TYPE_LONGBINARY:
      case TYPE_NVARCHAR_ALT:
      case TYPE_CHAR_ALT:
      case TYPE_VARCHAR_ALT:
      case TYPE_BINARY_ALT:
        // Character and binary types report their display size as precision.
        return displaySizes[index];
      // 36 is the length of the text form, 32 hex digits plus four hyphens.
      case TYPE_UNIQUEIDENTIFIER:
        return 36; // "uniqueidentifier";
      // REAL 24 and FLOAT 53 are binary mantissa widths rather than decimal digits.
      case TYPE_REAL:
        return 24;
      case TYPE_DECIMAL:
      case TYPE_NUMERIC:
        return precisions[index];
      case TYPE_FLOAT:
        return 53;
      case TYPE_MONEYN:
        switch (displaySizes[index]) {
          case 4:
            // Width 4 is smallmoney with 10 digits; every other width counts as money with 19.
            return 10;
          case 8:
            return 19;
          default:
            return 19; // money
        }
      case TYPE_SMALLMONEY:
        return 10;
      case TYPE_MONEY:
        return 19;
      case TYPE_SQL_VARIANT:
        return 0;
      case TYPE_INTN:
        switch (displaySizes[index]) {
          case 1:
            return 3; // byte
          case 2:
            return 5;
          case 4:
            return 10;
          case 8:
            // Width 8 is bigint, whose maximum 9223372036854775807 has 19 digits.
            return 19;
          default:
            return 10; // "intn";
        }
      case TYPE_FLOATN:
        switch (displaySizes[index]) {
          case 4:
            return 24;
          case 8:
            return 53;
          default:
            return 53; // "floatn";
        }
      case TYPE_DATETIMEN:
        switch (displaySizes[index]) {
          case 4: // smalldatetime DDDD-mm-dd hh24:mi
            return 16;
          case 8: //datetime DDDD-mm-dd hh24:mi:ss.ms
            return 23;
          default:
            return 23;
        }
      default:
        DriverManager.println("Unknown data type:" + columnType);
        // Unknown codes are logged and report precision 0.
        return 0;
    }
  }

  public int getScale(int index) throws SQLException {
    // Read straight from scales with no type check, so the value is whatever was stored for the
    // column.
    return scales[checkColumnIndex(index)];
  }

  public String getSchemaName(int column) throws SQLException {
    return "";
  }

  public String getTableName(int index) throws SQLException {
    // Ignores index and skips checkColumnIndex, so even an out-of-range index returns tableName.
    return tableName;
  }

  public boolean isAutoIncrement(int index) throws SQLException {
    // Flags 0x11, for example, make a column both auto-increment and nullable.
    return (columnFlags[checkColumnIndex(index)] & 0x10) > 0;
  }

  public boolean isCaseSensitive(int column) throws SQLException {
    return false;
  }

  public boolean isCurrency(final int index) throws SQLException {
    // Only the three money codes count as currency, MONEYN at any width.
    switch (columnTypes[checkColumnIndex(index)]) {
      case TYPE_SMALLMONEY:
      case TYPE_MONEY:
      case TYPE_MONEYN:
        return true;
      default:
        return false;
    }
  }

  public boolean isDefinitelyWritable(int column) throws SQLException {
    return false;
  }

  public int isNullable(int index) throws SQLException {
    // Only columnNullable or columnNoNulls result; columnNullableUnknown is never returned.
    return (columnFlags[checkColumnIndex(index)] & 0x01) > 0 ? columnNullable
            : columnNoNulls;
  }

  public boolean isReadOnly(int column) throws SQLException {
    return false;
  }

  public boolean isSearchable(int index) throws SQLException {
    // All columns are searchable -- except image
    return (columnTypes[checkColumnIndex(index)] != TYPE_IMAGE);
  }

  public boolean isSigned(int index) throws SQLException {
    index = checkColumnIndex(index);
    switch (columnTypes[index]) {
      // Character, binary, date, bit, tinyint and the listed special codes count as unsigned.
      case TYPE_VOID:
      case TYPE_IMAGE:
      case TYPE_TEXT:
      case TYPE_VARBINARY:
      case TYPE_VARCHAR:
      case TYPE_BINARY:
      case TYPE_CHAR:
      case TYPE_TINYINT:
      case TYPE_BIT:
      case TYPE_SMALLDATETIME:
      case TYPE_DATETIME:
      case TYPE_SQL_VARIANT:
      case TYPE_DATETIMEN:
      case TYPE_LONGBINARY:
      case TYPE_NVARCHAR_ALT:
      case TYPE_NCHAR_ALT:
      case TYPE_CHAR_ALT:
      case TYPE_VARCHAR_ALT:
      case TYPE_BINARY_ALT:
      case TYPE_VARBINARY_ALT:
      case TYPE_TEXT_ALT:
      case TYPE_BITN:
      case TYPE_UNIQUEIDENTIFIER:
        return false;
      case TYPE_INTN:
        // Width 1 is tinyint, which is unsigned; other widths fall through without a break to the
        // default and are signed.
        if (displaySizes[index] == 1) {
          return false; // byte
        }
      default:
        // Every code not listed above, known or unknown, reports signed.
        return true;
    }
  }

  public boolean isWritable(int column) throws SQLException {
    return true;
  }
}
