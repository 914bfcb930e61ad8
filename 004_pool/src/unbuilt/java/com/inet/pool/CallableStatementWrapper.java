/*
 * Adapts a driver CallableStatement to the pool's own statement type. The constructor hands the
 * connection wrapper and the driver statement to superclass b. Every method here then calls
 * if_.if_() and passes its arguments unchanged to the inherited field a, cast to
 * CallableStatement, and returns the driver's result as it is. Index-based methods cover
 * positional parameters and String-based ones cover named parameters. No method converts a value
 * or catches the driver's SQLException. Reading an OUT value follows the JDBC order: register it,
 * execute the statement, call a getter, then call wasNull if a NULL matters.
 */
package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * This class provides a {@link java.sql.CallableStatement} implementation. All
 * requests are delegated to encapsulated CallableStatement of JDBC driver.
 */
public class CallableStatementWrapper extends b implements CallableStatement {
   
    /**
     * {@link java.sql.CallableStatement} wrapper constructor.
     *
     * @param connection the connection wrapper object acting as requester.
     * @param sql object to be wrapped.
     */
    public CallableStatementWrapper(final a connection, final CallableStatement sql) {
        // Both arguments go to b's constructor unchanged, and this class declares no fields of its
        // own. The methods below reach the driver only through the inherited field a cast to
        // CallableStatement, so the cast throws ClassCastException if a holds any other type.
        super(connection, sql);
    }
    
