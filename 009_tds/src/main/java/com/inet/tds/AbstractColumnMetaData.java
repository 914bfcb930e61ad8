package com.inet.tds;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The Class AbstractColumnMetaData contains for each column TdsColumn object.
 */
public abstract class AbstractColumnMetaData implements ResultSetMetaData {

    /**
     * columns is TdsColumn object array containing information for each column
     * of the result-set.
     */
    TdsColumn[] columns;

    /**
     * Indexed by TdsColumn.tableColumn, with entries read as String. While this is null,
     * getTableName returns null for every column.
     */
    Object[] tableNames;

    /**
     * Count of entries at the end of columns that are kept but not exposed. getColumnCount and
     * getColumn both exclude them.
     */
    int hiddenColumns;

    /**
     * connection is the connection of the result set; its settings answer for the columns, also after the
     * statement was closed
     */
    TdsConnection connection;

    /**
     * Constructor for AbstractColumnMetaData.
     * 
     * @param connection
     *            The connection of the result set
     */
    AbstractColumnMetaData(final TdsConnection connection) {
        this.connection = connection;
    }

    /**
     * @param column The column index for which to get the information
     * @return <code>true</code> if the column is read an writeable 
     */
    public boolean isWritable(final int column) {
        // This is constant for every column, while isDefinitelyWritable always reports false.
        return true;
    }

    /**
     * @param column The column index for which to get the information
     * @return <code>true</code> if the column contains signed values 
     * @throws SQLException
     */
    public boolean isSigned(final int column) throws SQLException {
        TdsColumn columnInfo = getColumn(column);
        switch (columnInfo.type) {
        // Type 38 (INT1/2/4/8) is unsigned only for length 1, and other lengths fall through to
        // signed. Type 48 (TINY INT) is not listed, so it reports unsigned.
        case 38:
            if (columnInfo.length == 1)
                return false;
            /* FALL THROUGH */
        case 52: /* INT2 */
        case 59: /* FLOAT4 */
        case 62: /* FLOAT8 */
        case 106: /* DECIMAL */
        case 108: /* NUMERIC */
        case 122: /* MONEY4 */
        case 127: /* INT8 */
        case 60: /* MONEY */
        case 109: /* FLOATN */
        case 110: /* MONEYN */
        case 56: /* INT4 */
            return true;

        default:
            return false;
        }
    }

    /**
    * @param column The column index for which to get the information
    * @return <code>true</code> if the column can be used in a WHERE clause
    * @throws SQLException
    */
    public boolean isSearchable(final int column) throws SQLException {
        // Only TEXT, IMAGE and ntext report false. Every other type, including unknown ones,
        // reports true.
        switch (getColumn(column).type) {
        case 35:
        case 99:
        case 34:
            return false;
        }
        return true;
    }

    /**
    * @param column The column index for which to get the information
    * @return <code>true</code> if the column is read only
    */
    public boolean isReadOnly(final int column) {
        return false;
    }

    /**
    * @param column The column index for which to get the information
    * @return the nullability status of the given column; one of columnNoNulls, 
    * columnNullable or columnNullableUnknown
    * @throws SQLException
    */
    public int isNullable(final int column) throws SQLException {
        // Bit 0x01 of flags marks a nullable column; columnNullableUnknown is never returned.
        return (getColumn(column).flags & 1) > 0 ? columnNullable
                : columnNoNulls;
    }

    /**
     * @param column The column index for which to get the information
     * @return <code>true</code> if a write on the column will definitely succeed
     */
    public boolean isDefinitelyWritable(final int column) {
        return false;
    }

    /**
     * @param column The column index for which to get the information
     * @return <code>true</code> if the column represents a currency value
     * @throws SQLException
     */
    public boolean isCurrency(final int column) throws SQLException {
        TdsColumn columnInfo = getColumn(column);
        switch (columnInfo.type) {
        case 122:
        case 60:
        case 110:
            return true;
        }
        return false;
    }

