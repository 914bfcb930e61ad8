/*
 * Exposes an Oracle character LOB, held as the locator byte array, through the JDBC Clob interface
 * by issuing DBMS_LOB calls on the owning OraConnection. Reads go either through the connection's
 * readLob into an OraStringBuffer or through chunked DBMS_LOB.READ calls, and the stream or reader
 * they return is filled in memory first. Writes go through chunked DBMS_LOB.WRITE calls. When
 * column, table and row id are all known, the row is first locked with a SELECT ... FOR UPDATE
 * inside a temporary transaction.
 */
package com.inet.ora;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Clob implementation based on an Oracle LOB locator.
 */
public class TableClob extends LobValue implements Clob {

	/*
	 *  (non-Javadoc)
	 *
	 * @see java.sql.Clob#getAsciiStream()
	 */
	@SuppressWarnings("resource")
	@Override
	public InputStream getAsciiStream() throws java.sql.SQLException {
		int length = (int) length();
		int position = 0;
		byte[] result = new byte[ length ];
		// Number of characters asked for per READ call; a multi-byte connection uses a smaller
		// chunk.
		final int CHUNK_SIZE = connection.multiByte ? 10837 : 32512;
		CallableStatement statement = connection.prepareCall( "{call DBMS_LOB.READ( ?, ?, ?, ? )}" );
		try {

		statement.setClob( 1, this );
		statement.setInt( 2, CHUNK_SIZE );
		statement.registerOutParameter( 2, Types.DECIMAL );
		statement.registerOutParameter( 4, Types.VARCHAR );
		// The loop stops only when exactly length bytes have been collected. Position advances by
		// the size of each returned buffer, not by the amount read back from parameter 2.
		while ( position != length ) {
			statement.setClob( 1, this );
			statement.setInt( 3, ( position + 1 ) );
			statement.execute();

			byte[] buffer = statement.getBytes( 4 );
			// In multi-byte mode the raw bytes are first decoded to a String. The deprecated
			// String.getBytes(int, int, byte[], int) then keeps only the low eight bits of each
			// character, giving one byte per character.
			if ( connection.multiByte ) {
				String value = connection.decodeString( buffer, -1 );
				buffer = new byte[ value.length() ];
				value.getBytes( 0, buffer.length, buffer, 0 );
			}
			System.arraycopy( buffer, 0, result, position, buffer.length );
			position += buffer.length;
		}
		} finally {
			statement.close();
		}
		return new ByteArrayInputStream( result );
	}

	/*
	 *  (non-Javadoc)
	 *
	 * @see java.sql.Clob#getCharacterStream(long, long)
	 */
	@Override
	public Reader getCharacterStream( long position, long length ) throws SQLException {
		// getSubString reads the whole section into memory before the reader is built, and the
		// length is narrowed to int.
		return new StringReader( getSubString( position, (int) length ) );
	}

