/*
 * Subclass of TdsXAConnection2 whose one constructor passes its DTCDataSource and properties
 * straight to the superclass.
 */
package com.inet.tds;

import java.sql.SQLException;

class TdsDataSource extends TdsXAConnection2 {

    TdsDataSource(DTCDataSource psds, java.util.Properties info) throws SQLException {
        super(psds, info);
    }

}
