package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * JDBC result set over TDS with two modes. Without cursorId, all rows are held in the local cache
 * and the set is read-only. With cursorId, the cache holds one block of fetchSize rows starting at
 * absolute row fetchOffset, and moves, inserts, updates and deletes go through sp_cursor calls.
 */
public class TdsResultSet implements ResultSet
{
	private static final int TYPE_31=31;

	/* TDS Token types */
	private static final int BIT_TYPE = 50;
	private static final int SMALLDATETIME_TYPE = 58;
	private static final int DATETIME_TYPE = 61;
	private static final int DATETIMEN_TYPE = 111;
	private static final int REAL_TYPE = 59;
	private static final int FLOAT_TYPE = 62;
	private static final int FLOATN_TYPE = 109;
	private static final int IMAGE_TYPE = 34;
	private static final int TINYINT_TYPE = 48;
	private static final int SMALLINT_TYPE = 52;
	private static final int INT_TYPE = 56;
	private static final int INTN_TYPE = 38;
	private static final int SMALLMONEY_TYPE = 122;
	private static final int MONEY_TYPE = 60;
	private static final int MONEYN_TYPE = 110;
	private static final int DECIMAL_TYPE = 106;
	private static final int NUMERIC_TYPE = 108;
	private static final int TEXT_TYPE = 35;
	static final int TYPE_45 = 45;
	private static final int TYPE_37 = 37;
	private static final int TYPE_225 = 225;
	private static final int CHAR_TYPE = 47;
	private static final int VARCHAR_TYPE = 39;
	private static final int TYPE_103 = 103;
	private static final int BITN_TYPE = 104;
	private static final int TYPE_189 = 189;
	private static final int TYPE_36 = 36;
	static final int TYPE_173 = 173;
	private static final int TYPE_165 = 165;
	private static final int TYPE_167 = 167;
	private static final int TYPE_175 = 175;
	static final int TYPE_239 = 239;
	private static final int TYPE_99 = 99;
	private static final int TYPE_231 = 231;

	/**
	 * The FETCH_ values are passed to sp_cursorfetch as its fetch option. fetchAt compares
	 * FETCH_RELATIVE by reference, so these shared instances must be used.
	 */
	static final Integer FETCH_NONE = new Integer( 0 );
	private static final Integer FETCH_FIRST = new Integer( 1 );
	private static final Integer FETCH_NEXT = new Integer( 2 );
	private static final Integer FETCH_PREV = new Integer( 4 );
	private static final Integer FETCH_LAST = new Integer( 8 );
	private static final Integer FETCH_ABSOLUTE = new Integer( 16 );
	private static final Integer FETCH_RELATIVE = new Integer( 32 );
	static final Integer FETCH_REFRESH = new Integer( 128 );
	private static final Integer FETCH_INFO = new Integer( 256 );

	private static final Integer DELETE_OP = new Integer( 34 );
	private static final Integer UPDATE_OP = new Integer( 33 );


	/** flags if the last value read was null*/
	boolean lastValueNull = false;
	boolean exhausted = false;

	TdsMetaData metaData;
	/** all cached rows. */
	Object[] rowData = new Object[ 10 ];
	/** number of used entries in rowData. */
	int rowDataLength = 0;
	/** index of the current row inside the cache */
	int rowIndex = -1;
	/** 1 after insertRow, the cache must be fetched again */
	int pendingState = 0;
	/** the offset of the first row in cache. */
	int fetchOffset = 0;
	/** absolute row position. */
	int currentRow = 0;
	/** the fetch size. */
	Integer fetchSize = TdsResultSet.FETCH_NONE;

	/** Total number of rows in the cursor. */
	int lastRow = -1;

	/** warnings from ResultSet */
	SQLWarning warnings;

	/** statement ResulSet was created by. */
	TdsStatement statement;
	/** opened connection. */
	TdsConnection connection;
	/** name of the cursor */
	String cursorName;
	/** moveToInsertRow was called. */
	boolean insertMode;
	/** values set on current insert row. */
	boolean[] updatedColumns;
	/** updated value. */
	Object[] insertValues;
	/** SQL types of the updated values. */
	int[] insertTypes;
	/** stream lengths of the updated values. */
	int[] insertLengths;
	/** ID of the cursor.*/
	Integer cursorId;
	/** parameters for cursor commands. */
	Object[] params;
	int[] paramTypes;
	int[] paramLengths;
  boolean[] paramNulls;

	Vector responsePackets;


	int resultSetType;
	int concurrency;



	/**
	 * Creates a statement based ResultSet
	 * @param statement           The statement executed to create this set
	 */
	public TdsResultSet( TdsStatement statement )
	{
		this.statement = statement;
		if( statement != null )
			connection = statement.connection;
		metaData = new TdsMetaData( statement, this );
	}


	// JDBC 1.0
	/**
	 * Fetch the next row
	 * @return true if next row exists
	 */
	public boolean next() throws SQLException
	{
		try
		{
			// With a server cursor, rows come through fetchAt. Without one, all rows are already
			// in the cache and next() only advances the index.
			if( cursorId != null )
			{
				return fetchAt( currentRow + 1, FETCH_NEXT );
			}

			// Moving past the end leaves rowIndex at rowCount, which isAfterLast reports as after
			// the last row.
			rowIndex++;
			if( rowIndex < rowCount() )
				return true;

			if( exhausted )
				return false;

			return false;
		}
		catch( Throwable e )
		{
			throw TdsDriver.toSQLException( e );
		}
	}



	/**
	 * Passes an absolute row number despite the name. row < 0 is resolved by fetchAt as the last
	 * row of the fetched block.
	 */
	private boolean fetchRelative( int row ) throws SQLException
	{
		return fetchAt( row, FETCH_ABSOLUTE );
	}



	/**
	 * fetch the row using sp_cursorfetch
	 * @param row absolute row position to fetch
	 * @param option the fetch operation
	 * @return true if succesfull
	 */
	private boolean fetchAt( int row, Integer option ) throws SQLException
	{
		// Any cursor move leaves the insert row, so getters read cached row data again.
		insertMode = false;
		try
		{
			// perhaps the row is in the cache
			if( pendingState == 0 )
			{
				// The cache holds the block of rows starting at absolute row fetchOffset. A target
				// inside the block is served without a server call, but not while an insert is
				// pending.
				int index = row - fetchOffset;
				if( 0 <= index && index < rowCount() )
				{
					currentRow = row;
					rowIndex = index;
					return true;
				}
			}

			// Slots 0 to 4 and 5 to 9 form two sp_cursorfetch calls. The second uses FETCH_INFO
			// and two null INTEGER values. The count 10 passed below covers all slots 0 to 9, and
			// slot 1 already holds the cursor id from initCursor.
			params[ 0 ] = "sp_cursorfetch";
			paramTypes[ 0 ] = -12352;

			params[ 2 ] = option;
			paramTypes[ 2 ] = Types.INTEGER;
			int position = row;
			// option is compared by reference, so callers must pass the FETCH_ constants
			// themselves, not equal new Integer values. For a relative fetch, the position is sent
			// relative to the current block start.
			if( option == FETCH_RELATIVE )
				position -= fetchOffset;
			else
				if( position < fetchOffset && position > 0 )
			{
				// try to reach desired row by caching rows back to the desired row
				position += -fetchSize.intValue() + 1;
				// Moving backwards before the block start fetches a block that ends at the target
				// row, clamped to row 1. Example: fetchSize 10 and target 45 give position 36,
				// which caches rows 36 to 45.
				if( position <= 0 )
					position = 1;
			}

			params[ 3 ] = new Integer( position );
			paramTypes[ 3 ] = Types.INTEGER;

			params[ 4 ] = fetchSize;
			paramTypes[ 4 ] = Types.INTEGER;

			params[ 5 ] = "sp_cursorfetch";
			paramTypes[ 5 ] = -12350;

			params[ 6 ] = cursorId;
			paramTypes[ 6 ] = Types.INTEGER;

			params[ 7 ] = FETCH_INFO;
			paramTypes[ 7 ] = Types.INTEGER;

			params[ 8 ] = null;
			paramTypes[ 8 ] = Types.INTEGER;
			paramNulls[ 8 ] = true ;

			params[ 9 ] = null;
			paramTypes[ 9 ] = Types.INTEGER;
			paramNulls[ 9 ] = true ;

			// Received rows overwrite the cache from index 0, so the cache always holds exactly
			// the last fetched block.
			rowDataLength = 0; // start fill the cache from position 0
			executeCursorCommand( 10 );

			// Response packets are read by position: 2 gives the block's first absolute row, 3
			// gives lastRow, 0 gives the status. executeCursorCommand clears the vector first, so
			// these indexes refer to this response only.
			fetchOffset = ( int ) TdsConnection.readLong( ( byte[] ) responsePackets.elementAt( 2 ) );

			// A negative row (used by last()) means "last row of the fetched block".
			if( row < 0 )
				currentRow = fetchOffset + rowCount() - 1;
			else
				currentRow = row;

			// For a forward-only cursor with fetchOffset > 0, the block is re-anchored at the
			// requested row, so rowIndex becomes 0.
			if( resultSetType == ResultSet.TYPE_FORWARD_ONLY && fetchOffset > 0 )
			{
				fetchOffset = currentRow;
			}

			rowIndex = currentRow - fetchOffset;

			// When the target falls outside the returned block, the position is clamped.
			// FETCH_PREV goes to the last cached row and everything else goes to the first, and
			// currentRow is then recomputed from the clamped index.
			if( 0 > rowIndex || rowIndex >= rowCount() )
			{
				// if we gone after the last row stop at the last row
				if( option == FETCH_PREV && rowCount() > 0 )
					rowIndex = rowCount() - 1;
				else
					rowIndex = 0;
				currentRow = rowIndex + fetchOffset;
			}

			lastRow = ( int ) TdsConnection.readLong( ( byte[] ) responsePackets.elementAt( 3 ) );

			pendingState = 0;
			int status = ( int ) TdsConnection.readLong( ( byte[] ) responsePackets.elementAt( 0 ) );
			// Success requires status 0 or 2 and a positive block start. A block start of 0 is
			// treated as no row.
			return ( status == 0 || status == 2 ) && fetchOffset > 0;
		}
		catch( Throwable e )
		{
			throw TdsDriver.toSQLException( e );
		}
	}



