package com.inet.ora;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Base implementation of {@link ResultSetMetaData} that reads the column descriptions from a {@link ColumnBuffer}.
 * The numbers in the switches are the internal Oracle data type codes.
 */
public abstract class ColumnMetaData implements ResultSetMetaData
{

  private OraConnection connection;
  ColumnBuffer columns;


  public int getColumnCount()
  {
    return this.columns.getColumnCount();
  }


  public boolean isAutoIncrement(int column)
  {
    // Oracle has no auto increment, they are using sequences
    return false;
  }


  public boolean isCaseSensitive(int column) throws SQLException
  {
    // Column numbers are 1-based as in JDBC; the buffer is indexed from 0.
    int type = this.columns.getType(column - 1);

    // CHAR, VARCHAR2, LONG, CLOB
    if (type == 96 || type == 1 || type == 8 || type == 112)
    {
      return true;
    }

    return false;
  }


  public boolean isSearchable(int column) throws SQLException
  {
    int type = this.columns.getType(column - 1);

    switch (type)
    {
      case 1: // VARCHAR2
      case 2: // NUMBER
      case 6: // NUMBER
      case 11: // ROWID
      case 12: // DATE
      case 23: // RAW
      case 96: // CHAR
      case 180: // TIMESTAMP
      case 181: // TIMESTAMP WITH TIMEZONE
      case 231: // TIMESTAMP WITH LOCAL TIMEZONE
        return true;

      case 8: // LONG
      case 24: // LONG RAW
      case 102: // REF CURSOR
      case 109: // named type
      case 111: // named type
      case 112: // CLOB
      case 113: // BLOB
      case 114: // BFILE
        return false;

      // Codes not listed above are also reported as not searchable.
      default:
        return false;
    }
  }


  public boolean isCurrency(int column) throws SQLException
  {
    int type = this.columns.getType(column - 1);

    if (type == 2 || type == 6)
    {
      return true;
    }

    return false;
  }


  public int isNullable(int column) throws SQLException
  {
    // Nullability is read from the buffer's isSigned flag for the column, not from the type.
    if (this.columns.isSigned(column - 1))
    {
      return columnNullable;
    }

    return columnNoNulls;
  }


  public boolean isSigned(int column) throws SQLException
  {
    int type = this.columns.getType(column - 1);

    if (type == 2 || type == 6)
    {
      return true;
    }

    return false;
  }


  public int getColumnDisplaySize(int column) throws SQLException
  {
    int column_0 = column - 1;
    int type = this.columns.getType(column_0);

    switch (type)
    {
      case 2: // NUMBER
      case 6: // NUMBER
        // One extra position without scale, two with scale; precision 10 and scale 2 give 12,
        // scale 0 gives 11.
        return getPrecision(column) + (getScale(column) > 0 ? 2 : 1);

      default:
        // Other types report the buffer's getNullable value as their display size.
        return this.columns.getNullable(column_0);
    }
  }


  public String getColumnLabel(int column) throws SQLException
  {
    return getColumnName(column);
  }


  public String getColumnName(int column) throws SQLException
  {
    return this.columns.getColumnName(column - 1);
  }


  public String getSchemaName(int column) throws SQLException
  {
    String schema;

    // Reads getTypeName and returns "" instead of null when nothing is interned.
    if ((schema = this.connection.internString(this.columns.getTypeName(column - 1), -1)) == null)
    {
      return "";
    }

    return schema;
  }


  public int getPrecision(int column) throws SQLException
  {
    int column_0 = column - 1;
    int type = this.columns.getType(column_0);

    switch (type)
    {
      case 1: // VARCHAR2
      case 11: // ROWID
      case 23: // RAW
      case 96: // CHAR
        return this.columns.getNullable(column_0);

      case 2: // NUMBER
      case 6: // NUMBER
        // The NUMBER precision comes from the buffer's getScale; 0 means no declared precision and
        // is reported as 38.
        int precision = this.columns.getScale(column_0);
        return (precision != 0 ? precision : 38);

      case 8: // LONG
      case 24: // LONG RAW
      case 112: // CLOB
      case 113: // BLOB
      case 114: // BFILE
        // LONG and LOB types have no fixed limit to report.
        return Integer.MAX_VALUE;

      case 12: // DATE
      case 180: // TIMESTAMP
      case 181: // TIMESTAMP WITH TIMEZONE
      case 231: // TIMESTAMP WITH LOCAL TIMEZONE
        return 19;

      default:
        return this.columns.getScale(column_0);
    }
  }


