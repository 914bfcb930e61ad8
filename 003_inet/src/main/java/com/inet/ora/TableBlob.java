package com.inet.ora;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Blob backed by a LOB locator. Reads go through the connection, while searches, trims and writes
 * run DBMS_LOB calls on the server.
 */
public class TableBlob extends LobValue implements Blob {

	/**
	 * Nothing to release here; the locator stays with the object.
	 */
	@Override
	public void free() {
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		return new LobInputStream( this );
	}

	@Override
	public InputStream getBinaryStream( long position, long length ) throws SQLException {
		return new LobInputStream( this, position, length );
	}

	/**
	 * Gets an array of bytes from the blob
	 *@param  position          Position in the blob.
	 *@param  length            Number of byte to read.
	 *@return                   Readed data.
	 *@exception  SQLException  If an error occours or data could not be readed
	 *		completly.
	 */
	@Override
	public byte[] getBytes( long position, int length ) throws SQLException {
		try {
			byte[][] result = new byte[1][];
			// The one-element array acts as an out parameter that readLob fills.
			connection.readLob( locator, 2, false, position, length, null, result );
			return result[ 0 ];
		} catch ( Exception e ) {
			e.printStackTrace();
			throw OraDriver.exceptionFactory.toSQLException( e );
		}
	}

	/**
	 * Finds first occurency of pattern after provided position.
	 *@param  blob              pattern to be searched for.
	 *@param  start             position after which search is done.
	 *@return                   position of pattern, -1 if pattern not found.
	 *@exception  SQLException  If an error occours.
	 */
	@Override
	public long position( Blob blob, long start ) throws SQLException {
		return position( blob.getBytes( 1, (int) blob.length() ), start );
	}

	/**
	 * Finds first occurency of pattern after provided position.
	 *@param  pattern           pattern to be searched for.
	 *@param  start             position after which search is done.
	 *@return                   position of pattern, -1 if pattern not found.
	 *@exception  SQLException  If an error occours.
	 */
	@Override
	public long position( byte[] pattern, long start ) throws SQLException {
		CallableStatement statement;

		if ( pattern.length > 16383 ) {
			// Same 16383-byte pattern limit as for Bfiles, reported with SQL state S1000.
			throw OraDriver.exceptionFactory.createErrorWithState( "[OraDriver] the maximum size for a search pattern is 16383 bytes", "S1000" );
		}
		statement = connection.prepareCall( "{? = call DBMS_LOB.INSTR( ?, ?, ?, ? )}" );
		long result;
		try {
			statement.registerOutParameter( 1, Types.DECIMAL );

			statement.setBlob( 2, this );
			statement.setBytes( 3, pattern );
			statement.setLong( 4, start );
			statement.setInt( 5, 1 );
			statement.execute();

			result = statement.getLong( 1 );
		} finally {
			statement.close();
		}

		return result == 0 ? -1 : result;
	}

	/**
	 *  Trims the blob value to the given length.
	 *
	 * @exception  SQLException  If an error occours.
	 */
	@Override
	public void truncate( long length ) throws SQLException {
		CallableStatement statement = connection.prepareCall( "{call DBMS_LOB.TRIM( ?, ? )}" );
		try {
			statement.setBlob( 1, this );
			// The new length is narrowed to int before it is bound.
			statement.setInt( 2, (int) length );
			statement.execute();
		} finally {
			statement.close();
		}
	}

	/**
	 *  Opens output stream to blob.
	 *
	 * @param  position           Position from which to start writing to Blob.
	 * @return                    Stream to use for writing.
	 */
	@Override
	public OutputStream setBinaryStream( long position ) {
		return new LobOutputStream( this, position );
	}