	/**
	 * Closes the server cursor and releases the cached rows.
	 * @exception SQLException  thrown on failure.
	 */
	public void close() throws SQLException
	{
		connection.logger.log("ResultSet.close");
		if( cursorId != null )
		{
			// sp_cursorclose uses only slots 0 and 1 (name and cursor id).
			params[ 0 ] = "sp_cursorclose";
			paramTypes[ 0 ] = -12350;
			executeCursorCommand( 2 );
			cursorId = null;
		}
		// A null cache marks the set as closed for getColumnBytes.
		rowData = null;
	}



	/**
	 * Reports whether the last column read had the value SQL <code>NULL</code>
	 * @return                  true if the last value read was null
	 * @exception SQLException  thrown on failure.
	 */
	public boolean wasNull() throws SQLException
	{
		return lastValueNull;
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is null
	 * @exception SQLException  thrown on failure.
	 */
	public String getString( int colIndex ) throws SQLException
	{
		Object o = getObject( colIndex );
		if( o == null )
			return null;
		if( o instanceof String )
			return ( String ) o;
		// Booleans read as strings give "1" or "0", matching getBoolean's numeric reading.
		if( o instanceof Boolean )
		{
			if( ( ( Boolean ) o ).booleanValue() )
				return "1";
			else
				return "0";
		}
		if( o instanceof byte[] )
			return TdsStatement.bytesToString( ( byte[] ) o );
		return o.toString();
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is false
	 * @exception SQLException  thrown on failure.
	 */
	public boolean getBoolean( int colIndex ) throws SQLException
	{
		try
		{
			return getLong( colIndex ) != 0;
		}
		catch( NumberFormatException nfe )
		{
			// Non-numeric text is true when its first character is 't' or 'T'. Empty text rethrows
			// the parse error as SQLException.
			Object o = getObject( colIndex );
			if( o instanceof String && ( ( String ) o ).length() > 0 )
				return ( ( String ) o ).toLowerCase().charAt( 0 ) == 't';
			throw TdsDriver.toSQLException( nfe );
		}
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is 0
	 * @exception SQLException  thrown on failure.
	 */
	public byte getByte( int colIndex ) throws SQLException
	{
		long value = getLong( colIndex );
		// Out-of-range values clamp to the type limits instead of wrapping. Example: 300 gives 127
		// and -300 gives -128. getShort and getInt clamp the same way.
		if( value > Byte.MAX_VALUE )
			return Byte.MAX_VALUE;
		if( value < Byte.MIN_VALUE )
			return Byte.MIN_VALUE;
		return ( byte ) value;
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is 0
	 * @exception SQLException  thrown on failure.
	 */
	public short getShort( int colIndex ) throws SQLException
	{
		long value = getLong( colIndex );
		if( value > Short.MAX_VALUE )
			return Short.MAX_VALUE;
		if( value < Short.MIN_VALUE )
			return Short.MIN_VALUE;
		return ( short ) value;
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is 0
	 * @exception SQLException  thrown on failure.
	 */
	public int getInt( int colIndex ) throws SQLException
	{
		long value = getLong( colIndex );
		if( value > Integer.MAX_VALUE )
			return Integer.MAX_VALUE;
		if( value < Integer.MIN_VALUE )
			return Integer.MIN_VALUE;
		return ( int ) value;
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is 0
	 * @exception SQLException  thrown on failure.
	 */
	public long getLong( int colIndex ) throws SQLException
	{
		if( insertMode )
			return ( ( Number ) getInsertValue( colIndex ) ).longValue();
		byte[] data = getBytes( colIndex );
		// An empty value counts as NULL here, while getBytes treats only null as NULL.
		lastValueNull = data == null || data.length == 0;
		if( lastValueNull )
			return 0;

		// common data types like int
		switch( metaData.columnTypes[ colIndex - 1 ] )
		{
			case INTN_TYPE:
			case TINYINT_TYPE:
			case BIT_TYPE:
			case SMALLINT_TYPE:
			case INT_TYPE:
			case BITN_TYPE:
			// A single byte is read unsigned. Example: 0xFF gives 255.
			if( data.length == 1 )
				return data[ 0 ] & 0xFF;
			return ( long ) TdsConnection.readLong( data );

			case REAL_TYPE:
			case FLOAT_TYPE:
			case FLOATN_TYPE:
			return ( long ) getDouble( colIndex );

			case DECIMAL_TYPE:
			case NUMERIC_TYPE:
			if( data.length <= 8 )
			{
				// DECIMAL/NUMERIC: byte 0 is the sign (0 means negative) and the rest is the
				// magnitude. Only values of up to 7 magnitude bytes take this path; longer ones go
				// through getObject.
				long value = TdsConnection.readLongAt( data, 1, data.length - 1 );
				// Fraction digits are cut off by integer division. Example: magnitude 12345 with
				// scale 2 gives 123, or -123 when byte 0 is 0.
				for( int i = metaData.scales[ colIndex - 1 ]; i-- > 0; )
					value /= 10;
				return data[ 0 ] == 0 ? -value : value;
			}
			break;
		}
		// Other types are converted from their object form. Strings are trimmed and parsed, and
		// NumberFormatException reaches getBoolean.
		Object o = getObject( colIndex );
		if( o instanceof Number )
			return ( ( Number ) o ).longValue();
		return Long.parseLong( o.toString().trim() );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is 0
	 * @exception SQLException  thrown on failure.
	 */
	public float getFloat( int colIndex ) throws SQLException
	{
		return ( float ) getDouble( colIndex );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is 0
	 * @exception SQLException  thrown on failure.
	 */
	public double getDouble( int colIndex ) throws SQLException
	{
		if( insertMode )
			return ( ( Number ) getInsertValue( colIndex ) ).doubleValue();
		byte[] data = getBytes( colIndex );
		lastValueNull = data == null || data.length == 0;
		if( lastValueNull )
			return 0;

		switch( metaData.columnTypes[ colIndex - 1 ] )
		{
			case INTN_TYPE:
			case TINYINT_TYPE:
			case BIT_TYPE:
			case SMALLINT_TYPE:
			case INT_TYPE:
			return ( long ) TdsConnection.readLong( data );

			case REAL_TYPE:
			case FLOAT_TYPE:
			case FLOATN_TYPE:
			{
				long l = TdsConnection.readLong( data );
				switch( data.length )
				{
					// 4 bytes hold float bits and 8 bytes hold double bits. Any other length
					// throws.
					case 4: return Float.intBitsToFloat( ( int ) l );
					case 8: return bitsToDouble( l );
					default:
					throw new SQLException( "[TDS Driver]Unknown float data type. length:"+data.length, "S1000" );
				}
			}

			case MONEY_TYPE:
			case MONEYN_TYPE:
			case SMALLMONEY_TYPE:
			{
				switch( data.length )
				{
					case 8:
					// Money values are scaled by 10000. Example: a raw 123456 reads as 12.3456.
					case 4: return TdsConnection.readMoney( data, 0, data.length )/10000.0;
					default:
					throw new SQLException( "[TDS Driver]Unknown currency data type. length:"+data.length, "S1000" );
				}
			}

			default:
			{
				Object o = getObject( colIndex );
				if( o instanceof Number )
					return ( ( Number ) o ).doubleValue();
				return Double.valueOf( o.toString() ).doubleValue();
			}
		}
	}



	private double bitsToDouble( long bits )
	{
		return Double.longBitsToDouble( bits );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @param scale             the scale of the returned value
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is null
	 * @exception SQLException  thrown on failure.
	 */
	public BigDecimal getBigDecimal( int colIndex, int scale ) throws SQLException
	{
		Number n = ( Number ) getObject( colIndex );
		if( n == null )
			return null;

		BigDecimal d;
		if( n instanceof BigDecimal )
		{
			d = ( BigDecimal ) n;
		}
		else
		{
			// Non-BigDecimal numbers go through the exact binary value of their double, and the
			// setScale below rounds that value half-even.
			d = new BigDecimal( n.doubleValue() );
		}
		if( d.scale() != scale )
			return d.setScale( scale, BigDecimal.ROUND_HALF_EVEN );
		return d;
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is null
	 * @exception SQLException  thrown on failure.
	 */
	public byte[] getBytes( int colIndex ) throws SQLException
	{
		if( insertMode )
			return ( byte[] ) getInsertValue( colIndex );
		Object data = getColumnBytes( metaData.getInternalIndex( colIndex ) );
		lastValueNull = data == null;
		if( lastValueNull )
			return null;
		return ( byte[] ) data;
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @exception SQLException  thrown on failure.
	 */
	public Date getDate( int colIndex ) throws SQLException
	{
		Object o = getObject( colIndex );
		if( o == null )
			return null;
		try
		{
			// Copies the date fields from the Timestamp. Any other object type falls through to
			// parsing its trimmed string form with Date.valueOf.
			return new Date( ( ( Timestamp ) o ).getYear(), ( ( Timestamp ) o ).getMonth(), ( ( Timestamp ) o ).getDate() );
		}
		catch( Exception e )
		{
		}
		try
		{
			return Date.valueOf( o.toString().trim() );
		}
		catch( Exception e )
		{
			throw new SQLException( "[TDS Driver]Can't convert '" + o + "' to Date.", "S1000" );
		}
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @exception SQLException  thrown on failure.
	 */
	public Time getTime( int colIndex ) throws SQLException
	{
		Object o = getObject( colIndex );
		if( o == null )
			return null;
		try
		{
			return new Time( ( ( Timestamp ) o ).getHours(), ( ( Timestamp ) o ).getMinutes(), ( ( Timestamp ) o ).getSeconds() );
		}
		catch( Exception e )
		{
		}
		try
		{
			return Time.valueOf( o.toString().trim() );
		}
		catch( Exception e )
		{
			throw new SQLException( "[TDS Driver]Can't convert '" + o + "' to Time.", "S1000" );
		}
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @exception SQLException  thrown on failure.
	 */
	public Timestamp getTimestamp( int colIndex ) throws SQLException
	{
		Object o = getObject( colIndex );
		if( o == null )
			return null;
		try
		{
			return ( Timestamp ) o;
		}
		catch( Exception e )
		{
		}
		try
		{
			return Timestamp.valueOf( o.toString().trim() );
		}
		catch( Exception e )
		{
			throw new SQLException( "[TDS Driver]Can't convert '" + o + "' to Timestamp.", "S1000" );
		}
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @exception SQLException  thrown on failure.
	 * @return a Java input stream or null
	 */
	public InputStream getAsciiStream( int colIndex ) throws SQLException
	{
		byte[] data = getBytes( colIndex );
		if( data == null )
			return null;

		// Binary column types are converted with bytesToString first. Other types hand over their
		// raw bytes.
		switch( metaData.getColumnType( colIndex ) )
		{
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			return new StringBufferInputStream( TdsStatement.bytesToString( data ) );
			default:
			return new ByteArrayInputStream( data );
		}
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @exception SQLException  thrown on failure.
	 * @return a Java input stream or null
	 */
	public InputStream getUnicodeStream( int colIndex ) throws SQLException
	{
		String input = getString( colIndex );
		if( input == null )
			return null;
		// Two bytes per char, high byte first. Example: 'A' becomes 0x00 0x41.
		byte[] data = new byte[ 2 * input.length() ];
		for( int i = 0; i < input.length(); i++ )
		{
			char c = input.charAt( i );
			data[ 2 * i ] = ( byte ) ( c >> 8 );
			data[ 2 * i + 1 ] = ( byte ) c;
		}
		return new ByteArrayInputStream( data );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param colIndex          the first column is 1, the second is 2, ...
	 * @exception SQLException  thrown on failure.
	 * @return a Java input stream or null
	 */
	public InputStream getBinaryStream( int colIndex ) throws SQLException
	{
		byte[] data = getBytes( colIndex );
		if( data == null )
			return null;
		return new ByteArrayInputStream( data );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName        the column name
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is null
	 * @exception SQLException  thrown on failure.
	 */
	public String getString( String columnName ) throws SQLException
	{
		return getString( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName        the column name
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is false
	 * @exception SQLException  thrown on failure.
	 */
	public boolean getBoolean( String columnName ) throws SQLException
	{
		return getBoolean( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName        the column name
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is 0
	 * @exception SQLException  thrown on failure.
	 */
	public byte getByte( String columnName ) throws SQLException
	{
		return getByte( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName        the column name
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is 0
	 * @exception SQLException  thrown on failure.
	 */
	public short getShort( String columnName ) throws SQLException
	{
		return getShort( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName        the column name
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is 0
	 * @exception SQLException  thrown on failure.
	 */
	public int getInt( String columnName ) throws SQLException
	{
		return getInt( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName        the column name
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is 0
	 * @exception SQLException  thrown on failure.
	 */
	public long getLong( String columnName ) throws SQLException
	{
		return getLong( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName        the column name
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is 0
	 * @exception SQLException  thrown on failure.
	 */
	public float getFloat( String columnName ) throws SQLException
	{
		return getFloat( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName        the column name
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is 0
	 * @exception SQLException  thrown on failure.
	 */
	public double getDouble( String columnName ) throws SQLException
	{
		return getDouble( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName        the column name
	 * @param scale             the scale of the returned value
	 * @return                  the column value; if the value is SQL <code>NULL</code>, the value returned is null
	 * @exception SQLException  thrown on failure.
	 */
	public BigDecimal getBigDecimal( String columnName, int scale ) throws SQLException
	{
		return getBigDecimal( findColumn( columnName ), scale );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName                the column name
	 * @return the column value; if the value is null, the value returned is null
	 * @exception SQLException thrown on failure.
	 */
	public byte[] getBytes( String columnName ) throws SQLException
	{
		return getBytes( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName        the column name
	 * @exception SQLException  thrown on failure.
	 */
	public Date getDate( String columnName ) throws SQLException
	{
		return getDate( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName            the column name
	 * @exception SQLException  thrown on failure.
	 */
	public Time getTime( String columnName ) throws SQLException
	{
		return getTime( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName            the column name
	 * @exception SQLException  thrown on failure.
	 */
	public Timestamp getTimestamp( String columnName ) throws SQLException
	{
		return getTimestamp( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName            the column name
	 * @exception SQLException  thrown on failure.
	 * @return a Java input stream or null
	 */
	public InputStream getAsciiStream( String columnName ) throws SQLException
	{
		return getAsciiStream( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName            the column name
	 * @exception SQLException  thrown on failure.
	 * @return a Java input stream or null
	 */
	public InputStream getUnicodeStream( String columnName ) throws SQLException
	{
		return getUnicodeStream( findColumn( columnName ) );
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName            the column name
	 * @exception SQLException  thrown on failure.
	 * @return a Java input stream or null
	 */
	public InputStream getBinaryStream( String columnName ) throws SQLException
	{
		return getBinaryStream( findColumn( columnName ) );
	}



	/**
	 * Returns the warnings reported for this ResultSet
	 * @return the first warning or null
	 */
	public SQLWarning getWarnings() throws SQLException
	{
		return warnings;
	}



	/**
	 * After this call getWarnings returns null until a new warning is reported for this ResultSet
	 */
	public void clearWarnings() throws SQLException
	{
		warnings = null;
	}



	/**
	 * Returns the name of the cursor
	 * @return                  name of the cursor
	 */
	public String getCursorName() throws SQLException
	{
		return cursorName;
	}



	/**
	 * Returns the meta data of this ResultSet
	 * @return                  meta information of the result
	 * @exception SQLException  thrown on failure.
	 */
	public ResultSetMetaData getMetaData() throws SQLException
	{
		return metaData;
	}



	/**
	 * Gets an object from an internal column
	 * @param col               the internal column index
	 * @return                  the column, null if the value is SQL NULL
	 */
	private byte[] getColumnBytes( int col ) throws SQLException
	{
		// close() sets rowData to null, so every read after close fails here.
		if( rowData == null )
			throw new SQLException( "[TDS Driver]ResultSet is closed.", "24000" );
		// pendingState 1 is set by insertRow. The cache is emptied and refetched, and fetchAt
		// resets pendingState to 0.
		switch( pendingState )
		{
			case 1:
			rowDataLength = 0;
			// refresh row will reread the row we are inserting
			fetchRelative( currentRow );
			break;
		}

		try
		{
			// Status 0x80 is set by updateRow. The row is refetched so reads see the server's
			// values.
			switch( getRowStatus() )
			{
				case 0x80:
				refreshRow();
				break;
			}

			// rowData is row-major with columnNames.length entries per row. Example: 4 columns,
			// rowIndex 2, col 1 gives entry 9. An entry past rowDataLength means there is no
			// current row.
			int internalIndex = metaData.columnNames.length * rowIndex + col;
			if( internalIndex >= rowDataLength )
				throw new SQLException( "[TDS Driver]No current row", "S1109" );
			return ( byte[] ) rowData[ internalIndex ];
		}
		catch( ArrayIndexOutOfBoundsException aiobe )
		{
			throw new SQLException( "[TDS Driver]No current row", "S1109" );
		}
	}



	/**
	 * Gets a Java object from the next TDS value.
	 * @return The value
	 */
	public Object getObject( int colIndex ) throws SQLException
	{
		if( insertMode )
			return getInsertValue( colIndex );

		int internalColumn = metaData.getInternalIndex( colIndex );
		byte[] data = getColumnBytes( internalColumn );
		// Uses the internal column index for both the cached bytes and the type/scale lookup.
		Object o = connection.toObject( data, metaData.columnTypes[ internalColumn ], metaData.scales[ internalColumn ] );
		lastValueNull = o == null;
		return o;
	}



	/**
	 * Gets the value of a column in the current row
	 * @param columnName        the column name
	 * @return                  The column value; if the value is SQL <code>NULL</code>, the value returned is null
	 * @exception SQLException  thrown on failure.
	 */
	public Object getObject( String columnName ) throws SQLException
	{
		return getObject( findColumn( columnName ) );
	}



	/**
	 * Translates an SQL column name to an internal index
	 * @param columnName        the SQL column name, not null
	 * @return                  an internal column position
	 */
	public int findColumn( String columnName ) throws SQLException
	{
		// The trie is built on first lookup and cached in the metadata. Each character is folded
		// with | 0x20, so characters that differ only in bit 0x20 match, not just upper- and
		// lower-case letters. Example with the layout above: "AB" matches 'a' at 0, goes to child
		// 6, matches 'b', and returns column 1. An empty name, or a prefix that no column ends on,
		// throws S0022.
		int[] index = metaData.nameIndex;
		if( index == null )
			index = metaData.nameIndex = buildColumnIndex();
		// characters are compared in lower case.
		int length = columnName.length();
		int position = 0;
		int i = 0;
		nextCharacter:
		while( i < length )
		{
			int character = columnName.charAt( i ) | 0x20;
			for( ; index[ position ] != -1; position += 3 )
			{
				if( index[ position ] == character )
				{
					if( i == length - 1 )
					{
						int carry = index[ position + 2 ];
						if( carry != 0 )
							return carry;
					}
					// A child position of 0 means no longer name shares this prefix, so the search
					// ends as not found.
					position = index[ position + 1 ];
					if( position == 0 )
						break;
					i++;
					continue nextCharacter;
				}
			}
			break;
		}
		throw new SQLException( "[TDS Driver]Column '" + columnName + "' not found.", "S0022" );
	}



	/**
	 * Builds a character trie for findColumn in one int array made of triples: [character,
	 * position of the child level, 1-based column number]. A level is a run of triples that ends
	 * with a triple whose character slot is -1. A child position or column number of 0 means
	 * "none". New int arrays are zero-filled, so fresh triples start with no child and no column.
	 */
	private int[] buildColumnIndex() throws SQLException
	{
		String[] column = metaData.columnNames;
		int columnCount = metaData.getColumnCount();
		// estimate the length of index array
		int indexLength = 0;
		for( int i = columnCount; i > 0; )
			indexLength += column[ --i ].length();
		// Each character can take two triples (its own and a terminator for its child level), so 6
		// ints per character is enough. Example: one column "ab" uses 12 ints, laid out as [a,6,0,
		// -1,0,0, b,0,1, -1,0,0].
		indexLength *= 6;
		int[] index = new int[ indexLength ];

		// Slot 0 starts as the terminator of the empty root level, and the first free triple is at
		// 3.
		index[ 0 ] = -1;
		int used = 3;

		// Columns are inserted from last to first, so for names that are equal after case folding,
		// the lowest column number is written last and findColumn returns it.
		for( int i = columnCount; i > 0; )
		{
			String name = column[ --i ];
			int length = name.length();
			int start = 0; // starting position for the search at each character level
			int j = 0;
			while( j < length )
			{
				int character = name.charAt( j ) | 0x20;
				do
				{
					if( index[ start ] == -1 )
					{
						// character not found at this level, insert it
						System.arraycopy( index, start, index, start + 3, used - start );
						// Inserting before a level's terminator shifts every later triple by 3.
						// The loop after this moves each child position that pointed past the
						// insertion point by the same 3.
						used += 3;

						// recalculate positions.
						for( int k = 1; k < used; k += 3 )
							if( index[ k ] > start )
								index[ k ] += 3;
						index[ start ] = character;
						if( j == length - 1 )
						{
							// Last character of the name: this triple records the column number,
							// which may end in the middle of a longer name's path.
							index[ start + 2 ] = i + 1;
						}
						else
						{
							index[ start + 1 ] = used;
							// The rest of the name has no existing branch, so it is appended as a
							// chain. Each character gets one triple, then a terminator triple, and
							// its child position points 6 ints ahead.
							for( j++; j < length; j++ )
							{
								index[ used ] = name.charAt( j ) | 0x20;
								if( j == length - 1 )
									index[ used + 2 ] = i + 1;
								else
									index[ used + 1 ] = used + 6;
								used += 3;
								index[ used ] = -1;
								used += 3;
							}
						}
					}
					else
					{
						// Keep scanning the same level; the terminator branch above adds the
						// character if it is not found.
						if( index[ start ] != character )
						{
							// no match, move to next element.
							start += 3;
							continue;
						}
						if( j == length - 1 )
						{
							index[ start + 2 ] = i + 1;
						}
						else
						{
							// Child position 0 means this prefix had no longer name yet, so a new
							// empty level is opened at the end of the array.
							int count = index[ start + 1 ];
							if( count == 0 )
							{
								index[ start + 1 ] = used;
								count = used;
								index[ used ] = -1;
								used += 3;
							}
							start = count;
						}
					}
					j++;
					break;
				}
				while( true );
			}
		}
		return index;
	}



	/**
	 * Rows are counted from the flat cache. Example: 12 entries with 4 columns give 3 rows.
	 */
	private int rowCount() throws SQLException
	{
		int columnCount = metaData.columnNames.length;
		return rowDataLength / columnCount;
	}



	public Reader getCharacterStream( int columnIndex ) throws SQLException
	{
		String s = getString( columnIndex );
		if( null == s )
			return null;
		else
			return new StringReader( s );
	}



	public Reader getCharacterStream( String columnName ) throws SQLException
	{
		return getCharacterStream( findColumn( columnName ) );
	}



	public BigDecimal getBigDecimal( int columnIndex ) throws SQLException
	{
		Object o = getObject( columnIndex );
		if( null == o )
			return null;
		else if( o instanceof BigDecimal )
			return ( BigDecimal ) o;
		else if( o instanceof Number )
			return new BigDecimal( ( ( Number ) o ).doubleValue() );
		else
		return new BigDecimal( o.toString() );
	}



	public BigDecimal getBigDecimal( String columnName ) throws SQLException
	{
		return getBigDecimal( findColumn( columnName ) );
	}



	public boolean isBeforeFirst() throws SQLException
	{
		return getRow() == 0;
	}



	public boolean isAfterLast() throws SQLException
	{
		// With a server cursor, after-last is signaled by currentRow -1.
		if( cursorId != null )
			return currentRow == -1;
		int rc = rowCount();
		return rowIndex >= rc || rc == 0;
	}



	public boolean isFirst() throws SQLException
	{
		return getRow() == 1;
	}



	public boolean isLast() throws SQLException
	{
		// Without a known row count (lastRow <= 0), a cursor never reports being on the last row.
		if( cursorId != null )
			return currentRow == lastRow && lastRow > 0;
		int rc = rowCount();
		return rc > 0 && getRow() == rc;
	}



	public void beforeFirst() throws SQLException
	{
		// Positions on row 1 and then steps back one row. afterLast mirrors this from the last
		// row.
		first();
		previous();
	}



	public void afterLast() throws SQLException
	{
		last();
		next();
	}



	public boolean first() throws SQLException
	{
		if( cursorId != null )
			return fetchAt( 1, FETCH_FIRST );
		rowIndex = 0;
		return rowCount() > 0;
	}



	public boolean last() throws SQLException
	{
		if( cursorId != null )
			return fetchAt( -1, FETCH_LAST );
		int rc = rowCount();
		rowIndex = rc - 1;
		return rc > 0;
	}



	public int getRow() throws SQLException
	{
		if( cursorId != null )
		{
			// for result set type 1006 the row number is not available
			if( resultSetType == 1006 )
				return -1;
			return currentRow;
		}
		else
		{
			// Without a cursor, the row number is 1-based within the cache, and -1 when past the
			// end.
			if( rowCount() > rowIndex )
				return rowIndex + 1;
			return -1;
		}
	}



	public boolean absolute( int row ) throws SQLException
	{
		if( row == 0 )
			throw new SQLException( "[TDS Driver]Cursor position (0) is invalid", "S1009" );
		if( cursorId != null )
		{
			if( row < 0 )
			{
				// A negative row counts from the end, so the total row count is learned first
				// through last() if still unknown.
				if( lastRow < 0 )
					last();
				// Example: lastRow 100 turns -1 into 100. A result below 0 is clamped to 0.
				row += lastRow + 1;
				if( row < 0 )
					row = 0;
			}
			return fetchRelative( row );
		}
		else
		{
			// Without a cursor, a negative row counts back from the cache end. Example: 5 rows and
			// -1 give rowIndex 4.
			int rc = rowCount();
			if( row > 0 )
				rowIndex = row - 1;
			else
				if( row < 0 )
				rowIndex = rc + row;

			if( rowIndex < 0 )
			{
				rowIndex = -1;
				return false;
			}
			if( rowIndex >= rc )
			{
				rowIndex = rc + 1;
				return false;
			}
			return true;
		}
	}



	public boolean relative( int row ) throws SQLException
	{
		if( cursorId != null )
		{
			return fetchAt( currentRow + row, FETCH_RELATIVE );
		}
		else
		{
			int rc = rowCount();
			rowIndex += row;
			if( rowIndex < 0 )
			{
				rowIndex = -1;
				return false;
			}
			if( rowIndex >= rc )
			{
				rowIndex = rc + 1;
				return false;
			}
			return true;
		}
	}



	public boolean previous() throws SQLException
	{
		if( cursorId != null )
			return fetchAt( currentRow - 1, FETCH_PREV );
		rowIndex--;
		if( rowIndex < 0 )
		{
			rowIndex = -1;
			return false;
		}
		return true;
	}



	/**
	 * Accepted directions are validated but not stored. getFetchDirection always reports 1002.
	 */
	public void setFetchDirection( int direction ) throws SQLException
	{
		// 1000 = forward ; 1001 = reverse; 1002 = unknown
		if( direction >= 1000 && 1002 >= direction )
			return ;
		throw new SQLException( "Invalid fetch direction: " + direction, "S1009" );
	}



	public int getFetchDirection() throws SQLException
	{
		return 1002 ;
	}



	public void setFetchSize( int rows ) throws SQLException
	{
		// 0 is allowed and is passed as the row count of each sp_cursorfetch.
		if( rows < 0 )
			throw new SQLException( "Invalid fetch size: " + rows, "S1009" );
		fetchSize = new Integer( rows );
	}



	public int getFetchSize() throws SQLException
	{
		return fetchSize.intValue();
	}



	public int getType() throws SQLException
	{
		return resultSetType;
	}



	public int getConcurrency() throws SQLException
	{
		return concurrency;
	}



	public boolean rowUpdated() throws SQLException
	{
		return false;
	}



	public boolean rowInserted() throws SQLException
	{
		return false;
	}



	public boolean rowDeleted() throws SQLException
	{
		try
		{
			if( getRowStatus() == 0x02 )
				return true;
			return false;
		}
		catch( ArrayIndexOutOfBoundsException e )
		{
			throw new SQLException( "[TDS Driver]No current row", "S1109" );
		}
	}



	private int getRowStatus() throws SQLException
	{
		if( cursorId != null )
		{
			// With a server cursor, the last internal column of each cached row holds the row
			// status byte. Without a cursor the status is always 0.
			int position = metaData.columnNames.length * ( rowIndex + 1 ) - 1;
			if( position >= rowDataLength )
				throw new SQLException( "[TDS Driver]No current row", "S1109" );
			return ( ( byte[] ) rowData[ position ] )[ 0 ] & 0xFF;
		}
		return 0;
	}



	private void setRowStatus( int status ) throws SQLException
	{
		int position = metaData.columnNames.length * ( rowIndex + 1 ) - 1;
		if( position >= rowDataLength )
			throw new SQLException( "[TDS Driver]No current row", "S1109" );
		byte[] data = ( byte[] ) rowData[ position ];
		// An empty status value cannot hold a byte, so it is replaced by a 4-byte array before the
		// status is written.
		if( data.length == 0 )
		{
			data = new byte[ 4 ];
			rowData[ position ] = data;
			int len = data.length;
		}
		data[ 0 ] = ( byte ) status;
	}



	private void setInsertValue( int colIndex, Object o, int type ) throws SQLException
	{
		int internalIndex = metaData.getInternalIndex( colIndex );
		try
		{
			// The insert arrays are created on first use, sized to the column count and indexed by
			// internal column. insertRow, updateRow and deleteRow share them until
			// cancelRowUpdates drops them.
			if( updatedColumns == null )
			{
				updatedColumns = new boolean[ metaData.getColumnCount() ];
				insertValues = new Object[ updatedColumns.length ];
				insertTypes = new int[ updatedColumns.length ];
				insertLengths = new int[ updatedColumns.length ];
			}
			// A BigDecimal for a DECIMAL column is rounded half-up down to the column scale, and
			// its scale is never increased. Example: scale 2 makes 1.235 into 1.24.
			if( type == Types.DECIMAL && DECIMAL_TYPE == metaData.columnTypes[ internalIndex ] && o instanceof BigDecimal )
			{
				int scale = metaData.scales[ internalIndex ];
				if( ( ( BigDecimal ) o ).scale() > scale )
					o = ( ( BigDecimal ) o ).setScale( scale, BigDecimal.ROUND_HALF_UP );

			}
			updatedColumns[ internalIndex ] = true;
			insertValues[ internalIndex ] = o;
			insertTypes[ internalIndex ] = type ;
			if( connection.logger.isLogging() )
				connection.logger.log( "[TDS Driver]value " + colIndex + " = " + o );
		}
		catch( ArrayIndexOutOfBoundsException aiobe )
		{
			throw new SQLException( "[TDS Driver]No current row", "S1109" );
		}
	}



	private Object getInsertValue( int colIndex ) throws SQLException
	{
		int internalIndex = metaData.getInternalIndex( colIndex );
		// Getters in insert mode only see values set since the last send. Unset columns throw
		// S1010 instead of returning the cached row.
		if( updatedColumns[ internalIndex ] )
		{
			return insertValues[ internalIndex ];
		}
		else
			throw new SQLException( "[TDS Driver]Value for column " + colIndex + " was not set on insert row.", "S1010" );
	}



	public void updateNull( int colIndex ) throws SQLException
	{
		setInsertValue( colIndex, null, metaData.getColumnType( colIndex ) );
	}



	public void updateBoolean( int colIndex, boolean x ) throws SQLException
	{
		setInsertValue( colIndex, new Boolean( x ), Types.BIT );
	}



	public void updateByte( int colIndex, byte x ) throws SQLException
	{
		setInsertValue( colIndex, new Byte( x ), Types.TINYINT );
	}



	public void updateShort( int colIndex, short x ) throws SQLException
	{
		setInsertValue( colIndex, new Short( x ), Types.SMALLINT );
	}



	public void updateInt( int colIndex, int x ) throws SQLException
	{
		setInsertValue( colIndex, new Integer( x ), Types.INTEGER );
	}



	public void updateLong( int colIndex, long x ) throws SQLException
	{
		setInsertValue( colIndex, new Long( x ), Types.BIGINT );
	}



	public void updateFloat( int colIndex, float x ) throws SQLException
	{
		setInsertValue( colIndex, new Float( x ), Types.REAL );
	}



	public void updateDouble( int colIndex, double x ) throws SQLException
	{
		setInsertValue( colIndex, new Double( x ), Types.DOUBLE );
	}



	public void updateBigDecimal( int colIndex, BigDecimal x ) throws SQLException
	{
		setInsertValue( colIndex, x, Types.DECIMAL );
	}



	public void updateString( int colIndex, String x ) throws SQLException
	{
		setInsertValue( colIndex, x, Types.VARCHAR );
	}



	public void updateBytes( int colIndex, byte[] x ) throws SQLException
	{
		setInsertValue( colIndex, x, Types.BINARY );
	}



	public void updateDate( int colIndex, java.sql.Date x ) throws SQLException
	{
		setInsertValue( colIndex, x, Types.DATE );
	}



	public void updateTime( int colIndex, java.sql.Time x ) throws SQLException
	{
		setInsertValue( colIndex, x, Types.TIME );
	}



	public void updateTimestamp( int colIndex, java.sql.Timestamp x ) throws SQLException
	{
		setInsertValue( colIndex, x, Types.TIMESTAMP );
	}



	public void updateAsciiStream( int colIndex, java.io.InputStream x, int length ) throws SQLException
	{
		setInsertValue( colIndex, x, Types.LONGVARCHAR );
		insertLengths[ colIndex - 1 ] = length;
	}



	public void updateBinaryStream( int colIndex, java.io.InputStream x, int length ) throws SQLException
	{
		setInsertValue( colIndex, x, Types.LONGVARBINARY );
		insertLengths[ colIndex - 1 ] = length;
	}



	public void updateCharacterStream( int colIndex, java.io.Reader x, int length ) throws SQLException
	{
		setInsertValue( colIndex, x, -12348 );
		insertLengths[ colIndex - 1 ] = length;
	}



	public void updateObject( int colIndex, Object x, int scale ) throws SQLException
	{
		updateObject( colIndex, x );
	}



	public void updateObject( int colIndex, Object x ) throws SQLException
	{
		try
		{
			if( x == null )
			{
				updateNull( colIndex );
				return;
			}

			// The conversion is chosen by the column's server type, not by the Java type of x.
			// Date columns accept only java.util.Date, and other objects fall through to the IM001
			// error.
			switch( metaData.columnTypes[ metaData.getInternalIndex( colIndex ) ] )
			{
				case BIT_TYPE:
				case BITN_TYPE:
				if( x instanceof Boolean )
					setInsertValue( colIndex, x, Types.BIT );
				else if( x instanceof Number )
					setInsertValue( colIndex, x, Types.INTEGER );
				else
					setInsertValue( colIndex, String.valueOf( x ), Types.INTEGER );
				return;

				case CHAR_TYPE:
				case VARCHAR_TYPE:
				case TEXT_TYPE:
				case TYPE_99:
				case TYPE_167:
				case TYPE_175:
				case TYPE_231:
				case TYPE_239:
				setInsertValue( colIndex, String.valueOf( x ), Types.VARCHAR );
				return;

				case TINYINT_TYPE:
				case SMALLINT_TYPE:
				case INT_TYPE:
				case INTN_TYPE:
				if( x instanceof Number )
					setInsertValue( colIndex, x, Types.INTEGER );
				else
					setInsertValue( colIndex, String.valueOf( x ), Types.INTEGER );
				return;

				case REAL_TYPE:
				case FLOAT_TYPE:
				case FLOATN_TYPE:
				case MONEY_TYPE:
				case MONEYN_TYPE:
				case SMALLMONEY_TYPE:
				case DECIMAL_TYPE:
				case NUMERIC_TYPE:
				if( x == null )
					setInsertValue( colIndex, x, Types.FLOAT );
				else if( x instanceof BigDecimal )
					setInsertValue( colIndex, x, Types.DECIMAL );
				else if( x instanceof Float )
					setInsertValue( colIndex, x, Types.REAL );
				else if( x instanceof Double )
					setInsertValue( colIndex, x, Types.DOUBLE );
				else if( x instanceof Number )
					setInsertValue( colIndex, x, Types.BIGINT );
				else
					setInsertValue( colIndex, new Double( x.toString() ), Types.DOUBLE );
				return;

				case IMAGE_TYPE:
				case TYPE_37:
				case TYPE_45:
				case TYPE_165:
				case TYPE_173:
				if( x instanceof InputStream )
				{
					setInsertValue( colIndex, x, Types.LONGVARBINARY );
					// The stream length recorded is whatever available() reports at this moment.
					insertLengths[ colIndex - 1 ] = ( ( InputStream ) x ).available();
				}
				else if( x instanceof byte[] || x == null )
					setInsertValue( colIndex, x, Types.BINARY );
				else
					setInsertValue( colIndex, x.toString().getBytes(), Types.BINARY );
				return;

				case SMALLDATETIME_TYPE:
				case DATETIME_TYPE:
				case DATETIMEN_TYPE:
				if( x instanceof java.util.Date )
				{
					setInsertValue( colIndex, x, Types.TIMESTAMP );
					return;
				}
			}

			// Reached for server types with no case above, and for a non-Date value on a date
			// column.
			throw new SQLException( "[TDS Driver]updateObject( " + colIndex + ", " + x.getClass() + " ) not supported.", "IM001" );
		}
		catch( Throwable e )
		{
			throw TdsDriver.toSQLException( e );
		}
	}



	public void updateNull( String columnName ) throws SQLException
	{
		updateNull( findColumn( columnName ) );
	}



	public void updateBoolean( String columnName, boolean x ) throws SQLException
	{
		updateBoolean( findColumn( columnName ), x );
	}



	public void updateByte( String columnName, byte x ) throws SQLException
	{
		updateByte( findColumn( columnName ), x );
	}



	public void updateShort( String columnName, short x ) throws SQLException
	{
		updateShort( findColumn( columnName ), x );
	}



	public void updateInt( String columnName, int x ) throws SQLException
	{
		updateInt( findColumn( columnName ), x );
	}



	public void updateLong( String columnName, long x ) throws SQLException
	{
		updateLong( findColumn( columnName ), x );
	}



	public void updateFloat( String columnName, float x ) throws SQLException
	{
		updateFloat( findColumn( columnName ), x );
	}



	public void updateDouble( String columnName, double x ) throws SQLException
	{
		updateDouble( findColumn( columnName ), x );
	}



	public void updateBigDecimal( String columnName, BigDecimal x ) throws SQLException
	{
		updateBigDecimal( findColumn( columnName ), x );
	}



	public void updateString( String columnName, String x ) throws SQLException
	{
		updateString( findColumn( columnName ), x );
	}



	public void updateBytes( String columnName, byte[] x ) throws SQLException
	{
		updateBytes( findColumn( columnName ), x );
	}



	public void updateDate( String columnName, java.sql.Date x ) throws SQLException
	{
		updateDate( findColumn( columnName ), x );
	}



	public void updateTime( String columnName, java.sql.Time x ) throws SQLException
	{
		updateTime( findColumn( columnName ), x );
	}



	public void updateTimestamp( String columnName, java.sql.Timestamp x ) throws SQLException
	{
		updateTimestamp( findColumn( columnName ), x );
	}



	public void updateAsciiStream( String columnName, java.io.InputStream x, int length ) throws SQLException
	{
		updateAsciiStream( findColumn( columnName ), x, length );
	}



	public void updateBinaryStream( String columnName, java.io.InputStream x, int length ) throws SQLException
	{
		updateBinaryStream( findColumn( columnName ), x, length );
	}



	public void updateCharacterStream( String columnName, java.io.Reader reader, int length ) throws SQLException
	{
		updateCharacterStream( findColumn( columnName ), reader, length );
	}



	public void updateObject( String columnName, Object x, int scale ) throws SQLException
	{
		updateObject( findColumn( columnName ), x, scale );
	}



	public void updateObject( String columnName, Object x ) throws SQLException
	{
		updateObject( findColumn( columnName ), x );
	}



	public void insertRow() throws SQLException
	{
		try
		{
			if( cursorId == null )
				throw new SQLException( "[TDS Driver]ResultSet is read only.", "24000" );

			params[ 0 ] = "sp_cursor";
			paramTypes[ 0 ] = -12350;

			// Slots 2 and 3 are sent with the integer values of FETCH_PREV and FETCH_FIRST.
			// updateRow and deleteRow put their operation and block row number in these same
			// slots.
			params[ 2 ] = FETCH_PREV;
			paramTypes[ 2 ] = Types.INTEGER;
			params[ 3 ] = FETCH_FIRST;
			paramTypes[ 3 ] = Types.INTEGER;

			params[ 4 ] = " ";
			paramTypes[ 4 ] = Types.VARCHAR;

			// the column order.
			int cp = 5;
			// Each changed column takes two slots: a name slot (base column name when known)
			// followed by its value with the type and stream length recorded by the update
			// methods. This is why initCursor reserves two slots per column. Flags are cleared as
			// the columns are sent.
			if( updatedColumns != null )
			{
				for( int i = 0; i < updatedColumns.length; i++ )
				{
					if( updatedColumns[ i ] )
					{
						if( metaData.baseColumnNames != null && metaData.baseColumnNames[ i ] != null )
							params[ cp ] = metaData.baseColumnNames[ i ];
						else
							params[ cp ] = metaData.columnNames[ i ];
						paramNulls[ cp ] = false;
						paramTypes[ cp ] = -12349 ;
						cp++;

						paramLengths[ cp ] = insertLengths[ i ];
						params[ cp ] = insertValues[ i ];
						paramNulls[ cp ] = false;
						paramTypes[ cp ] = insertTypes[ i ];
						cp++;
						updatedColumns[ i ] = false;
					}
				}
			}
			// If no column was set, a single INSERT ... DEFAULT VALUES statement for the first
			// column's table goes in slot 5 instead of name/value pairs.
			if( cp == 5 )
			{
				params[ 5 ] = "INSERT " + metaData.getTableName( 1 ) + " DEFAULT VALUES";
				paramTypes[ 5 ] = Types.VARCHAR ;
				cp++;
			}

			executeCursorCommand( cp );
			// The cached block no longer matches the server, so the next column read refetches
			// before returning data.
			pendingState = 1;
			currentRow = -1;
		}
		catch( Throwable e )
		{
			throw TdsDriver.toSQLException( e );
		}
	}



	public void updateRow() throws SQLException
	{
		try
		{
			if( cursorId == null )
				throw new SQLException( "[TDS Driver]ResultSet is read only.", "24000" );

			if( updatedColumns != null )
			{
				params[ 0 ] = "sp_cursor";
				paramTypes[ 0 ] = -12350;

				// update
				params[ 2 ] = UPDATE_OP;
				paramTypes[ 2 ] = Types.INTEGER;
				// The row number sent is the 1-based position inside the cached block, not the
				// absolute row.
				params[ 3 ] = new Integer( rowIndex + 1 );
				paramTypes[ 3 ] = Types.INTEGER;
				params[ 4 ] = " ";
				paramTypes[ 4 ] = Types.VARCHAR;

				// the column order.
				int cp = 5;

				// The multi-table path runs only when the metadata maps columns to more than one
				// table and the connection allows it. Otherwise all changed columns go into a
				// single sp_cursor call.
				if( metaData.tableNames != null && metaData.tableNames.length > 1 && metaData.columnTables != null && !connection.noMultiTableUpdate )
				{
					// The lock keeps the transaction statements and every per-table sp_cursor call
					// together on the shared connection. executeCursorCommand locks the same
					// monitor again, which Java monitors allow.
					synchronized( connection )
					{
						// update multiple tables within transaction, rollback if any of update statements fail

						boolean pendingTran = false;
						boolean isSet = false;
						try
						{
							// Each pass sends the changed columns of one table and leaves the
							// columns of other tables flagged for a later pass. The loop ends on
							// the first pass that collects nothing. Example: c1 in table 0 and c2
							// in table 1 take three passes: c1, then c2, then commit.
							do
							{
								int baseTable = -1;
								cp = 5;
								for( int i = 0; i < updatedColumns.length; i++ )
								{
									if( updatedColumns[ i ] )
									{
										if( baseTable == -1 )
										{
											// all field for same table belong to same updated statement 
											baseTable = metaData.columnTables[ i ];
										}
										if( baseTable == metaData.columnTables[ i ] )
										{
											if( metaData.baseColumnNames != null && metaData.baseColumnNames[ i ] != null )
												params[ cp ] = metaData.baseColumnNames[ i ];
											else
												params[ cp ] = metaData.columnNames[ i ];
											paramNulls[ cp ] = false;
											paramTypes[ cp ] = -12349 ;
											cp++;

											paramLengths[ cp ] = insertLengths[ i ];
											params[ cp ] = insertValues[ i ];
											paramNulls[ cp ] = false;
											paramTypes[ cp ] = insertTypes[ i ];
											cp++;
											updatedColumns[ i ] = false;
										}
										else
											isSet = true;
									}
								}

								//starting a transaction only if there are 2 statements to execute
								if( isSet && !pendingTran )
								{
									// The transaction opens only once a second table is seen. It
									// is opened after the first pass has collected its columns but
									// before that pass is sent, so every table's update runs
									// inside it.
									connection.sendSql( ( byte ) 0x01, "BEGIN TRAN" );
									connection.logger.log( "BEGIN TRAN" );
									pendingTran = true;
									connection.readResponse( null, null, null );
								}

								if( cp > 5 )
								{
									// the table to update
									params[ 4 ] = metaData.tableNames[ baseTable ];
									// Slot 4 names the target table for this pass. The
									// single-table path keeps the " " placeholder.
									executeCursorCommand( cp );
									// Marking the row with 0x80 makes the next column read call
									// refreshRow, so values reflect the server after the update.
									setRowStatus( 0x80 );
								}
								else if( isSet )
								{
									// Reached on the empty final pass, and only when a transaction
									// was opened.
									connection.sendSql( ( byte ) 0x01, "COMMIT TRAN" );
									connection.logger.log( "COMMIT TRAN" );
									connection.readResponse( null, null, null );
								}
							}
							while( cp > 5 );
						}
						catch( Throwable e )
						{
							// Failure after a second table was seen rolls back updates already
							// sent on earlier passes, and the error is then rethrown.
							if( isSet )
							{
								connection.sendSql( ( byte ) 0x01, "ROLLBACK TRAN" );
								connection.logger.log( "ROLLBACK TRAN" );
								connection.readResponse( null, null, null );
							}
							throw TdsDriver.toSQLException( e );
						}
					}
				}
				else
				{
					// only one table will be updated
					for( int i = 0; i < updatedColumns.length; i++ )
					{
						if( updatedColumns[ i ] )
						{
							if( metaData.baseColumnNames != null && metaData.baseColumnNames[ i ] != null )
								params[ cp ] = metaData.baseColumnNames[ i ];
							else
								params[ cp ] = metaData.columnNames[ i ];
							paramNulls[ cp ] = false;
							paramTypes[ cp ] = -12349 ;
							cp++;

							paramLengths[ cp ] = insertLengths[ i ];
							params[ cp ] = insertValues[ i ];
							paramNulls[ cp ] = false;
							paramTypes[ cp ] = insertTypes[ i ];
							cp++;
							updatedColumns[ i ] = false;
						}
					}
					// Nothing changed means no server call is made.
					if( cp == 5 )
						return ;
					executeCursorCommand( cp );
					setRowStatus( 0x80 );
				}
			}
		}
		catch( Throwable e )
		{
			throw TdsDriver.toSQLException( e );
		}
	}



	public void deleteRow() throws SQLException
	{
		try
		{
			if( cursorId == null )
				throw new SQLException( "[TDS Driver]ResultSet is read only.", "24000" );

			params[ 0 ] = "sp_cursor";
			paramTypes[ 0 ] = -12350;

			// delete
			params[ 2 ] = DELETE_OP;
			paramTypes[ 2 ] = Types.INTEGER;
			// Deletes by 1-based position inside the cached block.
			params[ 3 ] = new Integer( rowIndex + 1 );
			paramTypes[ 3 ] = Types.INTEGER;

			executeCursorCommand( 4 );
			// Status 0x02 is what rowDeleted reports for this row afterwards.
			setRowStatus( 0x02 );
		}
		catch( Throwable e )
		{
			throw TdsDriver.toSQLException( e );
		}
	}



	public void refreshRow() throws SQLException
	{
		// Emptying the cache prevents fetchAt from serving the row from cache, so it is always
		// refetched from the server.
		rowDataLength = 0;
		fetchAt( currentRow, FETCH_REFRESH );
	}



	public void cancelRowUpdates() throws SQLException
	{
		// Discards all pending column values, together with their types and lengths.
		updatedColumns = null;
	}



	public void moveToInsertRow() throws SQLException
	{
		if( cursorId == null )
			throw new SQLException( "[TDS Driver]ResultSet is read only.", "24000" );
		// Getters now return values set by update methods until moveToCurrentRow or any cursor
		// move.
		insertMode = true;
	}



	public void moveToCurrentRow() throws SQLException
	{
		insertMode = false;
	}



	public Statement getStatement() throws SQLException
	{
		return statement;
	}



	public Object getObject( int i, Map map ) throws SQLException
	{
		throw new SQLException( "[TDS Driver]Function not supported", "IM001" );
	}



	public Ref getRef( int i ) throws SQLException
	{
		throw new SQLException( "[TDS Driver]Function not supported", "IM001" );
	}



	public Blob getBlob( int i ) throws SQLException
	{
		return getLob( i, false );
	}



	public Clob getClob( int i ) throws SQLException
	{
		return getLob( i, true );
	}



	private LobValue getLob( int i, boolean isClob ) throws SQLException
	{
		byte[] data = getBytes( i );
		if( null == data )
			return null;
		int internalIndex = metaData.getInternalIndex( i );
		int type = metaData.columnTypes[ internalIndex ];
		// The LobValue receives the raw bytes and the server column type.
		return new LobValue( data, connection, isClob, type );
	}



	public Array getArray( int i ) throws SQLException
	{
		throw new SQLException( "[TDS Driver]Function not supported", "IM001" );
	}



	public Object getObject( String colName, Map map ) throws SQLException
	{
		return getObject( findColumn( colName ), map );
	}



	public Ref getRef( String colName ) throws SQLException
	{
		return getRef( findColumn( colName ) );
	}



	public Blob getBlob( String colName ) throws SQLException
	{
		return getBlob( findColumn( colName ) );
	}



	public Clob getClob( String colName ) throws SQLException
	{
		return getClob( findColumn( colName ) );
	}



	public Array getArray( String colName ) throws SQLException
	{
		return getArray( findColumn( colName ) );
	}



	public Date getDate( int columnIndex, Calendar cal ) throws SQLException
	{
		return ( Date ) connection.toDateTime( getBytes( columnIndex ), metaData.columnTypes[ columnIndex - 1 ], cal, 2 );
	}



	public Date getDate( String columnName, Calendar cal ) throws SQLException
	{
		return getDate( findColumn( columnName ), cal );
	}



	public Time getTime( int columnIndex, Calendar cal ) throws SQLException
	{
		return ( Time ) connection.toDateTime( getBytes( columnIndex ), metaData.columnTypes[ columnIndex - 1 ], cal, 3 );
	}



	public Time getTime( String columnName, Calendar cal ) throws SQLException
	{
		return getTime( findColumn( columnName ), cal );
	}



	public Timestamp getTimestamp( int columnIndex, Calendar cal ) throws SQLException
	{
		return ( Timestamp ) connection.toDateTime( getBytes( columnIndex ), metaData.columnTypes[ columnIndex - 1 ], cal, 1 );
	}



	public Timestamp getTimestamp( String columnName, Calendar cal ) throws SQLException
	{
		return getTimestamp( findColumn( columnName ), cal );
	}



	// Utility interface methods:
	/**
	 * Set cursor id and create parameters array
	 */
	void initCursor( Integer cursorId, Vector responsePackets ) throws SQLException
	{
		this.cursorId = cursorId;
		// Ten fixed slots are used by fetchAt (0 to 9), plus a name slot and a value slot per
		// column for insertRow and updateRow.
		int paramCount = 10 + metaData.getColumnCount() * 2;
		params = new Object[ paramCount ];
		paramTypes = new int[ paramCount ];
		paramLengths = new int[ paramCount ];
	    paramNulls = new boolean[ paramCount ];

		// Slot 1 holds the cursor id for every cursor command and is never overwritten.
		params[ 1 ] = this.cursorId;
		paramTypes[ 1 ] = Types.INTEGER;

		this.responsePackets = responsePackets;
	}



	/**
	 * Execute a cursor command
	 */
	void executeCursorCommand( int paramCount ) throws SQLException
	{
		// Cleared before sending so fetchAt's positional reads see only this command's response.
		this.responsePackets.removeAllElements();
		// Send and read are paired under the connection lock so responses cannot interleave with
		// other users of the connection.
		synchronized( connection )
		{
			connection.sendRpc( ( byte ) 0x03, params , paramLengths, paramTypes, paramNulls, paramCount );
			statement.connection.logger.log( String.valueOf( params[ 0 ] ) );
			connection.readResponse( statement, responsePackets, this );
		}
	}



	/**
	 * Stores one column value at the end of the row-major cache. Capacity doubles when full, for
	 * example 10 to 20, and only the used entries are copied.
	 */
	void appendRow( Object rowData )
	{
		int length = this.rowData.length;
		if( rowDataLength >= length )
		{
			Object[] old = this.rowData;
			this.rowData = new Object[ length * 2 ];
			System.arraycopy( old, 0, this.rowData, 0, rowDataLength );
		}
		this.rowData[ rowDataLength++ ] = rowData;
	}



	// JDBC 3.0

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getURL(int)
	 */
	public URL getURL( int columnIndex ) throws SQLException
	{
		throw new SQLException( "[TDS Driver]Function not supported", "IM001" );
	}



	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getURL(java.lang.String)
	 */
	public URL getURL( String columnName ) throws SQLException
	{
		return getURL( findColumn( columnName ) );
	}



	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateArray(int, java.sql.Array)
	 */
	public void updateArray( int columnIndex, Array x ) throws SQLException
	{
		throw new SQLException( "[TDS Driver]Function not supported", "IM001" );
	}



	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateArray(java.lang.String, java.sql.Array)
	 */
	public void updateArray( String columnName, Array x ) throws SQLException
	{
		updateArray( findColumn( columnName ), x );
	}



	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateRef(int, java.sql.Ref)
	 */
	public void updateRef( int columnIndex, Ref x ) throws SQLException
	{
		throw new SQLException( "[TDS Driver]Function not supported", "IM001" );
	}



	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateRef(java.lang.String, java.sql.Ref)
	 */
	public void updateRef( String columnName, Ref x ) throws SQLException
	{
		updateRef( findColumn( columnName ), x );
	}



	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateClob(int, java.sql.Clob)
	 */
	public void updateClob( int columnIndex, Clob x ) throws SQLException
	{
		if( x == null )
			setInsertValue( columnIndex, null, Types.CLOB );
		else
		{
			// A LobValue is sent as it is only when the connection allows direct LOB sending.
			// Other Clobs become a character or ASCII stream depending on useUnicodeStreams.
			if( x instanceof LobValue && connection.sendLobDirect )
				setInsertValue( columnIndex, x, -12341 );
			else
			if( connection.useUnicodeStreams )
				setInsertValue( columnIndex, x.getCharacterStream(), -12348 );
			else
				setInsertValue( columnIndex, x.getAsciiStream(), Types.LONGVARCHAR );
			insertLengths[ columnIndex - 1 ] = ( int ) x.length();
		}
	}



	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateClob(java.lang.String, java.sql.Clob)
	 */
	public void updateClob( String columnName, Clob x ) throws SQLException
	{
		// This name-based form stores the Clob object itself as Types.CLOB, without the stream
		// conversion and length recording of the index form.
		setInsertValue( findColumn( columnName ), x, Types.CLOB );
	}



	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateBlob(int, java.sql.Blob)
	 */
	public void updateBlob( int columnIndex, Blob x ) throws SQLException
	{
		if( x == null )
			setInsertValue( columnIndex, null, Types.BLOB );
		else
		{
			setInsertValue( columnIndex, x.getBinaryStream(), Types.LONGVARBINARY );
			insertLengths[ columnIndex - 1 ] = ( int ) x.length();
		}
	}



	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateBlob(java.lang.String, java.sql.Blob)
	 */
	public void updateBlob( String columnName, Blob x ) throws SQLException
	{
		setInsertValue( findColumn( columnName ), x, Types.BLOB );
	}
}