    /**
     * @param column The column index for which to get the information
     * @return <code>true</code> if a column's case matters
     */
    public boolean isCaseSensitive(final int column) {
        return false;
    }

    /**
     * @param column The column index for which to get the information
     * @return <code>true</code> if the column is automatically numbered
     */
    public boolean isAutoIncrement(final int column) throws SQLException {
        // Bit 0x10 of flags marks an auto-increment column.
        return (getColumn(column).flags & 0x10) > 0 ? true
                : false;
    }

    /**
     * @param column The column index for which to get the information
     * @return table name or <code>null</code> if not applicable
     */
    public String getTableName(final int column) throws SQLException {
        TdsColumn columnInfo = getColumn(column);
        if (tableNames != null) {
            // A negative tableColumn means the column has no entry in tableNames.
            if (columnInfo.tableColumn < 0)
                return null;
            return (String) tableNames[columnInfo.tableColumn];
        }
        return null;
    }

    /**
     * @param column the first column is 1, the second is 2, ...
     * @return schema name or "" if not applicable
     */
    public String getSchemaName(int column) {
        return "";
    }

    /**
     * @param column The column index for which to get the information
     * @return column's number of digits to right of the decimal point
     * @throws SQLException
     */
    public int getScale(int column) throws SQLException {
        return getColumn(column).scale;
    }

    /**
     * @param column The column index for which to get the information
     * @return column's number of decimal digits
     * @throws SQLException
     */
    public int getPrecision(int column) throws SQLException {
        TdsColumn columnInfo = getColumn(column);
        switch (columnInfo.type) {
        case 35: /* TEXT */
            return Integer.MAX_VALUE;
        case 34: /* IMAGE */
            return Integer.MAX_VALUE;

        case 48: /* TINY INT */
            return 3;
        // Precision follows the byte length: 1, 2, 4 or 8 bytes give 3, 5, 10 or 19 digits. Any
        // other length is treated like 4 bytes.
        case 38: /* INT1/2/4/8 */
            switch (columnInfo.length) {
            case 1:
                return 3;
            case 2:
                return 5;
            case 8:
                return 19;
            case 4:
                return 10;
            default:
                return 10;
            }
        case 52: /* INT2 */
            return 5;
        case 56: /* INT4 */
            return 10;
        case 127: /* INT8 */
            return 19;
        case 50: /* BIT */
        case 104: // bitn
            return 1;
        case 36: /* GUID */
            return 36;
        case 59: /* FLOAT4 */
            return 24;
        case 62: /* FLOAT8 */
            return 53;
        case 122: /* MONEY4 */
            return 10;
        case 60: /* MONEY */
            return 19;
        case 61: /* DATETIME */
            return 23;
        case 58: /* DATETIME4 */
            return 16;
        case 106: /* DECIMAL */
        case 108: /* NUMERIC */
            // Only DECIMAL and NUMERIC take the precision stored in TdsColumn.
            return columnInfo.precision;

        case 110: // money n
            switch (columnInfo.length) {
            case 4:
                return 10;
            case 8:
                return 19;
            default:
                return 19;
            }
        case 111: // datetime n
            switch (columnInfo.length) {
            case 4:
                return 16;
            case 8:
                return 23;
            default:
                return 23;
            }

        case 109: // floatn
            switch (columnInfo.length) {
            case 4:
                return 24;
            case 8:
                return 53;
            default:
                return 53;
            }
        // For these character and binary types the precision is the column length from TdsColumn.
        case 165: /* VARBINARY */
        case 173: /* BINARY */
        case 239: // nchar
        case 231: // nvarchar
        case 47:
        case 167:
        case 175:
        case 225: // longbinary
        case 45: /* BINARY */
        case 37: /* VARBINARY */
        case 39:
        case 99:
            return columnInfo.length;

        case 98: // sql_variant
            return 0;

        }
        // An unknown type is logged when logging is on and reports 0, the same value as
        // sql_variant.
        if (connection.driver.isLogging())
            connection.driver.log("Unknown data type:" + columnInfo.type, connection);
        return 0;
    }

