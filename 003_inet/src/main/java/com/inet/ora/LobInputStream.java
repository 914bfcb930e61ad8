package com.inet.ora;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

/**
 * Reads data from a higher level lob. (Blob or Clob)
 */
class LobInputStream extends InputStream {

	/**
	 * A chunk shorter than this size marks the end of the LOB, so no further read is needed.
	 */
	private static final int CHUNK_SIZE = 32512;

	/**
	 * The source that should be converted to a stream
	 */
	private LobValue source;

	/**
	 * The offset in the source
	 */
	private long offset = 1;

	/**
	 * The fetched buffer that for the data
	 */
	private byte[] buffer;

	/**
	 * The position in the buffer
	 */
	private int bufferPos = 0;

	/**
	 * The call statement used to get data from the source
	 */
	private CallableStatement statement;

	/**
	 * The last position to read: the cached source length, or the end of a partial stream.
	 */
	private long length = -1;

	/**
	 * @param source the source
	 * @param position the start position
	 * @param length the length
	 * @throws SQLException if a database error occurs
	 */
	LobInputStream( LobValue source, long position, long length ) throws SQLException {
		this( source );
		this.offset = position;
		// A given length sets the end position that replaces the cached source length used by readChunk and available.
		this.length = position + length - 1;
	}

	/**
	 * @param source the source
	 * @throws SQLException if a database error occurs
	 */
	LobInputStream( LobValue source ) throws SQLException {
		this.source = source;
		this.statement = source.connection.prepareCall( "{call DBMS_LOB.READ( ?, ?, ?, ? )}" );

		if ( source instanceof Blob ) {
			this.statement.setBlob( 1, (Blob) source );
		} else {
			this.statement.setClob( 1, (Clob) source );
		}
		this.statement.setInt( 2, CHUNK_SIZE );
		// Parameter 2 is IN OUT: the requested amount goes in and the amount actually read comes
		// back.
		this.statement.registerOutParameter( 2, Types.DECIMAL );
		this.statement.registerOutParameter( 4, Types.LONGVARBINARY );
	}

	private void fetchChunk() {
		try {
			if ( source instanceof Blob ) {
				statement.setBlob( 1, (Blob) source );
			} else {
				statement.setClob( 1, (Clob) source );
			}
			statement.setLong( 3, offset );
			try {
				statement.execute();
			} catch ( SQLException ex ) {
				// Error 1403 (no data found) means reading past the end; an empty buffer turns it
				// into end of stream.
				if ( ex.getErrorCode() == 1403 ) {
					buffer = OraConnection2.EMPTY_BYTES;
					bufferPos = 0;
					return;
				}
				throw ex;
			}

			try {
				buffer = statement.getBytes( 4 );
				// offset advances by the amount actually read, which may be smaller than
				// CHUNK_SIZE.
				offset += statement.getInt( 2 );
				if ( length >= 0 && offset > length + 1 ) {
					buffer = Arrays.copyOf( buffer, (int) Math.max( 0, buffer.length - ( offset - length - 1 ) ) );
					offset = length + 1;
				}
			} catch ( SQLException ex ) {
				if ( "07002".equals( ex.getSQLState() ) ) {
					buffer = OraConnection2.EMPTY_BYTES;
					bufferPos = 0;
					return;
				}
				throw ex;
			}

			bufferPos = 0;
		} catch ( Exception ex ) {
			// SQLException leaves this method unchecked; callers catch Exception and wrap it in
			// IOException.
			throw sneakyThrow( ex ); // rethrow checked exception unchecked
		}
	}

	/*
	 *  (non-Javadoc)
	 *
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		try {
			if ( buffer == null ) {
				fetchChunk();
			} else if ( buffer.length <= bufferPos ) {
				// A used-up buffer shorter than CHUNK_SIZE was the last chunk, and an empty buffer
				// also ends here.
				if ( bufferPos < CHUNK_SIZE ) {
					return -1;
				}
				fetchChunk();
			}
		} catch ( Exception e ) {
			throw new IOException( e.getMessage() );
		}
		if ( buffer.length <= bufferPos ) {
			return -1;
		}
		return buffer[ bufferPos++ ] & 0xFF;
	}

	private long getLength() throws SQLException {
		if ( length == -1 ) {
			length = source.length();
		}
		return length;
	}

	/*
	 * Copies as much of the current chunk as possible, fetching the next chunk when needed.
	 */
	private int readChunk( byte[] b, int offset, int length ) throws IOException {
		try {
			if ( buffer == null ) {
				fetchChunk();
			} else if ( buffer.length <= bufferPos ) {
				if ( bufferPos < CHUNK_SIZE ) {
					return -1;
				}
				// Even a full chunk can be the last one; comparing offset with the length avoids
				// one extra server call.
				if ( this.offset > getLength() ) {
					return -1;
				}
				fetchChunk();
			}
		} catch ( Exception e ) {
			throw new IOException( e.getMessage() );
		}
		// At most the rest of the current buffer is copied per call.
		int ready = Math.min( length, buffer.length - bufferPos );
		System.arraycopy( buffer, bufferPos, b, offset, ready );
		bufferPos += ready;
		return ready;
	}

	/*
	 *  (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read( byte b[], int off, int len ) throws IOException {
		int count = 0;
		int chunkLength;
		while ( ( chunkLength = readChunk( b, off, len ) ) != -1 ) {
			off += chunkLength;
			count += chunkLength;
			len -= chunkLength;
			if ( len <= 0 ) {
				return count;
			}
		}
		// A partial read returns its count; -1 is returned only when nothing was read.
		if ( count > 0 ) {
			return count;
		}
		return -1;
	}

	/*
	 *  (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {
		try {
			if ( length < 0 ) {
				length = source.length();
			}
			// For length 100000 after one full fetch (offset 32513, bufferPos 100): 100000 − 32513
			// + 1 = 67488 unfetched, plus 32412 left in the buffer, gives 99900.
			return (int) ( length - offset + 1 - bufferPos + ( buffer == null ? 0 : buffer.length ) );
		} catch ( Exception e ) {
			throw new IOException( e.toString() );
		}
	}

	@Override
	public void close() throws IOException {
		try {
			statement.close();
		} catch ( SQLException e ) {
			throw new IOException( e.getMessage() );
		}
	}

	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		// The cast to T is unchecked, so any Throwable passes through without being wrapped.
		throw (T) thrown;
	}

}
