/*
 * Final OraCallableStatement subclass whose constructor forwards the connection and SQL unchanged.
 */
package com.inet.ora;

import java.sql.SQLException;

public final class OraStatement3 extends OraCallableStatement {
    OraStatement3(OraConnection2 connection, String sql) throws SQLException {
        super(connection, sql);
    }
}
