package com.inet.tds;

import java.sql.ResultSetMetaData;
import java.sql.Types;

/**
 * Column metadata is kept in parallel arrays indexed by the 0-based column index, and each
 * per-column array needs at least names.length entries. Public methods take the 1-based JDBC
 * number through columnIndex, so the last hiddenCount entries are never reachable.
 */
public abstract class p implements ResultSetMetaData {

    String[] names; // Names of the query columns.
    String[] labels;// Labels of the query columns.

    /** The length of column in the row data. */
    int[] lengths;

    /** Caching of the SQL types of the columns in the ResultSet. */
    int[] types;

    /** Caching of the SQL subtypes of the columns in the ResultSet. */
    int[] subtypes;

    /** Flags of the columns. */
    int[] flags;

    /** The names of the tables referenced by the columns. */
    Object[] tableNames;

    /** The corresponding index of the table name for each column. */
    int[] tableIndexes;

    /**
     * Number of hidden columns.
     */
    int hiddenCount;

    /** The column data sizes. */
    int[] sizes;

    /** The scales of the columns. */
    int[] scales;

    /** The precisions of the columns. */
    int[] precisions;

    /** The owning statement of this meta data. */
    af stmt;

    /**
     * Only the statement is kept. Its stmt.e is passed along whenever a column number or type is
     * rejected.
     */
    p(af stmt, ab rs) {
        this.stmt = stmt;
    }

    @Override
    public boolean isWritable(int column) throws java.sql.SQLException {
        // The answers to isWritable, isReadOnly, isDefinitelyWritable and isCaseSensitive never
        // depend on the column, and no column number is checked, so an out-of-range number does
        // not throw here.
        return true;
    }

    @Override
    public boolean isSigned(int column) throws java.sql.SQLException {
        int index = columnIndex(column);
        // Code 38 with size 1 is unsigned. Any other size falls through into the signed cases
        // below, so that case must stay directly above them.
        switch (types[index]) {
        case 38:
            if (sizes[index] == 1) {
                return false;
            }
        case 52:
        case 56:
        case 59:
        case 60:
        case 62:
        case 109:
        case 110:
        case 122:
        case 127:
        case 106:
        case 108:
            return true;
        default:
            return false;
        }
    }

    @Override
    public boolean isSearchable(int column) throws java.sql.SQLException {
        int index = columnIndex(column);
        // Only codes 34, 35 and 99 are reported unsearchable; every other code, unknown ones
        // included, is searchable.
        switch (types[index]) {
        case 34:
        case 35:
        case 99:
            return false;
        default:
            return true;
        }
    }

    @Override
    public boolean isReadOnly(int column) throws java.sql.SQLException {
        return false;
    }

