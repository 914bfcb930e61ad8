/*
 * Final OraBaseMetaData subclass whose constructor only passes the connection upward.
 */
package com.inet.ora;

public final class OraDatabaseMetaData2 extends OraBaseMetaData {
    OraDatabaseMetaData2(OraConnection2 connection) {
        super(connection);
    }
}
