/*
 * Stand-in for an Oracle server, part of OracleStandIn (see there): the data dictionary views that
 * the driver's DatabaseMetaData reads, as H2 views over H2's own INFORMATION_SCHEMA in the schema
 * SYS: ALL_USERS, ALL_OBJECTS, ALL_TAB_COLUMNS, ALL_CONSTRAINTS, ALL_CONS_COLUMNS, ALL_INDEXES,
 * ALL_IND_COLUMNS, ALL_ARGUMENTS, ALL_TAB_PRIVS and ALL_COL_PRIVS, with Oracle's column names and
 * codes and the Oracle names of H2's data types. The function SYS.ORA_ROWID gives the text of the
 * ROWID pseudo column (see OracleValues), SYS.TO_NUMBER the number of a text, SYS.MONTHS_BETWEEN
 * the months between two dates, and the view SYS.DBA_PENDING_TRANSACTIONS the prepared XA branches
 * of H2's INFORMATION_SCHEMA.IN_DOUBT, whose names JAVA_XA makes of the Xid: XA, the format id,
 * and gtrid and bqual in hex, split by _.
 */
package stubs.ora;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

final class OracleDictionary {

    private OracleDictionary() {
    }

    /**
     * The Oracle name of the H2 data type in the given columns of an INFORMATION_SCHEMA view.
     */
    private static String oracleType( String type, String scale ) {
        return "CASE WHEN " + type + " IN ('CHARACTER VARYING', 'VARCHAR_IGNORECASE', 'ENUM') THEN 'VARCHAR2' "
            + "WHEN " + type + " = 'CHARACTER' THEN 'CHAR' "
            + "WHEN " + type + " IN ('NUMERIC', 'DECIMAL', 'DECFLOAT', 'INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT', 'BOOLEAN') THEN 'NUMBER' "
            + "WHEN " + type + " IN ('DOUBLE PRECISION', 'REAL', 'FLOAT') THEN 'FLOAT' "
            + "WHEN " + type + " IN ('DATE', 'TIME') OR " + type + " = 'TIMESTAMP' AND " + scale + " = 0 THEN 'DATE' "
            + "WHEN " + type + " = 'TIMESTAMP' THEN 'TIMESTAMP(' || " + scale + " || ')' "
            + "WHEN " + type + " = 'TIMESTAMP WITH TIME ZONE' THEN 'TIMESTAMP(' || " + scale + " || ') WITH TIME ZONE' "
            + "WHEN " + type + " IN ('BINARY VARYING', 'BINARY') THEN 'RAW' "
            + "WHEN " + type + " = 'CHARACTER LARGE OBJECT' THEN 'CLOB' "
            + "WHEN " + type + " = 'BINARY LARGE OBJECT' THEN 'BLOB' ELSE " + type + " END";
    }

    /**
     * The decimal precision of a number type, NULL for NUMBER without one.
     */
    private static String precision( String type, String precision ) {
        return "CASE " + type + " WHEN 'INTEGER' THEN 10 WHEN 'BIGINT' THEN 19 WHEN 'SMALLINT' THEN 5 WHEN 'TINYINT' THEN 3 "
            + "WHEN 'BOOLEAN' THEN 1 WHEN 'NUMERIC' THEN " + precision + " WHEN 'DECIMAL' THEN " + precision + " "
            + "WHEN 'DOUBLE PRECISION' THEN 126 WHEN 'FLOAT' THEN 126 WHEN 'REAL' THEN 63 END";
    }

    private static String scale( String type, String scale ) {
        return "CASE WHEN " + type + " IN ('NUMERIC', 'DECIMAL') THEN " + scale + " "
            + "WHEN " + type + " IN ('INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT', 'BOOLEAN') THEN 0 END";
    }

    /**
     * A DATE column gets DATA_LENGTH 11 here, the same as TIMESTAMP, where Oracle reports 7 for
     * DATE.
     */
    private static String length( String type, String chars ) {
        return "CASE WHEN " + type + " IN ('NUMERIC', 'DECIMAL', 'DECFLOAT', 'INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT', 'BOOLEAN', "
            + "'DOUBLE PRECISION', 'REAL', 'FLOAT') THEN 22 WHEN " + type + " IN ('DATE', 'TIME', 'TIMESTAMP') THEN 11 "
            + "WHEN " + type + " LIKE '%LARGE OBJECT' THEN 4000 ELSE " + chars + " END";
    }

