package com.inet.ora;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class wraps a Oracle Bfile and implements a Blob.<br>
 * Bfiles are read-only and stored on the server.<br>
 * The same is true for this class.
 */

public class BfileBlob implements Blob {

	private Connection connection = null;

	private byte[] locator;


	/*
	 * Reads the Bfile in chunks into memory.
	 */
	private InputStream readStream( long offset, int length ) throws SQLException {
		int position = 0;

		// Each DBMS_LOB.READ call asks for at most 30000 bytes. The server may return fewer, and
		// the actual count comes back in parameter 2.
		final int CHUNK_SIZE = 30000;
		CallableStatement statement;

		if ( !isOpen() ) {
			open();
		}
		statement = connection.prepareCall( "{call DBMS_LOB.READ( ?, ?, ?, ? )}" );
		statement.setBlob( 1, this );
		statement.setInt( 2, CHUNK_SIZE );
		// Registering parameter 2 as an out parameter after setting it makes it IN OUT: the
		// requested amount goes in and the amount read comes back.
		statement.registerOutParameter( 2, Types.DECIMAL );
		statement.registerOutParameter( 4, Types.LONGVARBINARY );

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			// The loop ends only when the bytes read add up to exactly length, because position
			// advances by the count the server reports.
			while ( position != length ) {
				// DBMS_LOB offsets are 1-based, so after a first 30000-byte read the next read
				// starts at offset 30001.
				statement.setInt( 3, ( position + 1 ) );

				statement.execute();

				int count = statement.getInt( 2 );

				byte[] buffer = statement.getBytes( 4 );

				out.write( buffer );
				position += count;
			}
		} catch ( IOException e ) {
			throw OraDriver.exceptionFactory.toSQLException( e );
		} finally {
			statement.close();
			// Every public read opens the file if needed and closes it again before returning, so no
			// Bfile stays open between calls.
			free();
		}

