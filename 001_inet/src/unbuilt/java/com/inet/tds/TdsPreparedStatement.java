/*
 * Turns one SQL string into a parameterized statement and sends it with bound values over the
 * statement's connection. The constructor splits the SQL at each ? that lies outside quotes and --
 * comments into the parallel arrays params, paramLengths, paramTypes and paramFlags. Parameter
 * values sit in the even slots from 2 up and SQL text sits in the other slots. A call shaped like
 * exec name ?, ? is turned into a procedure call by setting rpcName. The set methods convert Java
 * values and route them through bindParam into slot 2*n. The execute methods hand the arrays to
 * sendRequest, which sends plain SQL, a procedure call or a prepared handle, or, once a bound
 * stream exceeds 100 MiB, first uploads large streams through a temporary locator table.
 */
package com.inet.tds;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Vector;

public abstract class TdsPreparedStatement extends TdsStatement2 implements PreparedStatement
{
    /**
     * Set by setStreamParam and setCharacterStream; after a normal send, sendRequest clears it and
     * marks the slots that still hold a stream, reader, Clob or Blob with type code -90000.
     */
    private boolean                    hasStreamParam = false;
    /**
     * When set, the next sendRequest goes through uploadLocators instead of the normal send and
     * clears it afterwards.
     */
    private boolean                    hasLargeParam = false;  // true if the statement has a large java stream binding
    /**
     * executeQuery takes its cursor path only while this field is null; the constructor's
     * procedure scan uses a local variable of the same name and stores its result in rpcName.
     */
    String procName;
    /**
     * Built on the first call to getParameterMetaData and reused after that.
     */
    private ParameterMetaDataImpl parameterMetaData;


    /**
     * 100*1024*1024 = 104,857,600 bytes; a stream or reader bound with a larger length sets
     * hasLargeParam.
     */
    private static final int LARGE_STREAM_LIMIT = 100*1024*1024;

