package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Vector;

import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * Wrapper for PreparedStatement.
 */
class PooledPreparedStatement2 extends PooledPreparedStatement{
	
	/**
	 * Adds the newer PreparedStatement methods on top of PooledPreparedStatement: RowId, national
	 * character types, SQLXML, stream setters with long or no length, poolable state and Wrapper.
	 * It also adds statement listener events. Each delegate checks the connection first. The casts
	 * assume wrappedStatement holds the PreparedStatement passed in here.
	 */
	public PooledPreparedStatement2(ConnectionWrapper connection,PreparedStatement preparedStatement,String sql) {
		super(connection,preparedStatement,sql);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setRowId(int, java.sql.RowId)
	 */
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setRowId(parameterIndex,x);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNString(int, java.lang.String)
	 */
	public void setNString(int parameterIndex, String value) throws SQLException {
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setNString(parameterIndex,value);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNCharacterStream(int, java.io.Reader, long)
	 */
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setNCharacterStream(parameterIndex,value,length);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNClob(int, java.sql.NClob)
	 */
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setNClob(parameterIndex,value);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setClob(int, java.io.Reader, long)
	 */
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setClob(parameterIndex,reader,length);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBlob(int, java.io.InputStream, long)
	 */
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setBlob(parameterIndex,inputStream,length);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNClob(int, java.io.Reader, long)
	 */
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setNClob(parameterIndex,reader,length);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setSQLXML(int, java.sql.SQLXML)
	 */
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setSQLXML(parameterIndex,xmlObject);
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#setPoolable(boolean)
	 */
	public void setPoolable(boolean poolable) throws SQLException {
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setPoolable(poolable);
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#isPoolable()
	 */
	public boolean isPoolable() throws SQLException {
		connection.checkClosed();
		return ((PreparedStatement)wrappedStatement).isPoolable();
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#isClosed()
	 */
	public boolean isClosed() throws SQLException {
		// Reports the driver statement's state, but the connection check runs first. On a closed
		// logical connection this throws instead of returning true.
		connection.checkClosed();
		return ((PreparedStatement)wrappedStatement).isClosed();
	}
	
	/* (non-Javadoc)
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
    public Object unwrap( Class iface ) throws SQLException{
    	// Delegates to the driver statement, so the object returned can be the driver's own. Calls
    	// made on it skip this wrapper's closed check and listener events.
    	connection.checkClosed();
    	return ((PreparedStatement)wrappedStatement).unwrap(iface);
    }

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
    public boolean isWrapperFor( Class iface ) throws SQLException{
    	// The answer comes from the driver statement alone; this wrapper's own class is not
    	// consulted.
    	connection.checkClosed();
    	return ((PreparedStatement)wrappedStatement).isWrapperFor(iface);
    }

    /**
     * Every execute, executeQuery, executeUpdate and executeBatch override below has the same
     * shape, with super being PooledPreparedStatement. When no listener is registered, the parent
     * call runs unguarded. When listeners exist, a SQLException is reported to each of them and
     * then rethrown unchanged. Runtime exceptions are not caught and produce no event.
     */
    @Override
    public boolean execute() throws SQLException{
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
 		    // Listeners are looked up before the call. If none existed then, a failure goes
 		    // unreported even if one is added during execution.
 		    try{
 		    	return super.execute();
 		    }catch(SQLException se){
 		    	// A runtime exception from a listener ends the loop and propagates in place of se.
 		    	fireStatementError(se);
 		    	throw se;
 		    }
		}else{
			return super.execute();
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#execute(java.lang.String)
	 */
	@Override
	public boolean execute(String sql) throws SQLException {
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
			try{
				return super.execute(sql);
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			return super.execute(sql);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#execute(java.lang.String, int[])
	 */
	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
			try{
				return super.execute(sql, columnIndexes);
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			return super.execute(sql, columnIndexes);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#execute(java.lang.String, int)
	 */
	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
			try{
				return super.execute(sql, autoGeneratedKeys);
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			return super.execute(sql, autoGeneratedKeys);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#execute(java.lang.String, java.lang.String[])
	 */
	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
			try{
				return super.execute(sql, columnNames);
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			return super.execute(sql, columnNames);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeBatch()
	 */
	@Override
	public int[] executeBatch() throws SQLException {
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
			// A BatchUpdateException is a SQLException, so it reaches listeners and the caller
			// unchanged.
			try{
				return super.executeBatch();
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			return super.executeBatch();
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeQuery()
	 */
	@Override
	public ResultSet executeQuery() throws SQLException {
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
			try{
				return super.executeQuery();
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			return super.executeQuery();
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeQuery(java.lang.String)
	 */
	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
			try{
				return super.executeQuery(sql);
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			return super.executeQuery(sql);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeUpdate()
	 */
	@Override
	public int executeUpdate() throws SQLException {
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
			try{
				return super.executeUpdate();
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			return super.executeUpdate();
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeUpdate(java.lang.String)
	 */
	@Override
	public int executeUpdate(String sql) throws SQLException {
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
			try{
				return super.executeUpdate(sql);
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			return super.executeUpdate(sql);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeUpdate(java.lang.String, int)
	 */
	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
			try{
				return super.executeUpdate(sql, autoGeneratedKeys);
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			return super.executeUpdate(sql, autoGeneratedKeys);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeUpdate(java.lang.String, int[])
	 */
	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
			try{
				return super.executeUpdate(sql, columnIndexes);
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			return super.executeUpdate(sql, columnIndexes);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeUpdate(java.lang.String, java.lang.String[])
	 */
	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
			try{
				return super.executeUpdate(sql, columnNames);
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			return super.executeUpdate(sql, columnNames);
		}
	}
	
	/**
	 * Check for registered Statementlisteners.
	 * 
	 * @return true if statementlisteners should be notified.
	 */
	private boolean hasStatementListeners(){
		// Reads the same per-PhysicalConnection Vector that PooledCallableStatement uses. A null
		// list and an empty list both mean no listeners. The cast fails if pooledConnection is not
		// a PhysicalConnection.
		Vector statementListeners;
		if( (statementListeners = ((PhysicalConnection)this.connection.pooledConnection).statementListeners) != null &&
			statementListeners.size() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Inform all listeners about the error.
	 * 
	 * @param exception The exception which occurred.
	 */
	private void fireStatementError(SQLException exception){
		Vector statementListeners;
		if( (statementListeners = ((PhysicalConnection)this.connection.pooledConnection).statementListeners) != null){
			// The source is the pooled connection and the statement is this wrapper, carrying the
			// exception. It is delivered through statementErrorOccurred.
			StatementEvent event = new StatementEvent(this.connection.pooledConnection,this,exception);
			for (int i=0;i<statementListeners.size();i++) {
				StatementEventListener listener = (StatementEventListener)statementListeners.get(i);
				listener.statementErrorOccurred(event);
			}
		}		
	}
	
	/**
	 * Closes this <code>StatementWrapper</code> object
	 * and informs its registered
	 * listeners that it has been closed.
	 * @throws SQLException if an error occurs
	 */
	@Override
	public void close()throws SQLException{
		// The parent close runs first. If it throws, listeners are not told.
		super.close();
		// Inform all listeners
		Vector pooledConnections;
		if( (pooledConnections = ((PhysicalConnection)this.connection.pooledConnection).statementListeners) != null){
			// No exception is attached, so getSQLException() returns null here, unlike in
			// fireStatementError.
			StatementEvent event = new StatementEvent(this.connection.pooledConnection,this);
			for (int i=0;i<pooledConnections.size();i++) {
				StatementEventListener listener = (StatementEventListener)pooledConnections.get(i);
				listener.statementClosed(event);
			}
		}
	}

	/**
	 * These setters only add the closed check. Null streams and any length value go to the driver
	 * unchanged.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException{
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setAsciiStream(parameterIndex,x,length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException{
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setBinaryStream(parameterIndex,x,length);
	}

	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException{
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setCharacterStream(parameterIndex,x,length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException{
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setAsciiStream(parameterIndex,x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException{
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setBinaryStream(parameterIndex,x);
	}

	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException{
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setCharacterStream(parameterIndex,x);
	}

	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException{
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setNCharacterStream(parameterIndex,x);
	}

	public void setClob(int parameterIndex, Reader x) throws SQLException{
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setClob(parameterIndex,x);
	}

	public void setBlob(int parameterIndex, InputStream x) throws SQLException{
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setBlob(parameterIndex,x);
	}

	public void setNClob(int parameterIndex, Reader x) throws SQLException{
		connection.checkClosed();
		((PreparedStatement)wrappedStatement).setNClob(parameterIndex,x);
	}

}
