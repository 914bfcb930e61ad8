package com.inet.ora;

import java.sql.DatabaseMetaData;

/**
 * Base of the database metadata of a connection. The DatabaseMetaData methods, queries on the data
 * dictionary, are not in this build yet; only the connection they run on is.
 */
public abstract class OraBaseMetaData implements DatabaseMetaData {

    final OraConnection2 connection;

    OraBaseMetaData( OraConnection2 connection ) {
        this.connection = connection;
    }
}
