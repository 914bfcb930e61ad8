package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * This class represents a SQL clob, including the write methods of the Clob
 * interface.
 */
public abstract class AbstractClob implements Clob {

	/**
	 * The character content as a SQLBuilder.
	 */
	protected SqlBuilder buffer = new SqlBuilder();

	/**
	 * Indicates that the content is sent as unicode (NTEXT) parameter.
	 */
	protected boolean unicode = false;

	/**
	 * Indicates that this clob is writeable via the write methods of the Clob
	 * interface.
	 */
	boolean writable = false;

	/**
	 * The pending write target, depending on the acquired write access. See
	 * {@link StreamRewriter} or {@link SpliceOperation}.
	 */
	Object streamTarget = null;

	/**
	 * Creates a new empty clob, which is writeable.
	 */
	AbstractClob() {
		// Only this constructor sets writable. Clobs built from bytes, a string or a reader stay
		// read-only, so every write method on them throws.
		writable = true;
	}

	/**
	 * Creates a new clob from a byte array.
	 *
	 * @param bytes
	 *            the byte array.
	 */
	AbstractClob( byte[] bytes, boolean unicode ) {
		// Decodes the bytes with the platform default charset.
		buffer.append( new String( bytes ) );
		this.unicode = unicode;
	}

	/**
	 * Creates a new clob from a string.
	 *
	 * @param string
	 *            the string.
	 */
	AbstractClob( String string, boolean unicode ) {
		buffer.append( string );
		this.unicode = unicode;
	}

	AbstractClob( Reader reader, long length, boolean unicode ) throws IOException {
		this.unicode = unicode;
		int c;
		// Reading stops at the first of two conditions: length characters have been read, or
		// the stream ends. A read error reaches the caller.
		while ( length > 0 && ( c = reader.read() ) != -1 ) {
			buffer.append( (char)c );
			length--;
		}
	}

	/**
	 * {@inheritDoc}
	 * @see Clob#length()
	 */
	public long length() {
		return buffer.length();
	}

	/**
	 * {@inheritDoc}
	 * @see Clob#getSubString(long, int)
	 */
	public String getSubString( long pos, int len ) {
		// Clob positions are 1-based. For example, pos 1 and len 3 return buffer characters 0 to
		// 2.
		return buffer.substring( (int) pos - 1, (int) pos - 1 + len );
	}

	/**
	 * {@inheritDoc}
	 * @see Clob#getCharacterStream()
	 */
	public Reader getCharacterStream() {
		return new StringReader( this.buffer.toString() );
	}

	/**
	 * {@inheritDoc}
	 * @see Clob#getAsciiStream()
	 */
	public InputStream getAsciiStream() {
		return new ByteArrayInputStream( this.buffer.toString().getBytes() );
	}

	/**
	 * {@inheritDoc}
	 * @see Clob#position(String, long)
	 */
	public long position( String s, long pos ) {
		// Converts the 1-based pos to a 0-based index and converts a hit back, so a match at index
		// 4 returns 5. No match returns -1.
		int i = this.buffer.indexOf( s, (int) pos - 1 );
		if ( i == -1 ) {
			return -1;
		}
		return i + 1;
	}

	/**
	 * {@inheritDoc}
	 * @see Clob#position(Clob, long)
	 */
	public long position( Clob clob, long pos ) throws SQLException {
		// The other clob's whole content is used as the search pattern.
		return position( clob.getSubString( 1, (int) clob.length() ), pos );
	}

	/**
	 * {@inheritDoc}
	 * @see Clob#setString(long, String)
	 */
	public int setString( long pos, String s ) throws SQLException {
		return setString( pos, s, 0, s.length() );
	}

	/**
	 * {@inheritDoc}
	 * @see Clob#setString(long, String, int, int)
	 */
	public int setString( long pos, String s, int start, int len ) throws SQLException {
		if ( !writable ) {
			throw notWritableError();
		}
		if ( pos < 1 ) {
			throw TdsDriver.factory.createException( null, "Invalid position. The position has to be greater than zero", "01000" );
		}
		int l = buffer.length();
		// pos may equal length + 1, which writes at the end. For example, with a length of 5, pos
		// 6 appends and pos 7 throws.
		if ( l + 1 < pos ) {
			throw TdsDriver.factory.createException( null, "Invalid position. The position is greater than the length of the clob content", "01000" );
		}
		s = s.substring( start, start + len );
		buffer.replace( (int) pos - 1, (int) pos - 1 + s.length(), s );
		// Returns how many characters were written.
		return s.length();
	}

	/**
	 * {@inheritDoc}
	 * @see Clob#truncate(long)
	 */
	public void truncate( long len ) throws SQLException {
		if ( !writable ) {
			throw notWritableError();
		}
		buffer.setLength( (int)len );
	}

	/**
	 * {@inheritDoc}
	 * @see Clob#setAsciiStream(long)
	 */
	public OutputStream setAsciiStream( long pos ) throws SQLException {
		if ( !writable ) {
			throw notWritableError();
		}
		if ( pos < 1 ) {
			throw TdsDriver.factory.createException( null, "Invalid position. The position has to be greater than zero", "01000" );
		}
		int l = buffer.length();
		if ( l + 1 < pos ) {
			throw TdsDriver.factory.createException( null, "Invalid position. The position is greater than the length of the clob content", "01000" );
		}
		// Each call replaces any earlier pending target with a new one.
		streamTarget = new StreamRewriter( this, pos );
		return ((StreamRewriter)streamTarget).output;
	}

	/**
	 * {@inheritDoc}
	 * @see Clob#setCharacterStream(long)
	 */
	public Writer setCharacterStream( long pos ) throws SQLException {
		if ( !writable ) {
			throw notWritableError();
		}
		if ( pos < 1 ) {
			throw TdsDriver.factory.createException( null, "Invalid position. The position has to be greater than zero", "01000" );
		}
		int l = buffer.length();
		if ( l + 1 < pos ) {
			throw TdsDriver.factory.createException( null, "Invalid position. The position is greater than the length of the clob content", "01000" );
		}
		streamTarget = new SpliceOperation( this, pos );
		return ((SpliceOperation)streamTarget).replacement;
	}

	private static SQLException notWritableError () {
		return TdsDriver.factory.createException( null, "This clob is not writeable. Either it is a clob value from the database or there is write call pending.", "S1000" );
	}
}
