/*
 * Both constructors forward their arguments unchanged to TdsPreparedStatement2; TdsObjectFactory
 * calls the second from createPreparedStatementWithType to pass type and concurrency.
 */
package com.inet.tds;

import java.sql.PreparedStatement;

class TdsPreparedStatement extends TdsPreparedStatement2
	implements PreparedStatement {

	TdsPreparedStatement(TdsConnection connection, String sql) throws java.sql.SQLException {
		super(connection,sql);
	}
	
	TdsPreparedStatement(TdsConnection connection, String sql,
		int type, int concurency) throws java.sql.SQLException{
			super(connection,sql,type,concurency);
	}	
	
}