  public int getScale(int column) throws SQLException
  {
    int scale;

    // Negative values are reported as 0, so the -127 that mapSqlType uses for REAL and DOUBLE
    // becomes 0 here.
    if ((scale = this.columns.getDisplaySize(column - 1)) < 0)
    {
      return 0;
    }

    return scale;
  }


  public String getTableName(int column)
  {
    return "";
  }


  public String getCatalogName(int column)
  {
    return "";
  }


  public int getColumnType(int column) throws SQLException
  {
    return mapSqlType(this.connection, this.columns, column - 1);
  }


  /**
   * Maps the internal Oracle data type of a column to a JDBC type.
   *
   * @param con      the connection to handle errors
   * @param cols     the columns to evaluate
   * @param column   the column number 0 based
   * @return the type ID of {@link java.sql.Types}
   * @throws SQLException if the data type is unknown
   */
  static int mapSqlType(OraConnection con, ColumnBuffer cols, int column) throws SQLException
  {
    int type = cols.getType(column);

    switch (type)
    {
      case 1: // VARCHAR2
      case 11: // ROWID
        return Types.VARCHAR;

      case 2: // NUMBER
      case 6: // NUMBER

        // With mapNumbersToInteger off, every NUMBER column is DECIMAL.
        if (!con.mapNumbers)
        {
          return Types.DECIMAL;
        }
        // else: return SMALLINT,BIGINT etc. depending on table column declaration
        int dispScale = cols.getDisplaySize(column);
        int scale = cols.getScale(column);

        // With display size 0, the getScale value picks the integer type: 5 gives INTEGER, 12
        // gives BIGINT. A value of 0 or above 18 stays DECIMAL. Only -127 with 63 or 126 gives
        // REAL or DOUBLE.
        if (dispScale == 0)
        {
          if (scale > 0 && scale <= 2)
          {
            return Types.TINYINT;
          }
          else if (scale > 2 && scale <= 4)
          {
            return Types.SMALLINT;
          }
          else if (scale > 4 && scale <= 9)
          {
            return Types.INTEGER;
          }
          else if (scale > 9 && scale <= 18)
          {
            return Types.BIGINT;
          }
          else
          {
            // extended decimal precision out of bigint: 19(18)-38
            return Types.DECIMAL;
          }
        }
        else if (dispScale == -127 && scale == 63)
        {
          return Types.REAL;
        }
        else if (dispScale == -127 && scale == 126)
        {
          return Types.DOUBLE;
        }
        // else: user type with mapped scale and precision like (8,2)
        return Types.DECIMAL;

      case 8: // LONG
        return Types.LONGVARCHAR;

      case 12: // DATE
      case 180: // TIMESTAMP
      case 181: // TIMESTAMP WITH TIMEZONE
      case 231: // TIMESTAMP WITH LOCAL TIMEZONE
        return Types.TIMESTAMP;

      case 23: // RAW
        return Types.VARBINARY;

      case 24: // LONG RAW
        return Types.LONGVARBINARY;

      case 96: // CHAR
        return Types.CHAR;

      case 102: // REF CURSOR
      case 109: // named type
      case 111: // named type
        return Types.OTHER;

      case 112: // CLOB
        return Types.CLOB;

      case 113: // BLOB
      case 114: // BFILE
        return Types.BLOB;

      default:
        // A code without a case fails, so a new type code needs a case here and in
        // getColumnTypeName.
        throw OraDriver.exceptionFactory.createConnectionMessageError(con, "Unknown datatype. <" + type + ">");
    }
  }


