/*
 * Concrete connection that forwards either the driver alone, or socket, properties and driver, to
 * its base.
 */
package com.inet.tds;

import java.util.Properties;

final class TdsConnection2 extends TdsConnection {

	TdsConnection2(final TdsDriver driver) {
		super(driver);
	}

	TdsConnection2(final TdsSocket socket, final Properties props, final TdsDriver driver) {
		super(socket, props, driver);
	}

}