    @Override
    public int isNullable(int column) throws java.sql.SQLException {
        // Bit 0x01 of the flags marks a nullable column; columnNullableUnknown is never returned.
        return (flags[columnIndex(column)] & 0x01) > 0 ? ResultSetMetaData.columnNullable
                : ResultSetMetaData.columnNoNulls;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws java.sql.SQLException {
        return false;
    }

    @Override
    public boolean isCurrency(int column) throws java.sql.SQLException {
        int index = columnIndex(column);
        switch (types[index]) {
        case 60:
        case 110:
        case 122:
            return true;
        default:
            return false;
        }
    }

    @Override
    public boolean isCaseSensitive(int column) throws java.sql.SQLException {
        return false;
    }

    @Override
    public boolean isAutoIncrement(int column) throws java.sql.SQLException {
        // Bit 0x10 of the flags marks an auto-increment column.
        return (flags[columnIndex(column)] & 0x10) > 0;
    }

    @Override
    public String getTableName(int column) throws java.sql.SQLException {
        // Table names are optional, and a negative table index means no table. Both cases give
        // null rather than an exception; any other index must point at a String in tableNames.
        if (tableNames == null || tableIndexes == null)
            return null;
        int tableIndex = tableIndexes[columnIndex(column)];
        if (tableIndex < 0)
            return null;
        return (String) tableNames[tableIndex];
    }

    /**
     * No schema is tracked: an empty string, never null, is returned, and the column number is not
     * checked.
     */
    @Override
    public String getSchemaName(int column) throws java.sql.SQLException {
        return "";
    }

    @Override
    public int getScale(int column) throws java.sql.SQLException {
        return scales[columnIndex(column)];
    }

    @Override
    public int getPrecision(int column) throws java.sql.SQLException {
        int index = columnIndex(column);
        int type = types[index];
        // Sized codes 38, 109, 110 and 111 pick precision by byte width. An unexpected width falls
        // back to the widest variant, except 38, which falls back to 10.
        switch (type) {
        case 34: // SYBIMAGE
            return Integer.MAX_VALUE;
        case 35: // SYBTEXT
            return Integer.MAX_VALUE;
        case 37: // SYBVARBINARY
        case 39: // SYBVARCHAR
        case 45: // SYBBINARY
        case 47: // SYBCHAR
        case 173: // SYBBINARYN
        case 225: // SYBLONGBINARY
        case 231: // SYBNVARCHAR
        case 239: // SYBNCHAR
        case 167: // SYBVARCHAR -> 0xA7
        case 165: // SYBVARBINARY -> 0xA5
        case 99: // SYBNTEXT
        case 175: // SYBCHAR -> 0xAF
            // Character and binary codes report their byte size as precision.
            return sizes[index];
        case 36: // SYBUNIQUE
            return 36;
        case 38: // SYBINTN
            switch (sizes[index]) {
            case 1:// tinyint
                return 3; // 0..255
            case 2:// smallint
                return 5;
            case 4:// int
                return 10;
            case 8:// bigint
                return 19;
            default:
                return 10;
            }
        case 48: // SYBINT1
            return 3; // 0..255
        case 50: // SYBBIT
        case 104: // SYBBIT
            return 1;
        case 52: // SYBINT2
            return 5;
        case 56: // SYBINT4
            return 10;
        case 58: // SYBDATETIME4
            return 16; // SMALLDATETIME (justdate&time;resolutionofminutes)
        case 59: // SYBFLT4
            return 24;
        case 60: // SYBMONEY
            return 19;
        case 61: // SYBDATETIME
            return 23; // DATETIME resolution of 3ms, very rough but no other way
        case 62: // SYBFLT8
            return 53;
        case 98: // SYBVARIANT
            return 0;
        case 106: // SYBDECIMAL
        case 108: // SYBNUMERIC
            // Only decimal and numeric codes read the precisions array.
            return precisions[index];
        case 109: // SYBFLTN
            switch (sizes[index]) {
            case 4:// real
                return 24;
            case 8:// float
                return 53;
            default:
                return 53;
            }
        case 110: // SYBMONEYN
            switch (sizes[index]) {
            case 4:// smallmoney
                return 10;
            case 8:// money
                return 19;
            default:
                return 19;
            }
        case 111: // SYBDATETIMN
            switch (sizes[index]) {
            case 4:// smalldatetime
                return 16; // SMALLDATETIME (justdate&time;resolutionofminutes)
            case 8:// datetime
                return 23; // DATETIME resolution of 3ms, very rough but no other way
            default:
                return 23;
            }
        case 122: // SYBMONEY4
            return 10;
        case 127: // SYBINT8
            return 19;
        default:
            // For an unknown code, stmt.e.o.a is called only when stmt.e.o.a() is true, and
            // precision 0 is returned instead of throwing.
            if (stmt.e.o.a())
                stmt.e.o.a("Unknown data type:" + type, stmt.e);
            return 0; // You get what you deserve.
        }
    }

    @Override
    public String getColumnTypeName(int column) throws java.sql.SQLException {
        int index = columnIndex(column);
        int type = types[index];
        // Names follow the code, refined by subtype for the varbinary and varchar codes and by
        // size for sized codes. An unlisted subtype or size gives the generic name, e.g. "intn"
        // for code 38 with size 3.
        switch (type) {
        case 31:
            return "void"; // SYBVOID
        case 34:
            return "image"; // SYBIMAGE
        case 35:
            return "text"; // SYBTEXT
        case 37: // SYBVARBINARY
        case 165: // SYBVARBINARY -> 0xA5
            switch (subtypes[index]) {
            case 3:
                return "binary";
            case 80:
                return "timestamp";
            }
            return "varbinary";
        case 45: // SYBBINARY
            return "binary";
        case 173: // SYBBINARYN -> 0xAD
            switch (subtypes[index]) {
            case 80:
                return "timestamp";
            }
            return "binary";
        case 36:
            return "uniqueidentifier"; // SYBUNIQUE
        case 38:
            switch (sizes[index]) {
            case 1:
                return "tinyint";
            case 2:
                return "smallint";
            case 4:
                return "int";
            case 8:
                return "bigint";
            }
            return "intn";
        case 39:
        case 167: // SYBVARCHAR -> 0xA7
            switch (subtypes[index]) {
            case 1:
                return "char";
            case 18:
                return "sysname";
            }
            return "varchar";
        case 47: // SYBCHAR
        case 175: // SYBCHAR -> 0xAF
            return "char";
        case 231: // SYBNVARCHAR
            return "nvarchar";
        case 239: // SYBNCHAR
            return "nchar";
        case 48: // SYBINT1
            return "tinyint";
        case 50: // SYBBIT
        case 104: // SYBBIT -> 0x68
            return "bit";
        case 52: // SYBINT2
            return "smallint";
        case 56: // SYBINT4
            return "int";
        case 58: // SYBDATETIME4
            return "smalldatetime";
        case 59: // SYBFLT4
            return "real";
        case 60: // SYBMONEY
            return "money";
        case 61: // SYBDATETIME
            return "datetime";
        case 62: // SYBFLT8
            return "float";
        case 98: // SYBVARIANT
            return "sql_variant";
        case 99: // SYBNTEXT
            return "ntext";
        case 103: /* SYBSENSITIVITY */
            return "sensitivety";
        case 106: // SYBDECIMAL
            return "decimal";
        case 108: // SYBNUMERIC
            return "numeric";
        case 109: // SYBFLTN
            switch (sizes[index]) {
            case 4:
                return "real";
            case 8:
                return "float";
            }
            return "floatn";
        case 110: // SYBMONEYN
            switch (sizes[index]) {
            case 4:
                return "smallmoney";
            case 8:
                return "money";
            }
            return "moneyn";
        case 111: // SYBDATETIMN
            switch (sizes[index]) {
            case 4:
                return "smalldatetime";
            case 8:
                return "datetime";
            }
            return "datetimen";
        case 122: // SYBMONEY4
            return "smallmoney";
        case 127: // SYBINT8
            return "bigint";
        case 189: // SYBTIMESTAMP
            return "timestamp";
        case 225: // SYBLONGBINARY
            return "longbinary";
        case 241: // SYBXML
            return "xml";
        case 240:
            return "utcdatetime";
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
            // Unknown codes give null here rather than throwing.
            if (stmt.e.o.a())
                stmt.e.o.a("Unknown data type:" + type, stmt.e);
            return null;
        }
    }

    @Override
    public int getColumnType(int column) throws java.sql.SQLException {
        // jdbcType is the raw mapping; what callers see is its result passed through stmt.e.d.
        return stmt.e.d(jdbcType(column));
    }

    /**
     * Maps the TDS type of a column to a JDBC SQL type.
     *
     * @param column
     *            The 1-based column index.
     * @return the <code>int</code> JDBC SQL type for the column.
     */
    int jdbcType(int column) throws java.sql.SQLException {
        int index = columnIndex(column);
        int type = types[index];
        // The negative literals returned below are driver-specific codes; changing them changes
        // what getColumnType reports. Sized codes with an unexpected size fall back to INTEGER
        // (38) or FLOAT (109).
        switch (type) {
        case 31:
            return Types.NULL; // SYBVOID
        case 34:
            return Types.LONGVARBINARY; // SYBIMAGE
        case 35:
            return Types.LONGVARCHAR; // SYBTEXT
        case 37: // SYBVARBINARY -> 0x25
        case 165: // SYBVARBINARY -> 0xA5
            switch (subtypes[index]) {
            case 3:
            case 80:
                return Types.BINARY;
            }
            return Types.VARBINARY;
        case 173: // SYBBINARYN -> 0xAD
        case 189: // SYBTIMESTAMP
        case 45: // SYBBINARY
            return Types.BINARY;
        case 36:
            return -11; // SYBUNIQUE, driver-specific type code
        case 38: // SYBINTN -> 0x26
            switch (sizes[index]) {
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
        case 48: // SYBINT1 -> 0x30
            return Types.TINYINT;
        case 52: // SYBINT2 -> 0x34
            return Types.SMALLINT;
        case 56: // SYBINT4 -> 0x38
            return Types.INTEGER;
        case 58: // SYBDATETIME4 -> 0x3A
        case 111: // SYBDATETIMN -> 0x6F
        case 61: // SYBDATETIME (DATETIME) -> 0x3D
            return Types.TIMESTAMP;
        case 59: // SYBFLT4 -> 0x3B
            return Types.REAL;
        case 109: // SYBFLTN -> 0x6D -> 6D=109
            switch (sizes[index]) {
            case 4: // FLT4
                return Types.REAL;
            case 8: // FLT8
                return Types.FLOAT;
            }
            return Types.FLOAT;
        case 60: // SYBMONEY (MONEY) -> 0x3C
        case 110: // SYBMONEYN (MONEYN) -> 0x6E
        case 122: // SYBMONEY4 -> 0x7A
            return Types.NUMERIC;
        case 62: // SYBFLT8
            return Types.FLOAT;
        case 127: // SYBINT8 -> 0x7F
            return Types.BIGINT;
        case 50: // SYBBIT -> 0x32
        case 104: // SYBBIT -> 0x68
            return Types.BIT;
        case 39: // SYBVARCHAR -> 0x27
        case 167: // SYBVARCHAR -> 0xA7
            switch (subtypes[index]) {
            case 1: // char
                return Types.CHAR;
            default:
                return Types.VARCHAR;
            }
        case 47: // SYBCHAR -> 0x2F
        case 175: // SYBCHAR -> 0xAF
            return Types.CHAR;
        case 106: // SYBDECIMAL -> 0x6A (106 decimal)
            return Types.DECIMAL;
        case 108: // SYBNUMERIC -> 0x6C
            return Types.NUMERIC;
        case 240: // 0xF0 (240 decimal)
            return Types.TIMESTAMP;
        case 231: // SYBNVARCHAR -> 0xE7 (231 decimal)
        case 487:
            return Types.NVARCHAR;
        case 239: // SYBNCHAR -> 0xEF (239 decimal)
            return -8; // driver-specific type code
        case 241: // SYBXML -> 0xF1
            return Types.VARCHAR;
        case 496:
            return Types.DATE;
        case 752:
            return Types.TIME;
        case 99: // SYBNTEXT
            return -10; // driver-specific type code
        case 421: // SYBVARBINARY
            return Types.VARBINARY;
        case 225: // SYBLONGBINARY
            return Types.VARBINARY;
        case 423:
            return Types.VARCHAR;
        case 98: // SYBVARIANT
            return -150; // driver-specific type code
        case 103: // SYBSENSITIVITY
            return Types.NULL;
        }

        // Unknown codes return 0, the same value as Types.NULL, so they cannot be told apart from
        // codes 31 and 103 by the result.
        if (stmt.e.o.a())
            stmt.e.o.a("Unknown data type:" + type, stmt.e);
        return 0;

    }

    @Override
    public String getColumnName(int column) throws java.sql.SQLException {
        return names[columnIndex(column)];
    }

    @Override
    public String getColumnLabel(int column) throws java.sql.SQLException {
        return names[columnIndex(column)];
    }

    @Override
    public int getColumnDisplaySize(int column) throws java.sql.SQLException {
        int index = columnIndex(column);
        switch (types[index]) {
        case 106: // SYBDECIMAL -> 0x6A (106 decimal)
        case 108: /* SYBNUMERIC */
            // Precision 10 with scale 2 gives 12, and with scale 0 gives 11: one extra position
            // always, plus one more when the scale is positive.
            return precisions[index] + (scales[index] > 0 ? 2 : 1);
        case 421: // SYBVARBINARY
        case 241: // SYBXML
        case 423: // SYBVARCHAR
            // These codes have no fixed length. Code 487 reports half of this, 1073741823.
            return Integer.MAX_VALUE;
        case 487: // SYBNVARCHAR
            return Integer.MAX_VALUE/2;
        default:
            return sizes[index];
        }
    }

    @Override
    public int getColumnCount() throws java.sql.SQLException {
        // names.length must not be below hiddenCount, or the count goes negative and every column
        // number is rejected.
        return names.length - hiddenCount;
    }

    @Override
    public String getCatalogName(int column) throws java.sql.SQLException {
        return "";
    }

    /**
     * Validates a 1-based column number and returns its 0-based index.
     *
     * @param column
     *            The 1-based column number.
     * @return The <code>int</code> index in the column name array.
     * @throws SQLException
     *             if the column number is out of range.
     */
    int columnIndex(int column) throws java.sql.SQLException {
        // With 5 names and 1 hidden column, numbers 1 to 4 map to indexes 0 to 3. Anything else,
        // including 0 and negatives, throws with SQL state S1002.
        if (column > 0 && column <= names.length - hiddenCount) {
            return column - 1;
        }
        throw TdsDriver.a.a(stmt.e, "Invalid column number (" + column
                + "). A number between 1 and " + (names.length - hiddenCount)
                + " is valid.", "S1002");
    }

    @Override
    public String getColumnClassName(int column) throws java.sql.SQLException {
        int index = columnIndex(column);
        int type = types[index];
        // Unlike the other type lookups, an unknown code here throws with SQL state 01000 instead
        // of returning a default.
        switch (type) {
        case 36: // SYBUNIQUE
        case 35: // SYBTEXT
        case 47: // SYBCHAR
        case 175: // SYBCHAR -> 0xAF
        case 39: // SYBVARCHAR (VARCHAR)
        case 167: // SYBVARCHAR (VARCHAR)
        case 423: // SYBVARCHAR
            return "java.lang.String";
        case 50: // SYBBIT (BIT)
        case 104: // SYBBIT -> 0x68
            return "java.lang.Boolean";
        case 48: // SYBINT1
        case 52: // SYBINT2
        case 56: // SYBINT4
        case 38: // SYBINTN
        case 127: // SYBINT8
            // Fixed-width integer codes also go through this size switch, so sizes must hold the
            // byte width: 1, 2 or 4 give Integer, 8 gives Long, and anything else gives Number.
            switch (sizes[index]) {
            case 1: // INT1
            case 2: // INT2
            case 4: // INT4
                return "java.lang.Integer";
            case 8: // INT8
                return "java.lang.Long";
            }
            return "java.lang.Number";
        case 59: // SYBFLT4 -> 0x3B
        case 62: // SYBFLT8
        case 109: // SYBFLTN (FLTN) -> 0x6D -> 6D=109
            // Only size 4 gives Float; every other size, for code 62 as well, gives Double.
            switch (sizes[index]) {
            case 4: // FLT4
                return "java.lang.Float";
            }
            return "java.lang.Double";
        case 60: // SYBMONEY (MONEY) -> 0x3C
        case 106: // SYBDECIMAL
        case 108: // SYBNUMERIC
        case 110: // SYBMONEYN (MONEYN) -> 0x6E
        case 122: // SYBMONEY4 -> 0x7A
            return "java.math.BigDecimal";
        case 34: // SYBIMAGE
        case 45: // SYBBINARY
        case 173: // SYBBINARYN -> 0xAD
        case 165: // SYBVARBINARY
        case 37: // SYBBINARY -> 0x25
        case 189: // SYBTIMESTAMP
        case 421:// SYBVARBINARY
            // "[B" is the runtime class name of byte[].
            return "[B";
        case 61: // SYBDATETIME (DATETIME) -> 0x3D
        case 58: // SYBDATETIME4 -> 0x3A
        case 111: // SYBDATETIMN -> 0x6F
            return "java.sql.Timestamp";
        case 98: // SYBVARIANT
            return "java.lang.Object"; // sql_variant
        case 99: // SYBNTEXT
        case 239: // SYBNCHAR -> 0xEF (239 decimal)
        case 231: // SYBNVARCHAR -> 0xE7 (231 decimal)
        case 241: // SYBXML
        case 487:
            return "java.lang.String";

        default:
            throw TdsDriver.a.a(stmt.e,
                    "Unknown data type:" + type, "01000");
        }
    }
}
