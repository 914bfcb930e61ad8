package com.inet.tds;

import java.util.Properties;

/**
 * Clean place for user specific method and implemantations without modification the Default
 * Connection object. Normally this class is empty.
 */
final class TdsDefaultConnection extends TdsConnection {

	/**
	 * Used by TdsObjectFactory.newConnection for an unconnected instance.
	 */
	TdsDefaultConnection() {
	}
	
	/**
	 * Used by TdsObjectFactory.connect.
	 */
	TdsDefaultConnection(TdsSocket socket, Properties prop,TdsDriver driver) throws Throwable {
		super(socket, prop, driver);
	}

}