    /**
     * @param column The column index for which to get the information
     * @return SQL name used by the driver for the column type
     * @throws SQLException
     */
    public String getColumnTypeName(final int column) throws SQLException {
        TdsColumn columnInfo = getColumn(column);
        switch (columnInfo.type) {
        case 103:
            return "sensitivety";
        case 39:
        case 167:
            // userType refines the type: 1 reports char, 18 reports sysname and anything else
            // varchar. getSqlType applies the same userType 1 rule.
            if (columnInfo.userType == 1)
                return "char";
            if (columnInfo.userType == 18)
                return "sysname";
            return "varchar";
        case 31:
            return "void";
        case 50:
            return "bit";
        case 48:
            return "tinyint";
        case 52:
            return "smallint";
        case 56:
            return "int";

        case 99:
            return "ntext";
        case 58:
            return "smalldatetime";
        case 62:
            return "float";
        case 42:
            return "datetime2";
        case 40:
            return "date";
        case 41:
            return "time";

        case 60:
            return "money";

        case 122:
            return "smallmoney";
        case 34:
            return "image";
        case 35:
            return "text";
        case 36:
            return "uniqueidentifier";

        case 240:
            // Type 240 takes its name from TdsColumn.typeName instead of a fixed string.
            return columnInfo.typeName;
        case 189:
            return "timestamp";

        case 104:
            return "bit";
        case 98:
            return "sql_variant";
        case 37:
        case 165:
            // userType 3 reports binary and 80 reports timestamp. getSqlType maps both to BINARY.
            if (columnInfo.userType == 3)
                return "binary";
            if (columnInfo.userType == 80)
                return "timestamp";
            return "varbinary";
        case 45:
            return "binary";
        case 173:
            switch (columnInfo.userType) {
            case 80:
                return "timestamp";
            default:
                return "binary";
            }

        case 106:
            return "decimal";
        case 108:
            return "numeric";
        case 61:
            return "datetime";
        case 59:
            return "real";
        case 127:
            return "bigint";
        case 109:
            // The name follows the length: 8 bytes give float, 4 bytes give real and anything else
            // floatn. Types 110, 38 and 111 below follow the same pattern.
            switch (columnInfo.length) {
            case 8:
                return "float";
            case 4:
                return "real";
            }
            return "floatn";
        case 110:
            switch (columnInfo.length) {
            case 8:
                return "money";
            case 4:
                return "smallmoney";
            }
            return "moneyn";
        case 38:
            switch (columnInfo.length) {
            case 8:
                return "bigint";
            case 4:
                return "int";
            case 1:
                return "tinyint";
            case 2:
                return "smallint";
            }
            return "intn";
        case 47:
            return "char";
        case 225:
            return "longbinary";
        case 239:
            return "nchar";
        case 231:
            return "nvarchar";
        case 111:
            switch (columnInfo.length) {
            case 4:
                return "smalldatetime";
            case 8:
                return "datetime";
            }
            return "datetimen";

        case 241: // xml
            return "xml";
        case 487:
            return "nvarchar";
        case 175:
            return "char";
        case 423:
            return "varchar";
        case 421: // varbinary
            return "varbinary";
        default:
            // An unknown type is logged and gives null here. For the same case getSqlType returns
            // 0 and getColumnClassName throws.
            if (connection.driver.isLogging())
                connection.driver.log("Unknown data type:" + columnInfo.type,
                        connection);
            return null;
        }
    }

    /**
     * @param column the first column is 1, the second is 2, ...
     * @return SQL type from java.sql.Types
     */
    public int getColumnType(int column) throws SQLException {
        // The driver type from getSqlType passes through the connection's toJdbcType before it is
        // returned.
        return connection.toJdbcType(getSqlType(column));
    }