		return new ByteArrayInputStream( out.toByteArray() );
	}

	/*
	 *  (non-Javadoc)
	 * @see java.sql.Blob#getBinaryStream()
	 */
	@Override
	public InputStream getBinaryStream() throws SQLException {

		// The whole file is buffered in memory, and its length is narrowed to int.
		return readStream( 1, (int) length() );
	}

	/**
	 * Gets an array of bytes from the file
	 *@param  position          Position in the file.
	 *@param  length            Number of byte to read.
	 *@return                   Readed data.
	 *@exception  SQLException  If an error occours or data could not be readed
	 *		completly.
	 */
	@Override
	public byte[] getBytes( long position, int length ) throws SQLException {
		byte[] data = new byte[ length ];

		final int CHUNK_SIZE = 32000;

		// runs is length / 32000 rounded up. For example, 70000 bytes gives 2 + 1 = 3 rounds of
		// 32000, 32000 and 6000.
		int runs = ( length / CHUNK_SIZE ) + ( ( length % CHUNK_SIZE == 0 ) ? 0 : 1 );
		int currentSize = 0;
		CallableStatement statement;
		byte[] tmpData = null;

		if ( !isOpen() ) {
			open();
		}

		statement = connection.prepareCall( "{? = call DBMS_LOB.SUBSTR( ?, ?, ? )}" );
		statement.registerOutParameter( 1, Types.LONGVARBINARY );
		statement.setBlob( 2, this );
		try {
			for ( int round = 0; round < runs; round++ ) {
				// The last round asks only for the remainder, not a full chunk.
				statement.setLong( 3, ( length - currentSize >= CHUNK_SIZE ) ? CHUNK_SIZE : length - currentSize );
				// position is already 1-based; only the bytes copied so far are added.
				statement.setLong( 4, ( position + currentSize ) );

				statement.execute();

				tmpData = statement.getBytes( 1 );
				if ( tmpData == null ) {
					break;
				}
				// currentSize advances by what the server actually returned, not by the amount
				// requested.
				System.arraycopy( tmpData, 0, data, currentSize, tmpData.length );
				currentSize += tmpData.length;
			}
			if ( currentSize != length ) {
				throw OraDriver.exceptionFactory.createError( "Data could not be read completely." );
			}
		} finally {
			statement.close();
			free();
		}
		return data;
	}

	/**
	 * Gets the length of the file.
	 *@return                   length in bytes.
	 *@exception  SQLException  If an error occours.
	 */
	@Override
	public long length() throws SQLException {
		CallableStatement statement;
		long len;

		if ( !isOpen() ) {
			open();
		}
		statement = connection.prepareCall( "{? = call DBMS_LOB.GETLENGTH( ? )}" );
		statement.registerOutParameter( 1, Types.DECIMAL );
		statement.setBlob( 2, this );
		statement.execute();

		len = statement.getLong( 1 );
		statement.close();
		free();
		return len;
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

		// The pattern size is checked before the file is opened, so oversized input never opens
		// the Bfile.
		if ( pattern.length > 16383 ) {
			throw OraDriver.exceptionFactory.createError( "Maximum size for a search pattern is 16383 bytes" );
		}

		if ( !isOpen() ) {
			open();
		}

		statement = connection.prepareCall( "{? = call DBMS_LOB.INSTR( ?, ?, ?, ? )}" );
		statement.registerOutParameter( 1, Types.DECIMAL );

		statement.setBlob( 2, this );
		statement.setBytes( 3, pattern );
		statement.setLong( 4, start );
		// Asks for the first occurrence at or after start.
		statement.setInt( 5, 1 );

		statement.execute();

		long result = statement.getLong( 1 );
		statement.close();
		free();

		// INSTR returns 0 when nothing is found; that is mapped to -1 as the Javadoc states.
		return result == 0 ? -1 : result;
	}

	/**
	 *  Not supported, Bfiles are read-only.
	 *
	 * @exception  SQLException  always.
	 */
	@Override
	public void truncate( long length ) throws SQLException {
		throw OraDriver.exceptionFactory.createError( "Bfiles are readonly." );
	}

	/**
	 *  Not supported, Bfiles are read-only.
	 *
	 * @param  pos                Position from which to start writing to Blob.
	 * @return                    never returns.
	 * @exception  SQLException   always.
	 */
	@Override
	public OutputStream setBinaryStream( long pos ) throws SQLException {
		throw OraDriver.exceptionFactory.createError( "Bfiles are readonly." );
	}

	/**
	 * Not supported, Bfiles are read-only.
	 *
	 * @param  pos                   Position where to start writing.
	 * @param  b                     Array containing data to write.
	 * @return                       never returns.
	 * @exception  SQLException      always.
	 */

	@Override
	public int setBytes( long pos, byte[] b ) throws SQLException {
		throw OraDriver.exceptionFactory.createError( "Bfiles are readonly." );
	}

	/**
	 * Not supported, Bfiles are read-only.
	 *
	 * @param  pos                   Position where to start writing.
	 * @param  bytes                 Array containing data to write.
	 * @param  offset                Where do start in Array
	 * @param  length                How many bytes should be written
	 * @return                       never returns.
	 * @exception  SQLException      always.
	 */

	@Override
	public int setBytes( long pos, byte[] bytes, int offset, int length ) throws SQLException {
		throw OraDriver.exceptionFactory.createError( "Bfiles are readonly." );
	}



	BfileBlob( Connection con, byte[] loc ) {
		connection = con;
		locator = loc;
	}

	private void open() throws SQLException {
		// Mode 0 is the read-only open mode, the only one a Bfile accepts.
		CallableStatement statement = connection.prepareCall( "{call DBMS_LOB.FILEOPEN( ?, 0 )}" );
		// The locator parameter is IN OUT, so it must be registered. The value read back is
		// discarded.
		statement.registerOutParameter( 1, Types.BINARY );
		statement.setBlob( 1, this );
		statement.execute();
		statement.getBytes( 1 );
		statement.close();
	}

	/**
	 * Closes the underlaying Bfile.
	 * @throws SQLException if an error occoures.
	 */
	@Override
	public void free() throws SQLException {
		CallableStatement statement = connection.prepareCall( "{call DBMS_LOB.FILECLOSE( ? )}" );
		statement.registerOutParameter( 1, Types.BINARY );
		statement.setBlob( 1, this );
		statement.execute();
		statement.getBytes( 1 );
		statement.close();
	}


	private boolean isOpen() throws SQLException {
		CallableStatement statement = connection.prepareCall( "{? = call DBMS_LOB.FILEISOPEN( ? )}" );
		statement.registerOutParameter( 1, Types.INTEGER );
		statement.setBlob( 2, this );
		statement.execute();
		int result = statement.getInt( 1 );
		statement.close();
		// FILEISOPEN returns 1 for an open file and 0 otherwise.
		return result == 0 ? false : true;
	}

	@Override
	public InputStream getBinaryStream( long pos, long len ) throws SQLException {
		// The whole file is read and only the requested window is exposed. pos is 1-based, so pos
		// 1 with len 10 covers array indexes 0 to 9.
		return new ByteArrayInputStream( getBytes( 1, (int) length() ), (int) pos - 1, (int) len );
	}

}
