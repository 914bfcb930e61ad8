package com.inet.tds;

import java.util.Properties;

/**
 * TdsXaConnection created from a DTCDataSource and its properties.
 */
final class DtcDataSourceImpl extends TdsXaConnection {

  DtcDataSourceImpl(DTCDataSource impl, Properties prop) {
    // Both arguments go unchanged to the TdsXaConnection constructor.
    super(impl, prop);
	}

}
