/*
 * Concrete result set over a statement, adding nothing to its base.
 */
package com.inet.tds;

import java.sql.ResultSet;

final class ResultSetImpl2 extends TdsResultSet implements ResultSet {

	ResultSetImpl2(final TdsStatement stat) {
		super(stat);
	}
}