	/**
	 * Gets a section of the Clob. The first character in the Clob is position 1.
	 */
	@Override
	public String getSubString( long position, int length ) throws SQLException {
		if ( position < 1 ) {
			throw OraDriver.exceptionFactory.createConnectionMessageError( this.connection, "[OraDriver] position smaller 1 is not allowed. The first character is at position 1." );
		}
		// A zero length returns an empty string without a database round trip, and a negative
		// length is rejected.
		if ( length <= 0 ) {
			if ( length == 0 ) {
				return "";
			}
			throw OraDriver.exceptionFactory.createConnectionMessageError( this.connection, "[OraDriver] length smaller 0 is not allowed." );
		}
		try {
			OraStringBuffer buffer = new OraStringBuffer( length );
			// readLob fills the buffer, which is sized to the requested length, starting at the
			// 1-based position.
			connection.readLob( locator, 2, false, position, length, null, buffer );
			return buffer.toString();
		} catch ( Exception e ) {
			throw OraDriver.exceptionFactory.createConnectionError( this.connection, e );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Clob#position(java.lang.String, long)
	 */
	@Override
	public long position( String pattern, long start ) throws SQLException {
		CallableStatement statement;

		statement = connection.prepareCall( "{? = call DBMS_LOB.INSTR( ?, ?, ?, ? )}" );
		try {
		statement.registerOutParameter( 1, Types.DECIMAL );

		statement.setClob( 2, this );
		statement.setString( 3, pattern );
		statement.setLong( 4, start );
		statement.setInt( 5, 1 );

		statement.execute();

		long result = statement.getLong( 1 );

		// INSTR reports no match as 0, which maps to -1 here. The finally block still closes the
		// statement after the result is computed.
		return result == 0 ? -1 : result;
		} finally {
			statement.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Clob#position(java.sql.Clob, long)
	 */
	@Override
	public long position( Clob clob, long start ) throws SQLException {
		// The whole pattern Clob is read into one String, so its length must fit in an int.
		return position( clob.getSubString( 1, (int) clob.length() ), start );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.sql.Clob#setAsciiStream(long)
	 */
	@Override
	public OutputStream setAsciiStream( long position ) {
		return new LobOutputStream( this, position );
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Clob#setCharacterStream(long)
	 */
	@Override
	public Writer setCharacterStream( long position ) {
		return new ClobOutputWriter( this, position );
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Clob#setString(long, java.lang.String)
	 */
	@Override
	public int setString( long position, String string ) throws SQLException {
		int asPos = 0; // number of characters written so far
		int bytesToWrite = string.length();
		final int CHUNK_SIZE = connection.multiByte ? 10837 : 32512;
		Statement statement = null;
		ResultSet result = null;
		boolean autocommit = false;

		try {
			// The row is locked only when the LOB came from a table row. A LOB without column,
			// table and row id is written directly.
			if ( column != null && table != null && rowId != null ) { // not an input parameter
				// switch off autocommit
				autocommit = connection.getAutoCommit();
				if ( autocommit ) {
					connection.setAutoCommit( false );
				}
				statement = connection.createStatement();
				// The deprecated String(byte[], int, int, int) constructor uses asPos, still 0
				// here, as the high byte, so each row id byte becomes one character.
				result = statement.executeQuery( "select " + column + " from " + table + " where rowid='" + new String( rowId, asPos, asPos, rowId.length ) + "' for update" );
				result.next();
			}

			CallableStatement writeStatement = connection.prepareCall( "{call DBMS_LOB.WRITE(?,?,?,?)}" );
			try {
			writeStatement.registerOutParameter( 1, Types.CLOB );

			// write bytes now...
			int length = 0;
			while ( bytesToWrite != 0 ) {
				// For example, 70000 characters on a single-byte connection are written as 32512,
				// 32512 and 4976 characters at position, position+32512 and position+65024.
				length = bytesToWrite > CHUNK_SIZE ? CHUNK_SIZE : bytesToWrite;
				writeStatement.setClob( 1, this );
				writeStatement.setInt( 2, length );
				writeStatement.setInt( 3, (int) ( position + asPos ) );
				writeStatement.setString( 4, string.substring( asPos, asPos + length ) );

				writeStatement.execute();

				bytesToWrite = bytesToWrite - length;
				asPos += length;
			}
			} finally {
				writeStatement.close();
			}
		} finally {
			if ( result != null ) {
				result.close();
			}
			if ( statement != null ) {
				statement.close();
			}
			// switch on autocommit again
			if ( autocommit ) {
				// This runs only if autocommit was switched off above, and it commits even when a
				// write threw, which ends the row lock before autocommit is restored.
				connection.commit();
				connection.setAutoCommit( true );
			}
		}
		// Returns the number of characters written. An empty string writes nothing and returns 0,
		// though the row lock query still runs.
		return asPos;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Clob#setString(long, java.lang.String, int, int)
	 */
	@Override
	public int setString( long position, String string, int offset, int length ) throws SQLException {
		return setString( position, string.substring( offset, offset + length ) );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.sql.Clob#truncate(long)
	 */
	@Override
	public void truncate( long length ) throws SQLException {
		CallableStatement statement = connection.prepareCall( "{call DBMS_LOB.TRIM( ?, ? )}" );
		try {
			statement.setClob( 1, this );
			statement.setInt( 2, (int) length );
			statement.execute();
		} finally {
			statement.close();
		}
	}

	TableClob( OraConnection con, byte[] loc, String column, String table, byte[] row ) {
		connection = con;
		locator = loc;
		this.column = column;
		this.table = table;
		rowId = row;
	}

	@Override
	public boolean equals( Object o ) {
		if ( o instanceof Clob ) {
			try {
				Clob source = (Clob) o;
				if ( source.length() != length() ) {
					return false;
				}

				// Both values are trimmed only after the lengths have matched, so leading and
				// trailing whitespace is ignored when the contents are compared.
				String insideData = this.getSubString( 1, (int) this.length() ).trim();
				String sourceData = source.getSubString( 1, (int) source.length() ).trim();
				if ( insideData == sourceData ) {
					return true;
				}

				return insideData.equals( sourceData );

			} catch ( SQLException e ) {
				// Any database error during the comparison makes the objects count as not equal.
				return false;
			}
		}
		return false;
	}

	// inherit from super
	@Override
	public long length() throws SQLException {
		return super.length();
	}

	/**
	 * Nothing is released, so the locator stays usable after free.
	 */
	@Override
	public void free() {
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		// Reads from the first character through the current length, narrowed to int.
		return getCharacterStream( 1, (int) length() );
	}

}
