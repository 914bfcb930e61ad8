/*
 * Concrete column metadata whose constructor hands only the statement to its base.
 */
package com.inet.tds;

import java.sql.ResultSetMetaData;

class ResultSetMetaDataImpl2 extends AbstractColumnMetaData implements ResultSetMetaData {

	ResultSetMetaDataImpl2(TdsStatement stat, TdsResultSet rs) {
		super(stat);
	}

}