    /**
     * Gets the sql type.
     * 
     * @param column
     *            The column
     * @return the sql type
     */
    final int getSqlType(final int column) throws SQLException {
        TdsColumn columnInfo = getColumn(column);
        switch (columnInfo.type) {
        case 47:
        case 175:
            return java.sql.Types.CHAR;
        case 423:
            return java.sql.Types.VARCHAR;
        case 239:
            return -8; // nchar
        case 231:
        case 487:
            return java.sql.Types.NVARCHAR;

        case 103:
            return Types.NULL; // sensitivety

        case 35:
            return Types.LONGVARCHAR;
        case 99:
            return -10; // ntext
        case 31:
            return Types.NULL;
        case 45:
        case 173:
        case 189:
            return Types.BINARY;
        case 37:
        case 165:
            switch (columnInfo.userType) {
            case 3:
            case 80:
                return Types.BINARY;
            default:
                return Types.VARBINARY;
            }
        case 39:
        case 167:
            switch (columnInfo.userType) {
            case 1:
                return Types.CHAR;
            default:
                return Types.VARCHAR;
            }

        case 34:
            return Types.LONGVARBINARY;

        case 240:
            return Types.OTHER; // udt

        case 225:
            return Types.VARBINARY;

        case 48:
            return Types.TINYINT;
        case 36:
            return -11; // uniqueidentifier
        case 38:
            // The type follows the byte length, and an unexpected length reports INTEGER.
            switch (columnInfo.length) {
            case 1:
                return Types.TINYINT;
            case 2:
                return Types.SMALLINT;
            case 4:
                return Types.INTEGER;
            case 8:
                return Types.BIGINT;
            }
            return Types.INTEGER;
        case 52:
            return Types.SMALLINT;
        case 56:
            return Types.INTEGER;
        case 127:
            return Types.BIGINT;
        case 50:
        case 104:
            return Types.BIT;
        case 109:
            switch (columnInfo.length) {
            case 8:
                return Types.FLOAT;
            case 4:
                return Types.REAL;
            }
            return Types.FLOAT;
        case 59:
            return Types.REAL;
        case 106:
            return Types.DECIMAL;
        case 108:
            return Types.NUMERIC;
        case 60:
        case 110:
        case 122:
            return Types.NUMERIC;
        case 111:
        case 58:
        case 61:
        case 42:
            return Types.TIMESTAMP;
        case 62:
            return Types.FLOAT;
        case 98:
            return -150; // sql_variant
        case 41:
            return Types.TIME;
        case 40:
            return Types.DATE;
        case 241:
            // xml reports SQLXML only when the connection has sqlxmlEnabled set.
            return connection.sqlxmlEnabled ? Types.SQLXML : Types.LONGVARCHAR;
        case 421: // varbinary
            return java.sql.Types.VARBINARY;
        default:
            if (connection.driver.isLogging())
                connection.driver.log("Unknown data type:" + columnInfo.type,
                        connection);
            return 0;
        }

    }

    /**
     * @param column The column index for which to get the information
     * @return column name or ""
     */
    public String getColumnName(int column) throws SQLException {
        return getColumn(column).name;
    }

    /**
     * @param column The column index
     * @return the suggested column title for use in printouts and displays
     * @throws SQLException
     */
    public String getColumnLabel(int column) throws SQLException {
        return getColumn(column).name;
    }

    /**
     * @param column The column index for which to get the information
     * @return column's maximum size in characters
     * @throws SQLException
     */
    public int getColumnDisplaySize(int column) throws SQLException {
        TdsColumn columnInfo = getColumn(column);
        switch (columnInfo.type) {
        case 241:
        case 240:
        case 421: // varbinary
        case 423: // varchar
            return Integer.MAX_VALUE;
        case 487:
            return Integer.MAX_VALUE / 2;
        case 106: // decimal
        case 108: // numeric
            // For example, precision 10 with scale 2 gives 12, and with scale 0 gives 11.
            return columnInfo.precision + (columnInfo.scale > 0 ? 2 : 1);
        default:
            // Every other type, including integer and date types, reports its byte length from
            // TdsColumn.
            return columnInfo.length;
        }
    }

