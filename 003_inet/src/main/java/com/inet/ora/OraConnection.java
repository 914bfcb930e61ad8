package com.inet.ora;

import java.net.Socket;
import java.sql.Array;
import java.sql.Blob;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Connection implements a connection to the Oracle server.
 */
public class OraConnection extends OraConnection2 implements Connection {

    /**
     * Creates an empty OraConnection.
     */
    public OraConnection() {
        // Leaves all setup to OraConnection2; no driver, properties or socket are supplied here.
        super();
    }

    /**
     * Creates a new OraConnection.
     *
     * @param driver
     *            the driver which created this object.
     * @param prop
     *            the connection properties
     * @param socket
     *            the socket of the connection
     */
    public OraConnection(OraDriver driver, Properties prop, Socket socket) throws SQLException {
        // Everything about opening the session is done by OraConnection2, which may throw
        // SQLException before this object is usable.
        super(driver, prop, socket);
    }

    /**
     * Creates an empty Clob from this Connection.
     *
     * @return empty CLOB object
     */
    @Override
    public Clob createClob() {
        // The empty CLOB comes from the driver's shared exceptionFactory instead of being built
        // here, so its type is decided there.
        return OraDriver.exceptionFactory.createEmptyClob();
    }

    /**
     * Creates an empty Blob from this Connection.
     *
     * @return empty BLOB object
     */
    @Override
    public Blob createBlob() {
        // Like createClob, the empty BLOB comes from the shared exceptionFactory.
        return OraDriver.exceptionFactory.createEmptyBlob();
    }

    /**
     * Creates an NClob from this Connection.
     *
     * @return empty NClob object
     */
    @Override
    public NClob createNClob() {
        // A new, unconnected OraNClob is returned on every call; nothing here ties it to this
        // connection.
        return new OraNClob();
    }

    /**
     * Creates an SQLXML from this Connection.
     *
     * @return empty SQLXML object
     */
    @Override
    public SQLXML createSQLXML() {
        return new OraSQLXML();
    }

