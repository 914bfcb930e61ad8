/*
 * Wraps a driver CallableStatement handed out through a pooled connection. The parameter, stream,
 * metadata and wrapper methods run connection.checkClosed() first, then cast the inherited
 * wrappedStatement to CallableStatement and forward the call unchanged. The execute and update
 * overloads delegate to StatementWrapper, and when the PhysicalConnection behind the connection
 * has statement listeners they catch an SQLException, send statementErrorOccurred to each
 * listener, and rethrow it. close() closes through the superclass and then sends statementClosed
 * to the same listener Vector, which this class reads from the PhysicalConnection on every call
 * and never modifies.
 */
package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Vector;

import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * Wrapper for CallableStatement.
 */
class PooledCallableStatement extends StatementWrapper{
	
	/**
	 * All three arguments go to StatementWrapper unchanged; the methods below cast
	 * wrappedStatement back to CallableStatement, so the statement given here is the object every
	 * delegated call reaches.
	 */
	PooledCallableStatement(ConnectionWrapper connection,CallableStatement statement,String sql) {
		super(connection,statement,sql);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getRowId(int)
	 */
	public RowId getRowId(int parameterIndex) throws SQLException {
		// The connection check runs before the driver statement is touched, so a call made through
		// this wrapper passes the logical connection's checkClosed first.
		connection.checkClosed();
		// The cast exposes the CallableStatement-only getter on the driver object; the returned
		// RowId is whatever the driver gives, with no wrapping.
		return ((CallableStatement)wrappedStatement).getRowId(parameterIndex);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getRowId(java.lang.String)
	 */
	public RowId getRowId(String parameterName) throws SQLException {
		// Named-parameter variant; the parameter name is passed through as given, and the driver
		// resolves it.
		connection.checkClosed();
		return ((CallableStatement)wrappedStatement).getRowId(parameterName);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setRowId(java.lang.String, java.sql.RowId)
	 */
	public void setRowId(String parameterName, RowId x) throws SQLException {
		// Setters return nothing, so after the connection check the only effect is the driver's
		// own parameter binding.
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setRowId(parameterName,x);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setNString(java.lang.String, java.lang.String)
	 */
	public void setNString(String parameterName, String value) throws SQLException {
		// The value is forwarded as is, so a null string reaches the driver's setNString without
		// any handling here.
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setNString(parameterName,value);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setNCharacterStream(java.lang.String, java.io.Reader, long)
	 */
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		// The long length is forwarded untouched; the reader is handed to the driver, and this
		// wrapper does not read or close it.
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setNCharacterStream(parameterName,value,length);
	}

    /**
     * Same checked delegation as the annotated setters, for a named NClob parameter.
     */
    public void setNClob(String parameterName, NClob value) throws SQLException{
    	connection.checkClosed();
		((CallableStatement)wrappedStatement).setNClob(parameterName, value);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setClob(java.lang.String, java.io.Reader, long)
	 */
	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		// Reader-based CLOB binding by name, with the length passed straight through to the
		// driver.
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setClob(parameterName,reader,length);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setBlob(java.lang.String, java.io.InputStream, long)
	 */
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		// Stream-based BLOB binding by name; the InputStream is passed on, so whether it is read
		// now or at execution depends on the driver.
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setBlob(parameterName,inputStream,length);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setNClob(java.lang.String, java.io.Reader, long)
	 */
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setNClob(parameterName,reader,length);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getNClob(int)
	 */
	public NClob getNClob(int parameterIndex) throws SQLException {
		// Index-based getter; the index is not range-checked here, so out-of-range values are left
		// to the driver.
		connection.checkClosed();
		return ((CallableStatement)wrappedStatement).getNClob(parameterIndex);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getNClob(java.lang.String)
	 */
	public NClob getNClob(String parameterName) throws SQLException {
		connection.checkClosed();
		return ((CallableStatement)wrappedStatement).getNClob(parameterName);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setSQLXML(java.lang.String, java.sql.SQLXML)
	 */
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		// The SQLXML object is handed to the driver as received.
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setSQLXML(parameterName,xmlObject);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getSQLXML(int)
	 */
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		connection.checkClosed();
		return ((CallableStatement)wrappedStatement).getSQLXML(parameterIndex);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getSQLXML(java.lang.String)
	 */
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		connection.checkClosed();
		return ((CallableStatement)wrappedStatement).getSQLXML(parameterName);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setRowId(int, java.sql.RowId)
	 */
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		// Index-based form of setRowId declared on PreparedStatement; the cast to
		// CallableStatement still reaches it because CallableStatement extends PreparedStatement.
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setRowId(parameterIndex,x);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNString(int, java.lang.String)
	 */
	public void setNString(int parameterIndex, String value) throws SQLException {
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setNString(parameterIndex,value);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNCharacterStream(int, java.io.Reader, long)
	 */
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setNCharacterStream(parameterIndex,value,length);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNClob(int, java.sql.NClob)
	 */
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setNClob(parameterIndex,value);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setClob(int, java.io.Reader, long)
	 */
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setClob(parameterIndex,reader,length);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBlob(int, java.io.InputStream, long)
	 */
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setBlob(parameterIndex,inputStream,length);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNClob(int, java.io.Reader, long)
	 */
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setNClob(parameterIndex,reader,length);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setSQLXML(int, java.sql.SQLXML)
	 */
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setSQLXML(parameterIndex,xmlObject);
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#setPoolable(boolean)
	 */
	public void setPoolable(boolean poolable) throws SQLException {
		// Pool hint is stored on the driver statement, not in this wrapper, so isPoolable below
		// reads it back from the same object.
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setPoolable(poolable);
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#isPoolable()
	 */
	public boolean isPoolable() throws SQLException {
		connection.checkClosed();
		return ((CallableStatement)wrappedStatement).isPoolable();
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#isClosed()
	 */
	public boolean isClosed() throws SQLException {
		// The connection check runs first, so the driver's isClosed result is only returned when
		// checkClosed lets the call through.
		connection.checkClosed();
		return ((CallableStatement)wrappedStatement).isClosed();
	}
	
	/* (non-Javadoc)
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
    public Object unwrap( Class iface ) throws SQLException{
    	// The wrapper itself is never compared with iface; the result is whatever the driver
    	// statement's unwrap returns.
    	connection.checkClosed();
    	return ((CallableStatement)wrappedStatement).unwrap(iface);
    }

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
    public boolean isWrapperFor( Class iface ) throws SQLException{
    	// Like unwrap, this answers for the driver statement only, so asking whether this wrapper
    	// wraps its own class is left to the driver.
    	connection.checkClosed();
		return ((CallableStatement)wrappedStatement).isWrapperFor(iface);
    }

    /**
     * Error-notification pattern shared by every execute, executeQuery, executeUpdate and
     * executeBatch override below.
     */
    @Override
    public boolean execute() throws SQLException{
		// Execute the original call on exceptions call the close listeners also.
		if(hasStatementListeners()){
 		    // The try is only entered when listeners exist, so the common case with no listeners
 		    // takes the plain branch with no catch.
 		    try{
 		    	// The real execution, including any closed-connection check, happens in
 		    	// StatementWrapper.
 		    	return super.execute();
 		    }catch(SQLException se){
 		    	// Listeners hear about the failure before the caller does, because the event is
 		    	// sent before the rethrow.
 		    	fireStatementError(se);
 		    	// The original SQLException is rethrown unchanged, so callers see the same
 		    	// exception whether or not listeners were notified.
 		    	throw se;
 		    }
		}else{
			// No listeners registered, so the result or exception from the superclass passes
			// straight through.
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
				// The SQL string given to this overload is passed to the superclass as is.
				return super.execute(sql);
			}catch(SQLException se){
				fireStatementError(se);
				throw se;
			}
		}else{
			// Same no-listener shortcut as in execute().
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
				// The column-index array is forwarded unchanged for generated-key retrieval.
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
				// The column-name array is forwarded unchanged.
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
			try{
				// A batch failure is reported once, as one statementErrorOccurred event, however
				// many commands the batch held.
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
				// On success the ResultSet from the superclass is returned as is.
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
				// The SQL text overload follows the same catch-notify-rethrow order.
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
				// The update count from the superclass is returned unchanged on success.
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
				// Same pattern for executeUpdate with SQL text.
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
				// Same pattern with column indexes.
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
				// Same pattern with column names.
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
		// The Vector is read from the PhysicalConnection on every call, so listeners added or
		// removed there take effect on the next execute.
		Vector statementListeners;
		if( (statementListeners = ((PhysicalConnection)this.connection.pooledConnection).statementListeners) != null &&
			statementListeners.size() > 0){
			// Only a non-null Vector with at least one element counts; null or empty both give
			// false, which selects the plain branch.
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
		// Reads the same Vector as hasStatementListeners, again on each call.
		Vector statementListeners;
		if( (statementListeners = ((PhysicalConnection)this.connection.pooledConnection).statementListeners) != null){
			// The event's source is the pooled connection and its statement is this wrapper. It
			// carries the exception and is delivered through statementErrorOccurred.
			StatementEvent event = new StatementEvent(this.connection.pooledConnection,this,exception);
			// The size is read on each pass; a RuntimeException from one listener stops the loop,
			// so later listeners are skipped and that exception propagates from the execute method
			// instead of the SQLException.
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
		// The superclass close runs first; if it throws, the listener loop below never runs and no
		// statementClosed event is sent.
		super.close();
		// Inform all listeners
		Vector pooledConnections;
		// Despite the local name, this is the statement listener Vector of the PhysicalConnection;
		// a null Vector means close ends after the superclass close.
		if( (pooledConnections = ((PhysicalConnection)this.connection.pooledConnection).statementListeners) != null){
			// The two-argument constructor builds an event with no exception, as fits a normal
			// close.
			StatementEvent event = new StatementEvent(this.connection.pooledConnection,this);
			for (int i=0;i<pooledConnections.size();i++) {
				StatementEventListener listener = (StatementEventListener)pooledConnections.get(i);
				// Each listener gets the same event object, in Vector order.
				listener.statementClosed(event);
			}
		}
	}

	/**
	 * Reads an OUT parameter as a Reader by index from the driver statement.
	 */
	public Reader getCharacterStream(int parameterIndex) throws SQLException{
		connection.checkClosed();
		return ((CallableStatement)wrappedStatement).getCharacterStream(parameterIndex);
	}

	public Reader getCharacterStream(String parameterName) throws SQLException{
		connection.checkClosed();
		return ((CallableStatement)wrappedStatement).getCharacterStream(parameterName);
	}
	
	/**
	 * Routed through this class's getCharacterStream, so the driver's getCharacterStream is called
	 * rather than its getNCharacterStream, and checkClosed runs twice.
	 */
	public Reader getNCharacterStream(int parameterIndex) throws SQLException{
		connection.checkClosed();
		// For example, getNCharacterStream(2) calls getCharacterStream(2), which checks the
		// connection again and returns the driver's getCharacterStream(2).
		return getCharacterStream(parameterIndex);
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException{
		connection.checkClosed();
		return getCharacterStream(parameterName);
	}

	/**
	 * Returns getString for the same index, so the driver's getNString is not called.
	 */
	public String getNString(int parameterIndex) throws SQLException{
		connection.checkClosed();
		return getString(parameterIndex);
	}

	/**
	 * Named form: getNString("p") gives the same value as getString("p").
	 */
	public String getNString(String parameterName) throws SQLException{
		connection.checkClosed();
		return getString(parameterName);
	}

	/**
	 * Named Blob binding; the Blob object is forwarded, not copied by this wrapper.
	 */
	public void setBlob(String parameterName, Blob x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setBlob(parameterName,x);
	}

	/**
	 * Named Clob binding, forwarded after the connection check.
	 */
	public void setClob(String parameterName, Clob x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setClob(parameterName,x);
	}

	/**
	 * Length-bounded ASCII stream by name; the long length goes to the driver unchanged.
	 */
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setAsciiStream(parameterName,x,length);
	}

	/**
	 * Length-bounded binary stream by name.
	 */
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setBinaryStream(parameterName,x,length);
	}

	/**
	 * Length-bounded character stream by name.
	 */
	public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setCharacterStream(parameterName,x,length);
	}

	/**
	 * No-length variant; the driver decides how much of the stream to read.
	 */
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setAsciiStream(parameterName,x);
	}

	/**
	 * No-length binary stream by name.
	 */
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setBinaryStream(parameterName,x);
	}

	/**
	 * No-length character stream by name.
	 */
	public void setCharacterStream(String parameterName, Reader x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setCharacterStream(parameterName,x);
	}

	/**
	 * No-length national character stream by name.
	 */
	public void setNCharacterStream(String parameterName, Reader x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setNCharacterStream(parameterName,x);
	}

	/**
	 * No-length reader CLOB binding by name.
	 */
	public void setClob(String parameterName, Reader x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setClob(parameterName,x);
	}

	/**
	 * No-length stream BLOB binding by name.
	 */
	public void setBlob(String parameterName, InputStream x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setBlob(parameterName,x);
	}

	/**
	 * No-length reader NCLOB binding by name.
	 */
	public void setNClob(String parameterName, Reader x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setNClob(parameterName,x);
	}

	/**
	 * Index-based ASCII stream with a long length, forwarded unchanged.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setAsciiStream(parameterIndex,x,length);
	}

	/**
	 * Index-based binary stream with a long length.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setBinaryStream(parameterIndex,x,length);
	}

	/**
	 * Index-based character stream with a long length.
	 */
	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setCharacterStream(parameterIndex,x,length);
	}

	/**
	 * Index-based ASCII stream without a length.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setAsciiStream(parameterIndex,x);
	}

	/**
	 * Index-based binary stream without a length.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setBinaryStream(parameterIndex,x);
	}

	/**
	 * Index-based character stream without a length.
	 */
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setCharacterStream(parameterIndex,x);
	}

	/**
	 * Index-based national character stream without a length.
	 */
	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setNCharacterStream(parameterIndex,x);
	}

	/**
	 * Index-based reader CLOB without a length.
	 */
	public void setClob(int parameterIndex, Reader x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setClob(parameterIndex,x);
	}

	/**
	 * Index-based stream BLOB without a length.
	 */
	public void setBlob(int parameterIndex, InputStream x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setBlob(parameterIndex,x);
	}

	/**
	 * Index-based reader NCLOB without a length, the last of the checked delegations.
	 */
	public void setNClob(int parameterIndex, Reader x) throws SQLException{
		connection.checkClosed();
		((CallableStatement)wrappedStatement).setNClob(parameterIndex,x);
	}

}