    /** 
     * {@inheritDoc}
     */
    public Array getArray(final int arg0) throws SQLException {
        // if_.if_() runs before the driver is touched, and the same two-step shape repeats in
        // every override below, so a new method should keep that order. Indexes are 1-based as in
        // JDBC: in "{call p(?, ?)}" the second placeholder is index 2.
        if_.if_();
        return ((CallableStatement)a).getArray(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public BigDecimal getBigDecimal(final int arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getBigDecimal(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public BigDecimal getBigDecimal(final int arg0, final int arg1) throws SQLException {
        // The second int is the scale. For example, getBigDecimal(1, 2) asks for parameter 1 with
        // two digits after the decimal point. JDBC marks this overload deprecated, but the
        // interface still requires it, so it is forwarded like the rest.
        if_.if_();
        return ((CallableStatement)a).getBigDecimal(arg0, arg1);
    }

    /** 
     * {@inheritDoc}
     */
    public Blob getBlob(final int arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getBlob(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public boolean getBoolean(final int arg0) throws SQLException {
        // Under JDBC, primitive getters such as this one return false, 0 or 0.0 for an SQL NULL,
        // so a caller must call wasNull right after to tell a NULL from a real false or zero.
        if_.if_();
        return ((CallableStatement)a).getBoolean(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public byte getByte(final int arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getByte(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public byte[] getBytes(final int arg0) throws SQLException {
        // The driver's array is returned directly, with no copy made in this method.
        if_.if_();
        return ((CallableStatement)a).getBytes(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public Clob getClob(final int arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getClob(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public Date getDate(final int arg0) throws SQLException {
        // Without a Calendar the driver converts the value in its default time zone; the overload
        // below lets the caller supply the zone through arg1.
        if_.if_();
        return ((CallableStatement)a).getDate(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public Date getDate(final int arg0, final Calendar arg1) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getDate(arg0, arg1);
    }

    /** 
     * {@inheritDoc}
     */
    public double getDouble(final int arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getDouble(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public float getFloat(final int arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getFloat(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public int getInt(final int arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getInt(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public long getLong(final int arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getLong(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public Object getObject(final int arg0, final Map arg1) throws SQLException {
        // arg1 is the type map for user-defined SQL types; it is passed through without a check or
        // copy, so a null or empty map means whatever the driver makes of it.
        if_.if_();
        return ((CallableStatement)a).getObject(arg0, arg1);
    }

    /** 
     * {@inheritDoc}
     */
    public Object getObject(final int arg0) throws SQLException {
        // Without a map the driver uses its own type mapping for the returned object.
        if_.if_();
        return ((CallableStatement)a).getObject(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public Ref getRef(final int arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getRef(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public short getShort(final int arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getShort(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public String getString(final int arg0) throws SQLException {
        // Object getters such as this one return null for an SQL NULL, so wasNull is only needed
        // to confirm it.
        if_.if_();
        return ((CallableStatement)a).getString(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public Time getTime(final int arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getTime(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public Time getTime(final int arg0, final Calendar arg1) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getTime(arg0, arg1);
    }

    /** 
     * {@inheritDoc}
     */
    public Timestamp getTimestamp(final int arg0) throws SQLException {
        // The Calendar-less form again leaves the time zone to the driver's default.
        if_.if_();
        return ((CallableStatement)a).getTimestamp(arg0);
    }

    /** 
     * {@inheritDoc}
     */
    public Timestamp getTimestamp(final int arg0, final Calendar arg1) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getTimestamp(arg0, arg1);
    }

    /** 
     * {@inheritDoc}
     */
    public void registerOutParameter(final int arg0, final int arg1, final int arg2) throws SQLException {
        // arg1 is a java.sql.Types code and arg2 is the scale for DECIMAL or NUMERIC OUT
        // parameters. For example, registerOutParameter(2, Types.DECIMAL, 3) expects three
        // fractional digits back. Registration has to come before execution, or the later getter
        // has nothing registered to read.
        if_.if_();
        ((CallableStatement)a).registerOutParameter(arg0, arg1, arg2);        
    }

    /** 
     * {@inheritDoc}
     */
    public void registerOutParameter(final int arg0, final int arg1) throws SQLException {
        if_.if_();
        ((CallableStatement)a).registerOutParameter(arg0, arg1);
    }

    /** 
     * {@inheritDoc}
     */
    public void registerOutParameter(final int arg0, final int arg1, final String arg2) throws SQLException {
        // This String form names a user-defined or REF type for the OUT parameter, while arg1
        // still carries the Types code.
        if_.if_();
        ((CallableStatement)a).registerOutParameter(arg0, arg1, arg2);
    }

    /** 
     * {@inheritDoc}
     */
    public boolean wasNull() throws SQLException {
        // wasNull reports on the last getter call made on the driver statement. Every getter here
        // forwards to that same object, so calling a getter on this wrapper and then wasNull on it
        // reports on that getter's value.
        if_.if_();
        return ((CallableStatement)a).wasNull();
    }


    /** 
     * {@inheritDoc}
     */
    public void setNull(final int arg0, final int arg1, final String arg2) throws SQLException {
        // setNull with a type name is meant for user-defined and REF parameters addressed by
        // index; the name-keyed version comes further down.
        if_.if_();
        ((CallableStatement)a).setNull(arg0, arg1, arg2);
    }


    /** 
     * {@inheritDoc}
     */
    public URL getURL(final int arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getURL(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public void setAsciiStream(final String arg0, final InputStream arg1, final int arg2) throws SQLException {
        // From here on the setters take the parameter name in arg0 instead of an index. arg2 is
        // the stream length in bytes, and the stream is passed on without being read here.
        if_.if_();
        ((CallableStatement)a).setAsciiStream(arg0, arg1, arg2);
    }


    /** 
     * {@inheritDoc}
     */
    public void setBigDecimal(final String arg0, final BigDecimal arg1) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setBigDecimal(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setBinaryStream(final String arg0, final InputStream arg1, final int arg2) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setBinaryStream(arg0, arg1, arg2);
    }


    /** 
     * {@inheritDoc}
     */
    public void setBoolean(final String arg0, final boolean arg1) throws SQLException {
        // Name-keyed setters share the driver-side parameter state with the indexed setters that
        // this class inherits, since both reach the same statement.
        if_.if_();
        ((CallableStatement)a).setBoolean(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setByte(final String arg0, final byte arg1) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setByte(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setBytes(final String arg0, final byte[] arg1) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setBytes(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setCharacterStream(final String arg0, final Reader arg1, final int arg2) throws SQLException {
        // For the character stream, arg2 counts characters, not bytes.
        if_.if_();
        ((CallableStatement)a).setCharacterStream(arg0, arg1, arg2);
    }


    /** 
     * {@inheritDoc}
     */
    public void setDate(final String arg0, final Date arg1) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setDate(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setDate(final String arg0, final Date arg1, final Calendar arg2) throws SQLException {
        // The Calendar supplies the time zone the driver uses when it converts the Date for the
        // database.
        if_.if_();
        ((CallableStatement)a).setDate(arg0, arg1, arg2);
    }


    /** 
     * {@inheritDoc}
     */
    public void setDouble(final String arg0, final double arg1) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setDouble(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setFloat(final String arg0, final float arg1) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setFloat(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setInt(final String arg0, final int arg1) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setInt(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setLong(final String arg0, final long arg1) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setLong(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setNull(final String arg0, final int arg1) throws SQLException {
        // arg1 is a java.sql.Types code; this pair of name-keyed setNull methods mirrors the
        // indexed one above.
        if_.if_();
        ((CallableStatement)a).setNull(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setNull(final String arg0, final int arg1, final String arg2) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setNull(arg0, arg1, arg2);
    }


    /** 
     * {@inheritDoc}
     */
    public void setObject(final String arg0, final Object arg1) throws SQLException {
        // With no SQL type given, the driver chooses the target type from the object's Java class.
        if_.if_();
        ((CallableStatement)a).setObject(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setObject(final String arg0, final Object arg1, final int arg2) throws SQLException {
        // arg2 is the target SQL type. The four-argument form below adds arg3, the scale for
        // DECIMAL and NUMERIC, as in setObject("amt", value, Types.NUMERIC, 2).
        if_.if_();
        ((CallableStatement)a).setObject(arg0, arg1, arg2);
    }


    /** 
     * {@inheritDoc}
     */
    public void setObject(final String arg0, final Object arg1, final int arg2, final int arg3) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setObject(arg0, arg1, arg2, arg3);
    }


    /** 
     * {@inheritDoc}
     */
    public void setShort(final String arg0, final short arg1) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setShort(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setString(final String arg0, final String arg1) throws SQLException {
        // A null arg1 is forwarded as is, so the driver alone decides how a null string is sent.
        if_.if_();
        ((CallableStatement)a).setString(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setTime(final String arg0, final Time arg1) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setTime(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setTime(final String arg0, final Time arg1, final Calendar arg2) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setTime(arg0, arg1, arg2);
    }


    /** 
     * {@inheritDoc}
     */
    public void setTimestamp(final String arg0, final Timestamp arg1) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setTimestamp(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public void setTimestamp(final String arg0, final Timestamp arg1, final Calendar arg2) throws SQLException {
        if_.if_();
        ((CallableStatement)a).setTimestamp(arg0, arg1, arg2);
    }


    /** 
     * {@inheritDoc}
     */
    public void setURL(final String arg0, final URL arg1) throws SQLException {
        // The URL object is passed on unchanged; this method does not resolve or validate it.
        if_.if_();
        ((CallableStatement)a).setURL(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public Array getArray(final String arg0) throws SQLException {
        // The name-keyed getters start here. They read OUT parameters by the name given to
        // registerOutParameter(String, ...) rather than by position.
        if_.if_();
        return ((CallableStatement)a).getArray(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public BigDecimal getBigDecimal(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getBigDecimal(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public Blob getBlob(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getBlob(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public boolean getBoolean(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getBoolean(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public byte getByte(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getByte(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public byte[] getBytes(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getBytes(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public Clob getClob(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getClob(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public Date getDate(final String arg0) throws SQLException {
        // Without a Calendar the driver's default time zone applies, just as in the indexed
        // getDate.
        if_.if_();
        return ((CallableStatement)a).getDate(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public Date getDate(final String arg0, final Calendar arg1) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getDate(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public double getDouble(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getDouble(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public float getFloat(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getFloat(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public int getInt(final String arg0) throws SQLException {
        // As with getInt(int), an SQL NULL comes back as 0, so check wasNull when zero is a valid
        // value.
        if_.if_();
        return ((CallableStatement)a).getInt(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public long getLong(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getLong(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public Object getObject(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getObject(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public Object getObject(final String arg0, final Map arg1) throws SQLException {
        // As in the indexed form, the type map in arg1 reaches the driver untouched.
        if_.if_();
        return ((CallableStatement)a).getObject(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public Ref getRef(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getRef(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public short getShort(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getShort(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public String getString(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getString(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public Time getTime(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getTime(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public Time getTime(final String arg0, final Calendar arg1) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getTime(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public Timestamp getTimestamp(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getTimestamp(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public Timestamp getTimestamp(final String arg0, final Calendar arg1) throws SQLException {
        // arg1 sets the zone used to build the Timestamp; passing the same Calendar used when the
        // value was written keeps the two sides consistent.
        if_.if_();
        return ((CallableStatement)a).getTimestamp(arg0, arg1);
    }


    /** 
     * {@inheritDoc}
     */
    public URL getURL(final String arg0) throws SQLException {
        if_.if_();
        return ((CallableStatement)a).getURL(arg0);
    }


    /** 
     * {@inheritDoc}
     */
    public void registerOutParameter(final String arg0, final int arg1) throws SQLException {
        // This is name-keyed registration; like the indexed forms, it has to run before execution
        // for the named getters above to return anything.
        if_.if_();
        ((CallableStatement)a).registerOutParameter(arg0, arg1);        
    }


    /** 
     * {@inheritDoc}
     */
    public void registerOutParameter(final String arg0, final int arg1, final int arg2) throws SQLException {
        // arg2 is the scale, with the same meaning as in the indexed three-int form.
        if_.if_();
        ((CallableStatement)a).registerOutParameter(arg0, arg1, arg2);
    }


    /** 
     * {@inheritDoc}
     */
    public void registerOutParameter(final String arg0, final int arg1, final String arg2) throws SQLException {
        // Like every method above, this one adds nothing after the driver call, so an SQLException
        // from the driver reaches the caller unchanged.
        if_.if_();
        ((CallableStatement)a).registerOutParameter(arg0, arg1, arg2);
    }
}