    /**
     * Creates the views and the functions in a new database.
     */
    static void create( Connection db ) throws SQLException {
        // ALL_USERS gives only USERNAME, without Oracle's USER_ID and CREATED, and ALL_OBJECTS
        // only OWNER, OBJECT_NAME and OBJECT_TYPE, without Oracle's OBJECT_ID, STATUS and its
        // other columns.
        String[] views = {
            "CREATE ALIAS SYS.ORA_ROWID FOR 'stubs.ora.OracleValues.rowid'",
            "CREATE ALIAS SYS.TO_NUMBER FOR 'stubs.ora.OracleValues.toNumber'",
            "CREATE ALIAS SYS.MONTHS_BETWEEN FOR 'stubs.ora.OracleValues.monthsBetween'",
            "CREATE VIEW SYS.DBA_PENDING_TRANSACTIONS AS SELECT CAST(SUBSTRING(NAME, 3, G - 3) AS NUMBER) AS FORMATID, "
                + "HEXTORAW(SUBSTRING(NAME, G + 1, B - G - 1)) AS GLOBALID, HEXTORAW(SUBSTRING(NAME, B + 1)) AS BRANCHID FROM (SELECT "
                + "TRANSACTION_NAME AS NAME, LOCATE('_', TRANSACTION_NAME) AS G, LOCATE('_', TRANSACTION_NAME, LOCATE('_', TRANSACTION_NAME) + 1) AS B "
                + "FROM INFORMATION_SCHEMA.IN_DOUBT WHERE TRANSACTION_NAME LIKE 'XA%')",
            "CREATE VIEW SYS.ALL_USERS AS SELECT SCHEMA_NAME AS USERNAME FROM INFORMATION_SCHEMA.SCHEMATA "
                + "WHERE SCHEMA_NAME <> 'INFORMATION_SCHEMA'",
            "CREATE VIEW SYS.ALL_OBJECTS AS SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME AS OBJECT_NAME, "
                + "CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END AS OBJECT_TYPE FROM INFORMATION_SCHEMA.TABLES "
                + "WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA' UNION ALL SELECT ROUTINE_SCHEMA, ROUTINE_NAME, ROUTINE_TYPE "
                + "FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA <> 'INFORMATION_SCHEMA'",
            "CREATE VIEW SYS.ALL_TAB_COLUMNS AS SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME, COLUMN_NAME, "
                + oracleType( "DATA_TYPE", "DATETIME_PRECISION" ) + " AS DATA_TYPE, " + length( "DATA_TYPE", "CHARACTER_MAXIMUM_LENGTH" )
                + " AS DATA_LENGTH, " + precision( "DATA_TYPE", "NUMERIC_PRECISION" ) + " AS DATA_PRECISION, "
                + scale( "DATA_TYPE", "NUMERIC_SCALE" ) + " AS DATA_SCALE, CASE IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END AS NULLABLE, "
                + "ORDINAL_POSITION AS COLUMN_ID, COLUMN_DEFAULT AS DATA_DEFAULT, "
                + "CASE WHEN DATA_TYPE LIKE 'CHARACTER%' AND DATA_TYPE NOT LIKE '%LARGE OBJECT' THEN CHARACTER_MAXIMUM_LENGTH END AS CHAR_LENGTH "
                + "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
            "CREATE VIEW SYS.ALL_CONSTRAINTS AS SELECT c.TABLE_SCHEMA AS OWNER, c.CONSTRAINT_NAME, CASE c.CONSTRAINT_TYPE "
                + "WHEN 'PRIMARY KEY' THEN 'P' WHEN 'FOREIGN KEY' THEN 'R' WHEN 'UNIQUE' THEN 'U' ELSE 'C' END AS CONSTRAINT_TYPE, "
                + "c.TABLE_NAME, r.UNIQUE_CONSTRAINT_SCHEMA AS R_OWNER, r.UNIQUE_CONSTRAINT_NAME AS R_CONSTRAINT_NAME, "
                + "CASE WHEN r.DELETE_RULE IN ('CASCADE', 'SET NULL') THEN r.DELETE_RULE WHEN r.DELETE_RULE IS NOT NULL THEN 'NO ACTION' "
                + "END AS DELETE_RULE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r "
                + "ON r.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA AND r.CONSTRAINT_NAME = c.CONSTRAINT_NAME",
            "CREATE VIEW SYS.ALL_CONS_COLUMNS AS SELECT CONSTRAINT_SCHEMA AS OWNER, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME, "
                + "ORDINAL_POSITION AS POSITION FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE",
            "CREATE VIEW SYS.ALL_INDEXES AS SELECT INDEX_SCHEMA AS OWNER, INDEX_NAME, TABLE_SCHEMA AS TABLE_OWNER, TABLE_NAME, "
                + "CASE WHEN INDEX_TYPE_NAME IN ('PRIMARY KEY', 'UNIQUE INDEX') THEN 'UNIQUE' ELSE 'NONUNIQUE' END AS UNIQUENESS "
                + "FROM INFORMATION_SCHEMA.INDEXES",
            "CREATE VIEW SYS.ALL_IND_COLUMNS AS SELECT INDEX_SCHEMA AS INDEX_OWNER, INDEX_NAME, TABLE_SCHEMA AS TABLE_OWNER, TABLE_NAME, "
                + "COLUMN_NAME, ORDINAL_POSITION AS COLUMN_POSITION, ORDERING_SPECIFICATION AS DESCEND FROM INFORMATION_SCHEMA.INDEX_COLUMNS",
            "CREATE VIEW SYS.ALL_ARGUMENTS AS SELECT r.ROUTINE_SCHEMA AS OWNER, r.ROUTINE_NAME AS OBJECT_NAME, "
                + "CAST(NULL AS VARCHAR) AS PACKAGE_NAME, p.PARAMETER_NAME AS ARGUMENT_NAME, p.ORDINAL_POSITION AS POSITION, "
                + "CASE p.PARAMETER_MODE WHEN 'INOUT' THEN 'IN/OUT' ELSE p.PARAMETER_MODE END AS IN_OUT, "
                + oracleType( "p.DATA_TYPE", "p.DATETIME_PRECISION" ) + " AS DATA_TYPE, " + length( "p.DATA_TYPE", "p.CHARACTER_MAXIMUM_LENGTH" )
                + " AS DATA_LENGTH, " + precision( "p.DATA_TYPE", "p.NUMERIC_PRECISION" ) + " AS DATA_PRECISION, "
                + scale( "p.DATA_TYPE", "p.NUMERIC_SCALE" ) + " AS DATA_SCALE FROM INFORMATION_SCHEMA.ROUTINES r "
                + "JOIN INFORMATION_SCHEMA.PARAMETERS p ON p.SPECIFIC_SCHEMA = r.SPECIFIC_SCHEMA AND p.SPECIFIC_NAME = r.SPECIFIC_NAME "
                + "UNION ALL SELECT ROUTINE_SCHEMA, ROUTINE_NAME, CAST(NULL AS VARCHAR), CAST(NULL AS VARCHAR), 0, 'OUT', "
                + oracleType( "DATA_TYPE", "DATETIME_PRECISION" ) + ", " + length( "DATA_TYPE", "CHARACTER_MAXIMUM_LENGTH" ) + ", "
                + precision( "DATA_TYPE", "NUMERIC_PRECISION" ) + ", " + scale( "DATA_TYPE", "NUMERIC_SCALE" )
                + " FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'FUNCTION'",
            "CREATE VIEW SYS.ALL_TAB_PRIVS AS SELECT GRANTOR, GRANTEE, TABLE_SCHEMA, TABLE_NAME, PRIVILEGE_TYPE AS PRIVILEGE, "
                + "IS_GRANTABLE AS GRANTABLE FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES",
            "CREATE VIEW SYS.ALL_COL_PRIVS AS SELECT GRANTOR, GRANTEE, TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, PRIVILEGE_TYPE AS PRIVILEGE, "
                + "IS_GRANTABLE AS GRANTABLE FROM INFORMATION_SCHEMA.COLUMN_PRIVILEGES" };
        try( Statement st = db.createStatement() ) {
            st.execute( "CREATE SCHEMA IF NOT EXISTS SYS" );
            for( String view : views ) {
                st.execute( view );
            }
        }
    }
}