    /**
     * Not supported in this version.
     *
     * @throws SQLFeatureNotSupportedException
     *             always
     */
    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLFeatureNotSupportedException {
        // Always throws, whatever the arguments, including null.
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Not supported in this version.
     *
     * @throws SQLFeatureNotSupportedException
     *             always
     */
    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLFeatureNotSupportedException {
        // Always throws, whatever the arguments, including null.
        throw new SQLFeatureNotSupportedException();
    }

    /**
     *
     * Tests to see if the connection is still active or broken.
     *
     * @param timeout
     *            the timeout for the test in seconds.
     *
     * @return false if the connection is closed, otherwise the result of the
     *         super class.
     */
    @Override
    public boolean isValid(int timeout) {
        // The closed flag is checked first, so a closed connection answers false without running
        // the superclass test or using the timeout.
        if (closed) {
            return false;
        }
        // else call super
        return super.isValid(timeout);
    }

    @Override
    public boolean isClosed() {
        // Only the local flag is reported; no round trip to the server is made.
        return closed;
    }

    /**
     * Sets the value of the client info property specified by name to the value
     * specified by value. Properties that cannot be changed after the
     * connection was created and unknown properties are reported as warnings.
     *
     * @param name
     *            the name of the client info property to set
     * @param value
     *            the value to set the client info property to.
     *
     */
    @Override
    public void setClientInfo(String name, String value) {
        // Properties fixed at connect time add a warning with SQLSTATE "01000" (warning class) to
        // the connection. The call still returns normally and the connection is left unchanged.
        if ("alterSession".equals(name)) {
            addWarning(OraDriver.exceptionFactory.createErrorWithState("property " + name + " is not setable after Connection was created",
                    "01000"));
            return;
        }
        if ("caseSensitive".equals(name)) {
            // Boolean.parseBoolean yields true only for "true" in any case; null or any other text
            // yields false.
            caseSensitive = Boolean.parseBoolean(value);
            if (driver.isLoggingEnabled()) {
                driver.logMessage(this, "setClientInfo accept set caseSensitive " + value);
            }
            return;
        }
        if ("dedicated".equals(name)) {
            addWarning(OraDriver.exceptionFactory.createErrorWithState("property " + name + " is not setable after Connection was created",
                    "01000"));
            return;
        }
        if ("host".equals(name)) {
            addWarning(OraDriver.exceptionFactory.createErrorWithState("property " + name + " is not setable after Connection was created",
                    "01000"));
            return;
        }
        if ("logging".equals(name)) {
            // The flag is stored on the driver object, not on this connection, so the change
            // reaches beyond this connection.
            driver.traceEnabled = Boolean.parseBoolean(value);
            if (driver.isLoggingEnabled()) {
                driver.logMessage(this, "setClientInfo accept set logging " + value);
            }
            return;
        }
        if ("loginTimeout".equals(name)) {
            addWarning(OraDriver.exceptionFactory.createErrorWithState("property " + name + " is not setable after Connection was created",
                    "01000"));
            return;
        }
        if ("logonMode".equals(name)) {
            addWarning(OraDriver.exceptionFactory.createErrorWithState("property " + name + " is not setable after Connection was created",
                    "01000"));
            return;
        }
        if ("mapNumbers".equals(name)) {
            mapNumbers = Boolean.parseBoolean(value);
            if (driver.isLoggingEnabled()) {
                driver.logMessage(this, "setClientInfo accept set mapNumbers " + value);
            }
            return;
        }
        if ("password".equals(name)) {
            addWarning(OraDriver.exceptionFactory.createErrorWithState("property " + name + " is not setable after Connection was created",
                    "01000"));
            return;
        }
        if ("port".equals(name)) {
            addWarning(OraDriver.exceptionFactory.createErrorWithState("property " + name + " is not setable after Connection was created",
                    "01000"));
            return;
        }
        if ("program".equals(name)) {
            addWarning(OraDriver.exceptionFactory.createErrorWithState("property " + name + " is not setable after Connection was created",
                    "01000"));
            return;
        }
        if ("queryTimeout".equals(name)) {
            // Integer.parseInt throws an unchecked NumberFormatException for null or non-numeric
            // text, such as "30s", and leaves the field unchanged; "30" becomes 30.
            queryTimeout = Integer.parseInt(value);
            if (driver.isLoggingEnabled()) {
                driver.logMessage(this, "setClientInfo accept set queryTimeout " + value);
            }
            return;
        }
        if ("reportUnsupportedMethods".equals(name)) {
            Boolean.getBoolean(value);
            // The raw string is stored unparsed, so getClientInfo returns exactly the text passed
            // in.
            properties.put("reportUnsupportedMethods", value);
            if (driver.isLoggingEnabled()) {
                driver.logMessage(this, "setClientInfo accept set impltran " + value);
            }
            return;
        }
        if ("service".equals(name)) {
            addWarning(OraDriver.exceptionFactory.createErrorWithState("property " + name + " is not setable after Connection was created",
                    "01000"));
            return;
        }
        if ("sid".equals(name)) {
            addWarning(OraDriver.exceptionFactory.createErrorWithState("property " + name + " is not setable after Connection was created",
                    "01000"));
            return;
        }
        if ("sduSize".equals(name)) {
            addWarning(OraDriver.exceptionFactory.createErrorWithState("property " + name + " is not setable after Connection was created",
                    "01000"));
            return;
        }
        if ("streamstolob".equals(name)) {
            // Names are matched case-sensitively, so only the lowercase "streamstolob" reaches the
            // streamsToLob field.
            streamsToLob = Boolean.parseBoolean(value);
            if (driver.isLoggingEnabled()) {
                driver.logMessage(this, "setClientInfo accept set streamstolob " + value);
            }
            return;
        }
        if ("tables".equals(name)) {
            Boolean.getBoolean(value);
            properties.put("tables", value);
            if (driver.isLoggingEnabled()) {
                driver.logMessage(this, "setClientInfo accept set tables " + value);
            }
            return;
        }
        if ("tracePackets".equals(name)) {
            tracePackets = Boolean.parseBoolean(value);
            if (driver.isLoggingEnabled()) {
                driver.logMessage(this, "setClientInfo accept set tracePackets " + value);
            }
            return;
        }
        if ("timestampToDate".equals(name)) {
            timestampToDate = Boolean.parseBoolean(value);
            if (driver.isLoggingEnabled()) {
                driver.logMessage(this, "setClientInfo accept set timestampToDate " + value);
            }
            return;
        }
        if ("opencursors".equals(name)) {
            addWarning(OraDriver.exceptionFactory.createErrorWithState("property " + name + " is not setable after Connection was created",
                    "01000"));
            return;
        }
        // Unknown names, including null, end here. Every comparison calls equals on the literal,
        // so a null name never throws.
        addWarning(OraDriver.exceptionFactory.createErrorWithState("unknown property " + name, "01000"));
    }

    /**
     * Sets the client info properties to the supplied Properties object. If
     * setting any of the properties fails then a SQLClientInfoException is
     * thrown after all properties were processed.
     *
     * @param properties
     *            client info properties passed in as an instance of a
     *            Properties object.
     * @throws SQLClientInfoException
     *             is thrown if an error occurs setting any of the client info
     *             properties
     */
    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // The parameter shadows the field of the same name, so properties in this method is the
        // caller's object. The keys are copied to an array before the loop.
        Object[] keys = properties.keySet().toArray();
        // Maps each key that failed to REASON_UNKNOWN, the per-key status SQLClientInfoException
        // carries.
        Map Fail = new HashMap();
        SQLClientInfoException e = null;
        for (int i = 0; i < keys.length; i++) {
            try {
                // called through the interface, which declares SQLClientInfoException
                ((Connection) this).setClientInfo((String) (keys[i]), (String) (properties.get(keys[i])));
            } catch (SQLClientInfoException e2) {
                // Only the last caught exception is kept as the cause; earlier failures survive
                // only as keys in Fail.
                e = e2;
                Fail.put((String) keys[i], ClientInfoStatus.REASON_UNKNOWN);
            }
        }
        // The exception is thrown only after every key was tried, so settings that succeeded stay
        // applied.
        if (Fail.size() > 0) {
            throw new SQLClientInfoException(Fail, e);
        }
    }