    /**
     * Defaults to a forward-only, read-only result set.
     */
    TdsPreparedStatement(TdsConnection3 connection, String sql) throws SQLException {
        this(connection, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * For prepared statement
     */
    TdsPreparedStatement(TdsConnection3 connection, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        super(connection, resultSetType, resultSetConcurrency);
        // The connection translates the SQL before the split, so the placeholder scan and the
        // procedure check both see the translated text; the flag passed says whether the result
        // set is forward-only and read-only.
        this.sql = connection.translateSql(sql, this, resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY);
        // Pre-process for ? but take care of text and comments
    	{

    		// Builds params as alternating text and parameter slots. For "select * from t where
    		// a=? and b=?" the first ? adds "select * from t where a=", the reserved "" and a
    		// null, and the second adds " and b=" and a null. That gives 5 elements, with
    		// parameter 1 at index 2 and parameter 2 at index 4; empty trailing text is not added.
    		final char[] chars = this.sql.toCharArray();
    		int idx;
    		int startidx = 0;
    		char curChar = 0; // no current string literal
    		// True from a -- marker until the next CR or LF, so a ? on the rest of that line is
    		// not a placeholder.
    		boolean isComment = false;
    		Vector v = new Vector();
    		for (idx = 0; idx < chars.length; idx++) {
    			switch (chars[idx]) {
    			case '\r':
    			case '\n':
    				isComment = false;
    				break;
    			// A quote of either kind opens a literal and only the same kind closes it, so in
    			// 'say "hi" ?' the double quotes and the ? are all literal text.
    			case '\"':
    			case '\'':
    				if (curChar == 0)
    					curChar = chars[idx];
    				else if (curChar == chars[idx])
    					curChar = 0;
    				break;
    			case '?': // we don't want ? that are in text literals or comments or "and'
    				if (curChar != 0 || isComment)
    					break;
    				v.addElement(this.sql.substring(startidx, idx));
    				startidx = idx + 1;
    				if (v.size() == 1) // the second element is always reserved
    					v.addElement("");
    				// Only the first ? inserts the reserved slot, so later text lands on odd
    				// indexes from 3; this null marks the slot the placeholder's value will be
    				// bound into.
    				v.addElement(null);
    				break;
    			case '-':
    				if (curChar == 0 && !isComment && chars.length > idx + 1 && chars[idx + 1] == '-')
    					isComment = true;
    				break;
    			}
    		}
    		// idx equals chars.length here, so this is the text after the last placeholder; a
    		// whitespace-only remainder is dropped, which is why a statement ending in ? has an
    		// odd length with a null last.
    		String last = this.sql.substring(startidx, idx);
    		if (last.trim().length() > 0)
    			v.addElement(last);
    		int size = v.size();
    		// With no placeholder the whole SQL is element 0 and "" is appended, so the arrays
    		// have length 2 and any bindParam index fails the range check.
    		if (size == 1) {
    			size++;
    			v.addElement(""); // ensure at least two elements
    		}
    		// The four arrays are parallel and share one index; later code relies on all of them
    		// having the length of params.
    		this.params = new Object[size];
    		v.copyInto(this.params);
    		this.paramLengths = new int[size];
    		this.paramTypes = new int[size];
    		this.paramFlags = new boolean[size];

    		// bindParam and clearParameters use -12345 to recognise a slot that has never been
    		// given a type.
    		for (int i = 0; i < size; i++) {
    			if (this.params[i] != null)
    				this.paramTypes[i] = -12346; // SQL text
    			else
    				this.paramTypes[i] = -12345; // parameter not yet set
    		}
    	}



    	// Scan for procedure name
    	String procName = ((String)this.params[0]).trim();
    	// Index of the first text element that must be a lone comma between parameters.
    	int idx;
    	// With a return value, the text before the first ? must be exactly exec or execute. The
    	// name is then taken from the text at index 3 and the comma check starts at index 5;
    	// params.length must exceed 3 so that index 3 exists.
    	if (hasReturnValue) {
    		if (!((params.length > 3) && ("exec".equalsIgnoreCase(procName) || "execute".equalsIgnoreCase(procName))))
    			return;

    		procName = ((String)this.params[3]).trim();
    		idx = 5;
    	} else {
    		// Without a return value, the name follows an exec or execute prefix in the leading
    		// text. For "exec myproc ?, ?" the name is myproc, index 3 trims to "," and index 5 is
    		// past the end, so the statement becomes a procedure call.
    		if (procName.length() > 5 && "exec ".equalsIgnoreCase(procName.substring(0, 5)))
    			procName = procName.substring(5).trim();
    		else if (procName.length() > 8 && "execute ".equalsIgnoreCase(procName.substring(0, 8)))
    			procName = procName.substring(8).trim();
    		else
    			return;
    		idx = 3;
    	}
    	// all remaining text parts must be commas
    	if (procName.indexOf(' ') > 0)
    		return;
    	// A name containing a space, such as p @x=, was rejected just above; after that, every
    	// text element from idx on must trim to ",", and any other text, such as trailing SQL
    	// after the last placeholder, keeps the statement as plain SQL.
    	while (idx < this.params.length) {
    		String str = ((String) this.params[idx]).trim();
    		if (!str.equals(","))
    			return;
    		idx += 2;
    	}
    	// it is a possible procedure call
    	this.rpcName = procName; // make it a procedure call
    	// Element 0 now holds only the bare name, with type code -92350 in place of the leading
    	// exec text.
    	this.params[0] = procName;
    	this.paramTypes[0] = -92350;
    }

    /**
     * lockUpdate is set after the full constructor has run; sendRequest reads it to skip preparing
     * and to call processLockUpdate when it is 1.
     */
    TdsPreparedStatement(TdsConnection3 connection, String sql, int lockUpdate) throws SQLException {
        this(connection, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        this.lockUpdate = lockUpdate;
    }

    /**
     * Repeats the constructor's split and procedure detection on the current sql field and
     * replaces all four arrays, so any values bound before are dropped.
     */
    private void parseParameters() {
            int idx;

    		final char[] chars = sql.toCharArray();
    		int startidx = 0;
    		char curChar = 0; // no current string literal
    		boolean isComment = false;
    		Vector v = new Vector();

    		for (idx = 0; idx < chars.length; idx++) {
    			switch (chars[idx]) {
    			case '\r':
    			case '\n':
    				isComment = false;
    				break;
    			case '\"':
    			case '\'':
    				if (curChar == 0)
    					curChar = chars[idx];
    				else if (curChar == chars[idx])
    					curChar = 0;
    				break;
    			case '?': // we don't want ? that are in text literals or comments or "and'
    				if (curChar != 0 || isComment)
    					break;
    				v.addElement(this.sql.substring(startidx, idx));
    				startidx = idx + 1;
    				if (v.size() == 1) // the second element is always reserved
    					v.addElement("");
    				v.addElement(null);
    				break;
    			case '-':
    				if (curChar == 0 && !isComment && chars.length > idx + 1 && chars[idx + 1] == '-')
    					isComment = true;
    				break;
    			}
    		}
    		String last = this.sql.substring(startidx, idx);
    		if (last.trim().length() > 0)
    			v.addElement(last);
    		int size = v.size();
    		if (size == 1) {
    			size++;
    			v.addElement(""); // ensure at least two elements
    		}
    		this.params = new Object[size];
    		v.copyInto(this.params);
    		this.paramLengths = new int[size];
    		this.paramTypes = new int[size];
    		this.paramFlags = new boolean[size];

    		for (int i = 0; i < size; i++) {
    			if (this.params[i] != null)
    				this.paramTypes[i] = -12346; // SQL text
    			else
    				this.paramTypes[i] = -12345; // parameter not yet set
    		}

    	// Scan for procedure name
    	String procName = ((String)this.params[0]).trim();
    	if (hasReturnValue) {
    		if (!((params.length > 3) && ("exec".equalsIgnoreCase(procName) || "execute".equalsIgnoreCase(procName))))
    			return;

    		procName = ((String)this.params[3]).trim();
    		idx = 5;
    	} else {
    		if (procName.length() > 5 && "exec ".equalsIgnoreCase(procName.substring(0, 5)))
    			procName = procName.substring(5).trim();
    		else if (procName.length() > 8 && "execute ".equalsIgnoreCase(procName.substring(0, 8)))
    			procName = procName.substring(8).trim();
    		else
    			return;
    		idx = 3;
    	}
    	// all remaining text parts must be commas
    	if (procName.indexOf(' ') > 0)
    		return;
    	// size equals params.length here, so this matches the constructor's loop.
    	while (idx < size) {
    		String str = ((String) this.params[idx]).trim();
    		if (!str.equals(","))
    			return;
    		idx += 2;
    	}
    	// it is a possible procedure call
    	this.rpcName = procName; // make it a procedure call
    	this.params[0] = procName;
    	this.paramTypes[0] = -92350;
    }
    /**
     * Set the stream properties like size of the stream
     */
    private void setStreamParam(int par, InputStream x, int length, int length_type) throws SQLException {
        // A null stream skips measuring and wrapping and is bound as null with the given length.
        if (x != null) {
        	if (length < 0) {
        		try {
        			// A negative length means unknown: the stream is wrapped in
        			// TempFileInputStream and its available() count is taken as the length.
        			x = TempFileInputStream.wrap(x); // wrap the stream to determine its length
        			length = x.available();
        		} catch (IOException ex) {
        			throw TdsDriver.connectionFactory.convertException(connection, ex);
        		}
        	}
        	// A stream of more than one byte without mark support is buffered with a buffer of
        	// min(length, 2048) bytes: a 500-byte stream gets 500, a 1,000,000-byte stream gets
        	// 2048.
        	if(length > 1 && !x.markSupported())
        		x = new BufferedInputStream(x, Math.min(length,2048));
        }
        // Binding comes before the flags, so an out-of-range index throws without setting
        // hasStreamParam.
        bindParam(par, x, length, length_type);
        hasStreamParam = true;
        // A length above 104,857,600 switches the next execution to the locator upload path.
        if(length > LARGE_STREAM_LIMIT)
        	hasLargeParam = true;
    }

    /**
     * Actually Sets a Parameter in this PreparedStatement.
     */
    final void bindParam(int num, Object val, int prec, int t) throws SQLException
    {
    	// A negative precision with a BigDecimal value is replaced by its scale, so new
    	// BigDecimal("12.345") gives 3.
    	if (prec < 0 && val instanceof BigDecimal)
    		prec = ((BigDecimal)val).scale();

    	// the return value parameter of a procedure call is not bound
    	if ((num == 1) && hasReturnValue)
    		return;

    	// Parameter n lives at slot 2*n, so 1 maps to 2 and 2 maps to 4. Index 0 (n = 0) and
    	// indexes at or past the array end are rejected with S1093. Parameter 1 with a return
    	// value was already returned from silently above, so that value is dropped.
    	int idx = num << 1;
    	if (idx >= this.params.length || idx <= 0) {    // check range
            throw TdsDriver.connectionFactory.createException(connection, "Parameter index out of range:" + num, "S1093");
        }

    	this.params[idx] = val;
    	this.paramLengths[idx] = prec;
    	// A type of 0 keeps the type the slot already has, unless the slot was never typed
    	// (-12345), in which case 0 is stored.
    	if (t != 0 || this.paramTypes[idx] == -12345)
    		this.paramTypes[idx] = t;

        // Logs the parameter number and the value's string form only when there is a connection
        // and its logger is active.
        if (connection != null && connection.logger.isLogging()) {
            connection.logger.log("param " + num + " = " + val, connection);
        }
    }

    /**
     * Replacement method for setNull(int, int)
     *
     */
    public void setNull(int num, int sqlType) throws SQLException { bindParam(num, null, 0, connection.mapSqlType(sqlType)); }

   /**
    * Replacement method for setNull(int, int, String)
    *
    */
    public void setNull(int num, int sqlType, String unused) throws SQLException { bindParam(num, null, 0, connection.mapSqlType(sqlType)); }

    /**
     * Replacement method for setBoolean(int, boolean)
     */
    public void setBoolean(int num, boolean val) throws SQLException {
        // On servers with major version 9 or higher a boolean goes as INTEGER 1 or 0, and older
        // servers get a Boolean as BIT; setObject uses the same rule.
        if(connection.serverInfo.majorVersion>=9)
            bindParam(num, val?new Integer(1):new Integer(0), 0, Types.INTEGER);
        else
            bindParam(num, new Boolean(val), 0, Types.BIT);
    }

    /**
     * Replacement method for setShort(int, short)
     */
    public void setShort(int num, short val) throws SQLException { bindParam(num, new Short(val), 0, Types.SMALLINT); }

    /**
     * Replacement method for setInt(int, int)
     */
    public void setInt(int num, int val) throws SQLException { bindParam(num, new Integer(val), 0, Types.INTEGER); }

    /**
     * Replacement method for setLong(int, long)
     */
    public void setLong(int num, long val) throws SQLException { bindParam(num, new Long(val), 0, Types.BIGINT); }

    /**
     * Replacement method for setFloat(int, float)
     */
    public void setFloat(int num, float val) throws SQLException { bindParam(num, new Float(val), 0, Types.REAL); }

    /**
     * Replacement method for setDouble(int, double)
     */
    public void setDouble(int num, double val) throws SQLException { bindParam(num, new Double(val), 0, Types.DOUBLE); }

    /**
     * Replacement method for setByte(int, byte)
     */
    public void setByte(int num, byte val) throws SQLException { bindParam(num, new Byte(val), 0, Types.TINYINT); }

    /**
     * Replacement method for setBigDecimal(int, BigDecimal)
     */
    public void setBigDecimal(int num, BigDecimal val) throws SQLException {
    	// 4 is used only for a null value; a non-null value uses its own scale, so 1.50 gives 2.
    	int scale = 4;
    	if (val != null)
    		scale = val.scale();
        bindParam(num, val, scale, Types.DECIMAL);
    }

    /**
     * Replacement method for setAsciiStream(int, InputStream, int)
     */
    @SuppressWarnings("deprecation")
	public void setAsciiStream(int par, InputStream x, int length) throws SQLException {
        // Length handling, including measuring an unknown negative length, is done in
        // setStreamParam.
        setStreamParam(par, x, length, Types.LONGVARCHAR);
    }


    /**
     * Always throws IM001, as setRef and setURL do.
     */
    public void setArray(int i, Array x) throws SQLException   {
        throw TdsDriver.connectionFactory.createException(connection, "Function not supported", "IM001");
    }

    /**
     * Set a Ref parameter.
     *
     * @param i the first parameter is 1, the second is 2, ...
     * @param x an object representing a Ref
     * @exception SQLException if a database-access error occurs.
     */
    public void setRef (int i, Ref x) throws SQLException   {
        throw TdsDriver.connectionFactory.createException(connection, "Function not supported", "IM001");
    }

    /**
     * Replacement method for setClob(int, Clob)
     */
    public void setClob(int par, Clob x) throws SQLException {
        if (x == null)
            bindParam(par, null, 0, Types.CLOB);
        else if(x instanceof BaseBlob && connection != null && connection.usePrepare) {
			// With prepared execution a BaseBlob is bound as the Clob object itself, with its
			// length and type code -12341, and it does not set hasStreamParam.
			bindParam(par, x, (int)x.length(), -12341);
        } else {
        	// Otherwise the Clob's content goes in as a stream: a character stream when the
        	// connection is set to use them, else an ASCII stream as LONGVARCHAR. Both of these
        	// paths set hasStreamParam.
        	if (connection != null && connection.useCharacterStreams)
        		setCharacterStream(par, x.getCharacterStream(), (int)x.length());
        	else
        		setStreamParam(par, x.getAsciiStream(), (int)x.length(), Types.LONGVARCHAR);
        }
    }

    /**
     * Replacement method for setBlob(int, Blob)
     */
    public void setBlob(int par, Blob x) throws SQLException {
        if (x == null) {
            bindParam(par, null, 0, Types.BLOB);
        } else {
            // A Blob is bound through its binary stream and its length cast to int, as
            // LONGVARBINARY.
            setStreamParam(par, x.getBinaryStream(), (int)x.length(), Types.LONGVARBINARY);
        }
    }

    /**
     * Replacement method for setBytes(int, byte[])
     */
    public void setBytes(int num, byte[] val) throws SQLException {
        // Any Throwable from binding, not only an SQLException, is passed through
        // convertException.
        try {
            bindParam(num, val, 0, Types.BINARY);
        } catch(Throwable t) {
            throw TdsDriver.connectionFactory.convertException(connection, t);
        }
    }

    /**
     * Replacement method for setBinaryStream(int, InputStream, int)
     */
    public void setBinaryStream(int par, InputStream x, int length) throws SQLException {
        // Bound as LONGVARBINARY; a negative length is measured through a temporary file copy in
        // setStreamParam.
        setStreamParam(par, x, length, Types.LONGVARBINARY);
    }

    /**
     * Replacement method for setUnicodeStream(int,InputStream,int)
     */
	@SuppressWarnings("deprecation")
	public void setUnicodeStream(int par, InputStream x, int length) throws SQLException {
	    // Unicode streams use type code -12347, which uploadLocators retypes to -90003 when the
	    // stream is very large.
	    setStreamParam(par, x, length, -12347);
	}

    /**
     * Replacement method for setCharacterStream(int, Reader, int)
     */
    public void setCharacterStream(int par, Reader x, int length) throws SQLException {
        // A null reader gets length 0, so it never reaches the temp-file copy.
        if (x == null) length = 0;
        if (length < 0) {
        	try {
        		// A negative length means unknown: the reader is copied to a temporary file, and
        		// the copy and its length replace the originals.
        		x = TempFileReader.copyToTempFile(x);
        		length = ((TempFileReader)x).getLength();
        	} catch (Exception ex) {
        		throw TdsDriver.connectionFactory.convertException(connection, ex);
        	}
        }
        // Reached only with a negative length that the copy did not resolve.
        if (length < 0) {
	    	throw TdsDriver.connectionFactory.createException(connection,
	    			"Wrong length for setCharacterStream:" + length, "IM001");
        }
        // Readers use type code -12348 and, like streams, set hasStreamParam and, above
        // 104,857,600, hasLargeParam.
        bindParam(par, x, length, -12348);
        hasStreamParam = true;
        if(length > LARGE_STREAM_LIMIT)
        	hasLargeParam = true;
    }

    /**
     * Replacement method for setObject(int, Object)
     */
    public void setObject(int index, Object x) throws SQLException {
        // The Java class picks the SQL type. The checks are ordered so that Timestamp,
        // java.sql.Date and Time, which are subclasses of java.util.Date, match before the general
        // java.util.Date case that converts to a Timestamp.
        try {
            // java.sql dates and times are bound as TIMESTAMP while keeping their own object, a
            // BigInteger is bound unchanged as BIGINT, and an InputStream gets length -1 so
            // setStreamParam measures it.
            if(x instanceof String)
                bindParam(index, x, 0, Types.VARCHAR);
            else if(x instanceof Double)
                bindParam(index, x, 0, Types.DOUBLE);
            else if(x instanceof Float)
                bindParam(index, x, 0, Types.REAL);
            else if(x instanceof Integer)
                bindParam(index, x, 0, Types.INTEGER);
            else if(x instanceof Long || x instanceof BigInteger)
                bindParam(index, x, 0, Types.BIGINT);
            else if(x instanceof Short)
                bindParam(index, x, 0, Types.SMALLINT);
            else if(x instanceof Byte)
                bindParam(index, x, 0, Types.TINYINT);
            else if(x instanceof Timestamp || x instanceof java.sql.Date || x instanceof Time)
                bindParam(index, x, 0, Types.TIMESTAMP);
            else if(x instanceof java.util.Date)
                bindParam(index, new Timestamp(((java.util.Date)x).getTime()), 0, Types.TIMESTAMP);
            else if(x instanceof Boolean)
                if(connection.serverInfo.majorVersion>=9)
                    bindParam(index, ((Boolean)x).booleanValue()?intOne:intZero, 0, Types.INTEGER);
                else
                    bindParam(index, x, 0, Types.BIT);
            else if(x instanceof BigDecimal)
                setBigDecimal(index, (BigDecimal)x);
            else if(x==null)
                bindParam(index, null, 0, Types.NULL);
            else if(x instanceof byte[])
                bindParam(index, x, 0, Types.BINARY);
            else if(x instanceof InputStream)
                setStreamParam(index, (InputStream)x, -1, Types.LONGVARBINARY);
            else if(x instanceof Clob)
            	setClob(index, (Clob)x);
            else if(x instanceof Blob)
            	setBlob(index, (Blob)x);
            else {
                // An unknown class ends in IM001 naming the index and the class; the catch below
                // passes it through convertException like any other failure.
                throw TdsDriver.connectionFactory.createException(connection, "Driver does not support this function. setObject(" + index
                		+ ',' + x.getClass() + ')', "IM001");
            }
        } catch(Throwable t) {
            throw TdsDriver.connectionFactory.convertException(connection, t);
        }
    }


    /**
     * Replacement method for setString(int, String)
     */
    public void setString(int num, String val) throws SQLException { bindParam(num, val, 0, Types.VARCHAR); }


    /**
     * The value is cloned so later changes to the caller's Date object do not alter what is bound;
     * the Time and Timestamp setters do the same.
     */
    public void setDate(int num, java.sql.Date val) throws SQLException {
    	if (val != null)
    		val = (Date) val.clone();
    	bindParam(num, val, 0, Types.DATE);
    }

    public void setTime(int num, Time val) throws SQLException {
    	if (val != null)
    		val = (Time) val.clone();
    	bindParam(num, val, 0, Types.TIME);
    }

    public void setTimestamp(int num, Timestamp val) throws SQLException {
    	if (val != null)
    		val = (Timestamp) val.clone();
    	bindParam(num, val, 0, Types.TIMESTAMP);
    }

    /**
     * A Calendar is bound in place of the date: a new Calendar in cal's time zone, set to val's
     * instant, so the caller's calendar is not changed. A null cal or val falls back to the plain
     * setter.
     */
    public void setDate(int num, java.sql.Date val, Calendar cal) throws SQLException {
    	if (cal == null || val == null) {
    		setDate(num, val);
    		return;
    	} else {
    		Calendar tc = Calendar.getInstance(cal.getTimeZone());
    		tc.setTime(val);
    		cal = tc;
    	}
    	bindParam(num, cal, 0, Types.DATE);
    }

    public void setTime(int num, Time val, Calendar cal) throws SQLException {
    	if (cal == null || val == null) {
    		setTime(num, val);
    		return;
    	} else {
    		Calendar tc = Calendar.getInstance(cal.getTimeZone());
    		tc.setTime(val);
    		cal = tc;
    	}
    	bindParam(num, cal, 0, Types.TIME);
    }

    public void setTimestamp(int num, Timestamp val, Calendar cal) throws SQLException {
    	if (cal == null || val == null) {
    		setTimestamp(num, val);
    		return;
    	} else {
    		Calendar tc = Calendar.getInstance(cal.getTimeZone());
    		tc.setTime(val);
    		// Calendar holds only milliseconds, so the nanos are cut to whole milliseconds:
    		// 123,456,789 nanos set millisecond 123.
    		tc.set(Calendar.MILLISECOND, val.getNanos() / 1000000);
    		cal = tc;
    	}
    	bindParam(num, cal, 0, Types.TIMESTAMP);
    }

    /**
     * Replacement method for setObject(int, Object, int, int)
     */
    public void setObject(int num, Object val, int sqlType, int scale) throws SQLException {
        // The requested type is first mapped by the connection. On major version 9 or later, BIT
        // becomes INTEGER before the switch, so the BIT case below is reached only on older
        // servers, while a mapped BOOLEAN still binds as BIT.
        int type = connection.mapSqlType(sqlType);
        if(type==Types.BIT && connection.serverInfo.majorVersion>=9)
            type = Types.INTEGER;
        try {
            // A null value is bound with the mapped type and no conversion.
            if (val == null) {
                bindParam(num, null, 0, type);
                return;
            }
            switch (type) {
                case Types.BIT:
                case Types.BOOLEAN:
                    // A string is read as an integer first, with nonzero meaning true, so "0"
                    // gives false and "5" gives true. Non-numeric text goes through Boolean
                    // parsing, so "true" gives true and "yes" gives false.
                    if (val instanceof String) {
                        try {
                            val = Integer.parseInt((String)val) == 0 ? Boolean.FALSE : Boolean.TRUE;
                        } catch (Exception e) {
                            val = new Boolean((String)val);
                        }
                    } else if (val instanceof Number) {
                        // Any other Number is true unless its int value is 0, so 0.5 truncates to
                        // 0 and gives false.
                        val = ((Number)val).intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
                    }
                    // Values of other classes leave the switch and end in the unsupported-type
                    // exception at the bottom.
                    if (val instanceof Boolean) {
                        bindParam(num, val, 0, Types.BIT);
                        return;
                    }
                    break;
                case Types.SMALLINT:
                case Types.TINYINT :
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                case Types.BIGINT:
                case Types.INTEGER :
                    // Numbers are bound unchanged with the given scale, with no narrowing to the
                    // requested type.
                    if (val instanceof Number) {
                        bindParam(num, val, scale, type);
                        return;
                    } else if (val instanceof String) {
                        switch (type) {
                            case Types.TINYINT :
                                val = new Byte((String)val);
                                break;
                            case Types.SMALLINT:
                                val = new Short((String)val);
                                break;
                            case Types.INTEGER :
                                val = new Integer((String)val);
                                break;
                            case Types.BIGINT:
                                val = new Long((String)val);
                                break;
                            case Types.DECIMAL:
                            case Types.NUMERIC:
                                val = new BigDecimal((String)val);
                                break;
                            case Types.REAL:
                                val = new Float((String)val);
                                break;
                            case Types.FLOAT:
                            case Types.DOUBLE:
                                val = new Double((String)val);
                                break;
                        }
                        bindParam(num, val, scale, type);
                        return;
                    } else if (val instanceof Boolean) {
                        // Booleans become 1 or 0 and keep the requested numeric type.
                        bindParam(num, ((Boolean)val).booleanValue()?intOne:intZero, scale, type);
                        return;
                    }
                    break;
                case Types.LONGVARCHAR :
		        case Types.VARCHAR :
		        case Types.CHAR :
                case -11:
                case -10:
                case -9:
                case -8:
                case 2009:
				    // For the character types an InputStream is measured and bound as LONGVARCHAR;
				    // anything else is bound as its toString() as VARCHAR.
				    if(val instanceof InputStream)
				        setStreamParam(num, (InputStream)val, -1, Types.LONGVARCHAR);
				    else
				        bindParam(num, val.toString(), 0, Types.VARCHAR);
		            return;
                case Types.DATE        :
                case Types.TIME        :
                case Types.TIMESTAMP   :
                    // java.sql date and time values keep the requested type, and a java.util.Date
                    // becomes a Timestamp with the same milliseconds.
                    if(val instanceof java.sql.Date || val instanceof java.sql.Time || val instanceof java.sql.Timestamp) {
                        bindParam(num, val, 0, type);
                        return;
                    } else if(val instanceof java.util.Date) {
                        val = new java.sql.Timestamp(((java.util.Date)val).getTime());
                        bindParam(num, val, 0, type);
                        return;
                    } else if(val instanceof String) {
                        switch(type) {
                            case Types.DATE: val = java.sql.Date.valueOf((String)val); break;
                            case Types.TIME: val = java.sql.Time.valueOf((String)val); break;
                            case Types.TIMESTAMP: val = java.sql.Timestamp.valueOf((String)val); break;
                        }
                        bindParam(num, val, 0, Types.TIMESTAMP);
                        return;
                    }
                    break;
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                    if(val instanceof InputStream) {
                        setStreamParam(num, (InputStream)val, -1, Types.LONGVARBINARY);
                    } else if(val instanceof byte[]) {
                        bindParam(num, val, 0, Types.BINARY);
                    } else {
                        // A value that is neither a stream nor a byte array becomes the bytes of
                        // its toString() in the platform default charset.
                        byte[] x = val.toString().getBytes();
                        bindParam(num, x, 0, Types.BINARY);
                    }
                    return;
            case Types.JAVA_OBJECT:
                // Any object is written with Java serialization and the bytes are bound as
                // JAVA_OBJECT; a non-serializable value throws NotSerializableException, which the
                // outer catch converts.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(val);
                oos.flush();
                bindParam(num, baos.toByteArray(), 0, Types.JAVA_OBJECT);
                return;
                // Only a Blob is accepted; its stream and int length go through setStreamParam.
                case Types.BLOB:
                    if(val instanceof java.sql.Blob) {
                        setStreamParam(num, ((java.sql.Blob)val).getBinaryStream(),
                        		(int)((java.sql.Blob)val).length(), Types.LONGVARBINARY);
                        return;
                    }
		    break;
                case Types.CLOB:
                    if(val instanceof java.sql.Clob) {
                        setClob(num, (java.sql.Clob)val);
                        return;
                    } else if(val instanceof byte[]) {
                    	// byte arrays, char arrays and Strings are wrapped in a Clob built from
                    	// their bytes in the platform default charset, and streams go through
                    	// createClobFromStream; all of them are then bound through setClob.
                    	setClob(num, TdsDriver.connectionFactory.createClob((byte[])val, connection, 35));
                        return;
                    } else if(val instanceof char[]) {
                    	setClob(num, TdsDriver.connectionFactory.createClob(new String((char[])val).getBytes(), connection, 35));
                        return;
                    } else if(val instanceof String) {
                    	setClob(num, TdsDriver.connectionFactory.createClob(((String)val).getBytes(), connection, 35));
                        return;
                    } else if(val instanceof InputStream) {
                    	setClob(num, TdsDriver.connectionFactory.createClobFromStream((InputStream) val, 35));
                        return;
                    }
                    // Anything else is tried as its toString() through setString; if that throws,
                    // the failure is dropped and the unsupported-type exception below is raised
                    // instead.
                    try {
                        setString(num, val.toString());
                        return;
                    } catch(Throwable t) {
                    }
                    break;
                // -150 is handed to the two-argument setObject, which picks the type from the
                // value's class.
                case -150:
                    setObject(num, val);
                    return;
            }
        } catch(Throwable t) {
            throw TdsDriver.connectionFactory.convertException(connection, t);
        }
        // Reached by break, for a value whose class the case does not accept, and for any mapped
        // type that has no case.
        throw TdsDriver.connectionFactory.createException(connection, "Not supported type with setObject:"+num+','+val.getClass().getName()+','+type, "IM001");
    }

    /**
     * Replacement method for setObject(int, Object, int)
     */
    public void setObject(int num, Object val, int sqlType) throws SQLException {
        // A BigDecimal keeps its own scale. Other values pass -1, which bindParam replaces with
        // the scale if the bound value ends up a BigDecimal; a DECIMAL string "1.25" gets 2.
        if (val instanceof BigDecimal)
            setObject(num, val, sqlType, ((BigDecimal)val).scale());
        else
            setObject(num, val, sqlType, -1);
    }

    /**
     * Clears the current parameter values immediately.
     */
    public void clearParameters() {
        int idx = this.params.length;
        // Only the parameter slots, even indexes from 2, are reset to untyped nulls; text slots,
        // slot 0 with any procedure name, and paramLengths stay as they are.
        for (int i = 2; i < idx; i += 2) {
            this.params[i] = null;
            this.paramTypes[i] = -12345;
            this.paramFlags[i] = false;
        }
    }

    /***
     * Executes the given SQL statement, which may return multiple results.
     * @exception SQLException if a database access error occurs
     */
    public boolean execute() throws SQLException {
        clearResults();
        sendRequest();
        // True when the first result is a ResultSet.
        return getResultSet() != null;
    }

    /**
     * Executes the given SQL statement, which returns a single ResultSet object.
     * @exception SQLException if a database access error occurs
     */
    public ResultSet executeQuery() throws SQLException {
        clearResults();
        checkOpen();
        isQuery = true;
        // A cursor is used only for plain SQL (procName null) without a return value, and only
        // when the result set is scrollable or updatable, a cursor name is set, or maxRows is
        // positive. Its request is built directly as command 1 and does not go through
        // sendRequest.
        if(procName==null && ((resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) || cursorName != null || maxRows.intValue() > 0) && !hasReturnValue) {
            return executeCursor(connection.createRequest((byte) 1, params, paramLengths, paramTypes, paramFlags));
        }
        // Otherwise the normal send runs and exactly one ResultSet is expected.
        sendRequest();
        return getSingleResult();
    }

    /**
     * Executes the given SQL statement, which may be an INSERT, UPDATE, or DELETE statement.
     * @exception SQLException if a database access error occurs
     */
    public int executeUpdate() throws SQLException {
        clearResults();
        sendRequest();
        int updateCount = getUpdateCount();
        // A negative update count means the current result is not a count. If results are still
        // pending, it was a ResultSet, so they are closed and S1000 is thrown naming the SQL; with
        // nothing pending, 0 is returned.
        if (updateCount < 0) {
            if (results != null && results.size() > currentResult) {
                // Implies that a ResultSet was produced
                closeResults();
                throw TdsDriver.connectionFactory.createException(connection, "A ResultSet was produced by '" + sql + '\'', "S1000");
            }
            return 0;
        } else {
            return updateCount;
        }
    }

    /**
     * Add a set of parameters to this PreparedStatement object's batch of commands.
     */
	public void addBatch() throws SQLException {
		// A null connection marks the statement as closed.
		if(connection == null) {
			throw TdsDriver.connectionFactory.createException(connection, "Statement is closed.", "01000");
		}
		// Both vectors are created together on the first addBatch.
		if(batchRequests == null) {
			batchRequests = new Vector<>();
			batchHandles = new Vector<>();
		}
		clearResults();
		int command;
		// Procedure calls and prepared statements are batched as command 3 and plain SQL as
		// command 1; with prepared execution, each call also adds a handle to batchHandles.
		if(rpcName != null) {
			command = 3;
		} else if(connection.usePrepare) {
			PreparedHandle hndl = PreparedHandle.prepare(connection, this);
			batchHandles.addElement(hndl);
			command = 3;
		} else {
			command = 1;
		}
		// batchCommand holds the command of the most recent call only.
		batchCommand = command;
		// Each call adds one request built from the current contents of the four arrays.
		batchRequests.addElement(connection.createRequest(command, params, paramLengths, paramTypes, paramFlags));
	}

    /**
     * Answers from an available ResultSet first, and returns null for procedure calls and when
     * results are already pending. Otherwise it runs the SQL on the server wrapped in SET FMTONLY
     * to get the column metadata.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            if(connection == null)
                throw TdsDriver.connectionFactory.createException(connection, "Statement is closed.", "01000");
            ResultSet rs = getResultSet();
            if(rs != null)
                return rs.getMetaData();
            if(rpcName != null)
            	return null;
            if(results != null && results.size() > 0)
                return null;
            {
                // Get Metadata from the server using SET FMTONLY.
                SqlBuilder buf = (new SqlBuilder()).append("SET FMTONLY ON ");
                // Each ? outside a quoted literal becomes null and everything else is copied, so
                // select a from t where b=? turns into SET FMTONLY ON select a from t where b=null
                // SET FMTONLY OFF.
                final char[] chars = sql.toCharArray();
                char curChar = 0; // no current string literal
                for(int idx = 0; idx < chars.length; idx++) {
                    char chr;
                    switch(chr = chars[idx]) {
                        case '\"':
                        case '\'':
                            if(curChar == 0)
                                curChar = chr;
                            else if(curChar == chr)
                                curChar = 0;
                            break;
                        case '?':
                        	if(curChar==0)
                        		buf.append("null");
                        	else
                        		buf.appendChar(chr);
                        	// continue skips the shared append below, so a placeholder is written
                        	// only once.
                        	continue;
                    }
                    buf.appendChar(chr);
                }
                buf.append(" SET FMTONLY OFF");
				String tmpSQL = buf.toString();
                // The send and the read happen while holding the connection's monitor, with the
                // executing flag set around them.
                synchronized(connection) {
                	setExecuting(true);
                    connection.sendSql((byte) 1, tmpSQL, null);
                    if (connection.logger.isLogging()) {
                        connection.logger.log(tmpSQL, connection);
                    }
                    connection.readResponse(this, null, null);
                    setExecuting(false);
                }
                rs = getResultSet();
                // Results are cleared after the ResultSet is taken, so the probe leaves no pending
                // results on the statement.
                clearResults();
                if(rs != null)
                    return rs.getMetaData();
            }
        } catch(SQLException e) {
        	// An SQLException clears the executing flag and is rethrown; other exceptions are
        	// dropped and the method returns null.
        	setExecuting(false);
        	throw e;
        } catch (Exception e) {

        }
        setExecuting(false);
        return null;
    }

    /**
     * App level close method
     */
    public void close() throws SQLException {
        // Closing is done entirely by the superclass.
        super.close();
    }

    /**
     * Sends the statement with its parameters to the server.
     */
    private void sendRequest() throws SQLException {
    		// The connection is read once into a local, so the monitor and all the calls below use
    		// the same object.
    		final TdsConnection3 connection = this.connection;
    		try {
    			PreparedHandle ph = null;
    			// Everything up to the stream marking runs under the connection's monitor.
    			synchronized (connection) {
    				int command;
    				// if there are large objects that should be uploaded using mssql locators
    				if (hasLargeParam) {
    					// The locator path sends the statement itself, so this early return skips
    					// prepared handling, resetting currentResult and the stream marking below.
    					uploadLocators();
    					// Large objects have been uploaded, reset the flag.
    					hasLargeParam = false;
    					return;
    				}
    				if (rpcName != null)
    					command = 3;
    				else if (connection.usePrepare && lockUpdate != 1) {
    					ph = PreparedHandle.prepare(connection, this);
    					command = 3;
    					prepared = true;
    				} else
    					command = 1;
    				// When the handle reports usesPrepExec, the send and read below are skipped
    				// for this run and the flag is reset to false.
    				if (ph != null && ph.usesPrepExec) {
    					ph.usesPrepExec = false;
    				} else {
    					try {
    						// lockConnection(true) is paired with lockConnection(false) in the
    						// finally, so the lock is released even when sending or reading fails.
    						lockConnection(connection, true);
    						connection.sendParams((byte) command, params, paramLengths, paramTypes, paramFlags, params.length);
    						if (connection.logger.isLogging()) {
    							connection.logger.log(sql, connection);
    						}
    						connection.readResponse(this, null, null);
    					} finally {
    						lockConnection(connection, false);
    					}
    				}
    				// Reading of results starts from the first one.
    				currentResult = 0;
    				// A lockUpdate of 1, set by the three-argument constructor, triggers
    				// processLockUpdate after the response is read.
    				if(lockUpdate == 1)
    					processLockUpdate();
    			}
    			// evictStale runs after the connection's monitor has been released.
    			if(ph != null)
    				ph.evictStale(connection, this);

    			// After a send, slots that still hold a stream, reader, Clob or Blob get type code
    			// -90000 and the flag is cleared, so the next execution sees that code for those
    			// slots instead of their original type.
    			if (hasStreamParam) {
    				hasStreamParam = false;
    				for (int i = 0; i < params.length; i++) {
    					Object tmp = params[i];
    					if (tmp instanceof InputStream || tmp instanceof Reader
    							|| tmp instanceof Clob || tmp instanceof Blob)
    						paramTypes[i] = -90000;
    				}
    			}
    		} catch (Throwable foo) {
    			throw TdsDriver.connectionFactory.convertException(connection, foo);
    		}
    }

    /**
     * Create locators for CLOB/BLOB objects and upload the streams with writetext for java streams.
     *
     */
    private void uploadLocators() throws SQLException {
    	// locator table isn't created yet create it
    	if (!connection.locatorTableCreated) {
    		// The temporary table #locator is created once per connection, and locatorTableCreated
    		// records that it exists.
    		Statement stmnt = connection.createStatement();
    		stmnt.execute("create table #locator(i image)");
    		connection.locatorTableCreated = true;
    	}
    	// Auto-commit is switched off for the upload and switched back on in finally, but only if
    	// it was on before.
    	boolean savedAutoCommit = connection.autoCommit;
    	if(savedAutoCommit)
    		connection.setAutoCommit(false);
    	try {
    		// Puts any saved text back into slots 0 and 1 before the large values are replaced.
    		restoreSavedParams();

    		ResultSet rs;
    		// preprocess params and check for large objects
    		for (int idx = 0; idx < params.length; idx += 2) {
    			// Each slot longer than 5,242,880 bytes (5 MiB) is uploaded, although this path is
    			// entered only once some length passes 104,857,600; so a 10 MiB stream next to a
    			// 200 MiB one is uploaded too.
    			if (paramLengths[idx] > 5242880) {
    				int type = paramTypes[idx];
    				// Readers and -12347 streams become -90003, LONGVARBINARY becomes -90001 and
    				// LONGVARCHAR becomes -90002; any other large type throws 01000.
    				switch(type) {
                    case -12348:
                    case -12347:
    					paramTypes[idx] = -90003;
    					break;
                    case Types.LONGVARBINARY:
    					paramTypes[idx] = -90001;
    					break;
                    case Types.LONGVARCHAR:
    					paramTypes[idx] = -90002;
    					break;
                    default:
    					throw TdsDriver.connectionFactory.createException(connection, "Very Large Objects not supported for type:" + paramTypes[idx], "01000");
    				}
    				// The query creates an orphan entry on #locator.i, returns its id in the first
    				// column and opens a bulk WRITETEXT into it.
    				rs = connection.createStatement().executeQuery("declare @p int exec @p=sp_createorphan '#locator.i' "
    						+ "Select @p WRITETEXT BULK #locator.i @p WITH LOG");
    				rs.next();
    				int colid = rs.getInt(1);
    				// writeLocator receives the original type code, which was kept in type before
    				// the slot was retyped.
    				connection.writeLocator(params[idx], paramLengths[idx], type);
    				rs.getStatement().close();
    				// The slot now holds the integer id in place of the stream.
    				params[idx] = new Integer(colid);
    			}
    		}
    		// The statement is always sent as command 1 here, without a prepared handle or a
    		// procedure call.
    		connection.sendParams((byte) 1, params, paramLengths, paramTypes, paramFlags, params.length);
    		if (connection.logger.isLogging()) {
    			connection.logger.log(sql, connection);
    		}
    		connection.readResponse(this, null, null);

    	} catch(SQLException e) {
    		e.printStackTrace();
    		throw e;
    	} finally {
    		// sp_droporphans runs on a new statement with this statement's query timeout, after
    		// both success and failure.
    		Statement stmnt = connection.createStatement();
    		stmnt.setQueryTimeout(queryTimeout);
    		stmnt.execute("sp_droporphans");
    		stmnt.close();
    		if(savedAutoCommit)
    			connection.setAutoCommit(true);
    	}
    }

    /**
     * When savedFirstParam is set, the saved first and second values go back into slots 0 and 1
     * marked as SQL text (-12346), and both saved fields are nulled so a second call does nothing.
     */
    private void restoreSavedParams() {
        if(savedFirstParam != null) {
            params[0] = savedFirstParam;
            savedFirstParam = null;
            paramTypes[0] = -12346;
            params[1] = savedSecondParam;
            savedSecondParam = null;
            paramTypes[1] = -12346;
        }
    }

    public void setURL(int parameterIndex, URL x)
            throws SQLException
    {
        throw TdsDriver.connectionFactory.createException(connection, "Function not supported", "IM001");
    }

	/**
	 * Created through the connection factory on the first call and cached in parameterMetaData.
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		if(parameterMetaData==null)
			parameterMetaData = TdsDriver.connectionFactory.createParameterMetaData(this);
		return parameterMetaData;
	}

}