    /**
     * @return number of columns
     */
    public int getColumnCount() {
        // Hidden columns are left out of the count, so valid indexes run from 1 to this value.
        return columns.length - hiddenColumns;
    }

    /**
     * @param column The column index
     * @return column's table's catalog name. 
     */
    public String getCatalogName(final int column) {
        return "";
    }

    final TdsColumn getColumn(final int column) throws SQLException {
        // Indexes are 1-based. Hidden columns sit at the end of columns, so rejecting indexes
        // above columns.length - hiddenColumns keeps them out of reach. For example, 5 columns
        // with 2 hidden accept only 1 to 3, and 4 raises S1002.
        if (column <= 0 || column > columns.length - hiddenColumns)
            throw TdsDriver.factory.createException(connection, "Invalid column number ("
                    + column + "). A number between 1 and " + (columns.length - hiddenColumns)
                    + " is valid.", "S1002");
        return columns[column - 1];
    }

    /**
     * <p>
     * Returns the fully-qualified name of the Java class whose
     * instances are manufactured if the method
     * <code>ResultSet.getObject</code> is called to retrieve a value
     * from the column. <code>ResultSet.getObject</code> may return a
     * subclass of
     * the class returned by this method.
     * </p>
     * @param columnNo
     *            the first column is 1, the second is 2
     * @return the fully-qualified name of the class in the Java programming
     *         language that would be used by the method
     *         <code>ResultSet.getObject</code> to retrieve the value in the specified column. This is
     *         the class name used for custom mapping
     */
    @Override
    public String getColumnClassName(int columnNo) throws SQLException {
        TdsColumn columnInfo = getColumn(columnNo);
        switch (columnInfo.type) {
        case 50:
        case 104:
            return "java.lang.Boolean"; // BIT
        case 38:
        case 48: // TINYINT
        case 52: // smallint
        case 56:
        case 127:
            // INT n
            switch (columnInfo.length) {
            case 8:
                return "java.lang.Long";
            case 1:
            case 2:
            case 4:
                return "java.lang.Integer";
            default:
                return "java.lang.Number";
            }
        case 59: // REAL
        case 109: // float n
        case 62: // FLOAT
            // REAL
            switch (columnInfo.length) {
            case 4:
                return "java.lang.Float";
            default:
                return "java.lang.Double";
            }
        case 106: // decimal
        case 108: // numeric
        case 60: // money
        case 110:
        case 122:
            return "java.math.BigDecimal";
        case 165:
        case 45:
        case 173:
        case 421: // varbinary
        case 189:
        case 240:
        case 37: // varbinary
        case 34: // IMAGE
            return "[B";
        case 167: // varchar
        case 39:
        case 47:
        case 175:
        case 423: // varchar
        case 35: // text
        case 36: // GUID
            return "java.lang.String";
        case 40: // date
            return "java.sql.Date";
        case 41: // time
            return "java.sql.Time";
        case 58: // smalldatetime
        case 61: // datetime
        case 111:
        case 42:
        case 43:
            return "java.sql.Timestamp";
        case 99: // ntext
        case 231: // nvarchar
        case 239: // nchar
        case 487:
            return "java.lang.String";
        case 241: // xml
            if (connection.sqlxmlEnabled)
                return "java.sql.SQLXML";
            return "java.lang.String";
        case 98:
            return "java.lang.Object";
        default:
            // Unlike getColumnTypeName and getSqlType, an unknown type here raises an SQLException
            // with state 01000.
            throw TdsDriver.factory.createException(connection, "Unknown data type:"
                    + columnInfo.type, "01000");
        }
    }
}