    /**
     * Returns the value of the client info property specified by name.
     *
     *
     * @param name
     *            the name of the client info property to retrieve
     * @return the value of the client info property specified by name or null,
     *         if the name is unknown or the value of the property was not set.
     *
     */
    @Override
    public String getClientInfo(String name) {
        // Connect-time properties are read back from the stored Properties. Changeable ones are
        // formatted from the live fields, so they show setClientInfo changes.
        if ("alterSession".equals(name)) {
            return properties.getProperty(name);
        }
        if ("caseSensitive".equals(name)) {
            return Boolean.toString(caseSensitive);
        }
        if ("dedicated".equals(name)) {
            return properties.getProperty(name);
        }
        // description, failover, loadbalance and user can be read here, but setClientInfo has no
        // branch for them and reports them as unknown.
        if ("description".equals(name)) {
            return properties.getProperty(name);
        }
        if ("failover".equals(name)) {
            return properties.getProperty(name);
        }
        if ("host".equals(name)) {
            return properties.getProperty(name);
        }
        if ("loadbalance".equals(name)) {
            return properties.getProperty(name);
        }
        if ("logging".equals(name)) {
            return Boolean.toString(driver.traceEnabled);
        }
        if ("loginTimeout".equals(name)) {
            return properties.getProperty(name);
        }
        if ("logonMode".equals(name)) {
            return properties.getProperty(name);
        }
        if ("mapNumbers".equals(name)) {
            return Boolean.toString(mapNumbers);
        }
        if ("opencursors".equals(name)) {
            return properties.getProperty(name);
        }
        if ("password".equals(name)) {
            // The login password is never handed out.
            return null;
        }
        if ("port".equals(name)) {
            return properties.getProperty(name);
        }
        if ("program".equals(name)) {
            return properties.getProperty(name);
        }
        if ("queryTimeout".equals(name)) {
            return Integer.toString(queryTimeout);
        }
        if ("reportUnsupportedMethods".equals(name)) {
            return properties.getProperty(name);
        }
        if ("service".equals(name)) {
            // Only service falls back to "" when unset; the other stored properties return null.
            return properties.getProperty(name, "");
        }
        if ("sid".equals(name)) {
            return properties.getProperty(name);
        }
        if ("sduSize".equals(name)) {
            return properties.getProperty(name);
        }
        if ("streamstolob".equals(name)) {
            return Boolean.toString(streamsToLob);
        }
        if ("tables".equals(name)) {
            return properties.getProperty(name);
        }
        if ("tracePackets".equals(name)) {
            return Boolean.toString(tracePackets);
        }
        if ("timestampToDate".equals(name)) {
            return Boolean.toString(timestampToDate);
        }
        if ("user".equals(name)) {
            return properties.getProperty(name);
        }
        if ("opencursors".equals(name)) {
            return properties.getProperty(name);
        }
        // After the warning is added, an unknown name yields null, the same as a known but unset
        // property.
        addWarning(OraDriver.exceptionFactory.createErrorWithState("unknown property " + name, "01000"));
        return null;
    }

    /**
     * Returns a list containing the name and current value of each client info
     * property supported by the driver. The value of a client info property may
     * be null if the property has not been set and does not have a default
     * value.
     *
     * @return a Properties object that contains the name and current value of
     *         each of the client info properties supported by the driver.
     *
     */
    @Override
    public Properties getClientInfo() {
        // The result holds the names in OraDriver.propertyNames that have a value, each resolved
        // through getClientInfo(String), so its rules for each name apply.
        Properties Prop = new Properties();
        for (int i = 0; i < OraDriver.propertyNames.length; i++) {
            String Dummy = OraDriver.propertyNames[i];
            String value = getClientInfo(Dummy);
            if (value != null) {
                Prop.put(Dummy, value);
            }
        }
        return Prop;
    }

    /**
     * Returns this object if it implements the given interface.
     *
     * @param iface
     *            A Class defining an interface that the result must implement.
     * @return this object
     * @throws java.sql.SQLException
     *             If this object does not implement the interface
     */
    @Override
    public Object unwrap(Class iface) throws SQLException {
        // Only this object can be returned; no wrapped delegate is consulted.
        if (isWrapperFor(iface)) {
            return this;
        } else {
            // Unlike the client info warnings, this error with SQLSTATE "01000" is thrown.
            throw OraDriver.exceptionFactory.createErrorWithState(this.getClass().getName() + " does not implements " + iface.getName() + ".",
                    "01000");
        }
    }

    /**
     * Returns true if this implements the interface argument, false otherwise.
     *
     * @param iface
     *            a Class defining an interface.
     * @return true if this implements the interface.
     */
    @Override
    public boolean isWrapperFor(Class iface) {
        // isAssignableFrom is true for this class, its superclasses and every interface it
        // implements, such as Connection. A null iface throws NullPointerException.
        return iface.isAssignableFrom(getClass());
    }
}