	/**
	 * Writes data to blob value. The written data replaces existing one.
	 *
	 * @param  position              Position where to start writing.
	 * @param  bytes                 Array containing data to write.
	 * @return                       Amount of bytes written.
	 * @exception  SQLException      If an error occours.
	 */
	@Override
	public int setBytes( long position, byte[] bytes ) throws SQLException {
		// OFFSET is both the read index into bytes and the 0-based write distance from position;
		// it ends as the return value.
		int OFFSET = 0; // number of bytes written so far

		int bytesToWrite = bytes.length;
		byte[] data = new byte[ 30000 ];
		Statement statement = null;
		ResultSet result = null;
		CallableStatement writeStatement = null;
		boolean autocommit = false;

		try {
			// A LOB in a table row must be locked before writing. SELECT ... FOR UPDATE holds the
			// lock only until commit, so autocommit is switched off first.
			if ( column != null && table != null && rowId != null ) { // not an input parameter
				// switch off autocommit
				autocommit = connection.getAutoCommit();
				if ( autocommit ) {
					connection.setAutoCommit( false );
				}
				statement = connection.createStatement();
				// OFFSET is still 0 here and serves as the high byte, so each rowid byte becomes
				// one char in the range 0 to 255.
				result = statement.executeQuery( "select " + column + " from " + table + " where rowid='" + new String( rowId, OFFSET, OFFSET, rowId.length ) + "' for update" );
				result.next();
			}

			writeStatement = connection.prepareCall( "{call DBMS_LOB.WRITE( ?, ?, ?, ? )}" );
			writeStatement.registerOutParameter( 1, Types.BLOB );

			writeStatement.setBlob( 1, this );

			// write bytes now...
			int length = 0;
			while ( bytesToWrite != 0 ) {
				// Writes go out in chunks of at most 30000 bytes.
				length = bytesToWrite > data.length ? data.length : bytesToWrite;
				System.arraycopy( bytes, OFFSET, data, 0, length );
				writeStatement.setInt( 2, length );
				// Offsets are 1-based. With position 1, the second chunk is written at 30001.
				writeStatement.setInt( 3, (int) ( position + OFFSET ) );
				// The full 30000-byte buffer is always bound; the amount in parameter 2 limits how
				// many of its bytes are written.
				writeStatement.setBytes( 4, data );

				writeStatement.execute();

				bytesToWrite = bytesToWrite - length;
				OFFSET += length;
			}
		} finally {
			if ( writeStatement != null ) {
				writeStatement.close();
			}
			if ( result != null ) {
				result.close();
			}
			if ( statement != null ) {
				statement.close();
			}
			// switch on autocommit again
			if ( autocommit ) {
				connection.commit();
				connection.setAutoCommit( true );
			}
		}
		return OFFSET;
	}

	/**
	 * Writes data to blob value. The written data replaces existing one.
	 *
	 * @param  position              Position where to start writing.
	 * @param  bytes                 Array containing data to write.
	 * @param  offset                Where do start in Array
	 * @param  length                How many bytes should be written
	 * @return                       Amount of bytes written.
	 * @exception  SQLException      If an error occours.
	 */

	@Override
	public int setBytes( long position, byte[] bytes, int offset, int length ) throws SQLException {
		byte[] temp = new byte[ length ];
		// The slice is copied so the chunked writer can always start at index 0.
		System.arraycopy( bytes, offset, temp, 0, length );
		return setBytes( position, temp );
	}

	TableBlob( OraConnection con, byte[] loc, String column, String table, byte[] row ) {
		connection = con;
		locator = loc;
		this.column = column;
		this.table = table;
		rowId = row;
	}

	@Override
	public boolean equals( Object o ) {
		if ( o instanceof Blob ) {
			try {
				Blob source = (Blob) o;
				// Differing lengths return false without reading any content.
				if ( source.length() != length() ) {
					return false;
				}

				byte[] sourceData;
				// A BlobImpl exposes its bytes directly, which saves a round trip.
				if ( o instanceof BlobImpl ) {
					sourceData = ( (BlobImpl) o ).data;
				} else {
					sourceData = source.getBytes( 1, (int) source.length() );
				}
				byte[] insideData = this.getBytes( 1, (int) this.length() );
				for ( int i = 0; i < insideData.length; i++ ) {
					if ( insideData[ i ] != sourceData[ i ] ) {
						return false;
					}
				}
				return true;

			} catch ( SQLException e ) {
				return false;
			}
		}
		return false;
	}
}
