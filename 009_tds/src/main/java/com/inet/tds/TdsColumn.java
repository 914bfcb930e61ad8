package com.inet.tds;

import java.io.Serializable;

/**
 * Description of one column of a result: filled by TdsConnection from the column metadata tokens and read by
 * the result set and its metadata.
 */
final class TdsColumn implements Serializable {

    /** column name, empty when the server sends none */
    String name = "";

    /** TDS data type */
    int type;

    /** user type of the column */
    int userType;

    /** status flags: 0x01 nullable, 0x10 identity */
    int flags;

    /** length in bytes, or in characters for unicode types */
    int length;

    int scale;

    int precision;

    /** type name of a CLR user type */
    String typeName;

    /** index into the table names of the result, or -1 */
    int tableColumn;

    /** the name of the column in its base table, or null */
    String baseName;
}
