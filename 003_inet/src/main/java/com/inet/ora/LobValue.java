package com.inet.ora;

import java.sql.SQLException;

/**
 * A LOB that lives on the server, addressed by the locator the server sent with the row. Its table,
 * column and rowid name the row it was read from.
 */
abstract class LobValue {

    OraConnection connection;

    byte[] locator;

    String column;

    String table;

    byte[] rowId;

    /**
     * Asks the server for the length of the LOB, in bytes for a BLOB and in characters for a CLOB.
     */
    public long length() throws SQLException {
        long[] result = new long[1];
        try {
            connection.readLob( locator, OraConnection2.LOB_GET_LENGTH, false, 0, 0, null, result );
        } catch( Exception e ) {
            throw OraDriver.exceptionFactory.createConnectionError( connection, e );
        }
        return result[0];
    }
}