  public String getColumnTypeName(int column) throws SQLException
  {
    int type = this.columns.getType(column - 1);
    int csForm = this.columns.getCsForm(column - 1);

    switch (type)
    {
      case 1:
        // form 2 is the national character set
        if (csForm == 2)
        {
          return "NVARCHAR2";
        }
        else
        {
          return "VARCHAR2";
        }

      case 2:
        return "NUMBER";

      case 6:
        return "NUMBER";

      case 8:
        return "LONG";

      case 11:
        return "ROWID";

      case 12:
        return "DATE";

      case 23:
        return "RAW";

      case 24:
        return "LONG RAW";

      case 96:
        if (csForm == 2)
        {
          return "NCHAR";
        }
        else
        {
          return "CHAR";
        }

      case 102:
        return "REF CURSOR";

      case 109:
      case 111:
        String schema;

        // Named types (109, 111) report the interned getSchemaName value, or "" when that is null.
        if ((schema = this.connection.internString(this.columns.getSchemaName(column - 1), -1)) == null)
        {
          return "";
        }

        return schema;

      case 112:
        return "CLOB";

      case 113:
        return "BLOB";

      case 114:
        return "BFILE";

      case 180:
        return "TIMESTAMP";

      case 181:
        return "TIMESTAMP WITH TIMEZONE";

      case 231:
        return "TIMESTAMP WITH LOCAL TIMEZONE";

      default:
        throw OraDriver.exceptionFactory.createConnectionMessageError(this.connection, "Unknown datatype. <" + type + ">");
    }
  }


  public boolean isReadOnly(int column) throws SQLException
  {
    // Always the inverse of isWritable; only ROWID, REF CURSOR and BFILE are read-only.
    if (!isWritable(column))
    {
      return true;
    }

    return false;
  }


  public boolean isWritable(int column) throws SQLException
  {
    switch (this.columns.getType(column - 1))
    {
      case 11: // ROWID
      case 102: // REF CURSOR
      case 114: // BFILE
        return false;
    }

    return true;
  }


  public boolean isDefinitelyWritable(int column) throws SQLException
  {
    // There is no stronger check; the answer is the same as isWritable.
    return isWritable(column);
  }


  public String getColumnClassName(int column) throws SQLException
  {
    // Derived from getColumnType, so it follows mapNumbersToInteger and also throws for unknown
    // Oracle types.
    int type = getColumnType(column);

    switch (type)
    {

      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
        return "java.lang.String";

      case Types.DATE:
        return "java.sql.Timestamp";

      case Types.DECIMAL:
        return "java.math.BigDecimal";

      case Types.BIT: // BOOLEAN
        return "java.lang.Boolean";

      case Types.CLOB:
        return "java.sql.Clob";

      case Types.BLOB:
        return "java.sql.Blob";

      case Types.TINYINT:
        return Byte.class.getName();

      case Types.SMALLINT:
        return Short.class.getName();

      case Types.BIGINT:
        return Long.class.getName();

      case Types.REAL:
        return Float.class.getName();

      case Types.DOUBLE:
        return Double.class.getName();

      case Types.FLOAT:
        return Double.class.getName();

      case Types.INTEGER:
        return Integer.class.getName();

      case Types.TIMESTAMP:
        return "java.sql.Timestamp";

      case Types.LONGVARBINARY:
        return "[B";
      case Types.VARBINARY:
        return "[B";
      case Types.BINARY:
        return "[B";
      case Types.OTHER:
        // OTHER, used for REF CURSOR and named types, is reported as a byte array class name.
        return "[B";

      case Types.NCLOB:
        return "java.sql.NClob";

      default:
        // Any JDBC type without a case here fails with SQL state S1000.
        throw OraDriver.exceptionFactory.createErrorWithState("[OraDriver] getColumnClassName(): " + "unexpected sql type " + type, "S1000");
    }
  }


  ColumnMetaData(OraConnection con, ColumnBuffer cols)
  {
    this.connection = null;
    this.columns = null;

    this.connection = con;
    this.columns = cols;
  }


}
