package com.inet.tds;

import java.sql.SQLException;
import java.util.Properties;

/**
 *  An XA connection created for an <code>XDataSource</code>.
 */
public class TdsXADataSource
        extends TdsXAConnection {

    /**
     *  Creates a XADataSource object.
     *
     * @param dummy       dummy entry to have other method signatures
     * @param  info       the properties to connect to the host
     * @exception  SQLException  if the driver can not initialize the arguments
     */
    TdsXADataSource( XDataSource dummy, Properties info ) throws SQLException {
        // Passes both arguments unchanged to TdsXAConnection. This class adds no state of its own.
        super( dummy, info );
    }

}
