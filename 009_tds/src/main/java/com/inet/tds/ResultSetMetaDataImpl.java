package com.inet.tds;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * This class implements the <code>ResultSetMetaData</code> interface.
 */
public final class ResultSetMetaDataImpl extends AbstractColumnMetaData implements ResultSetMetaData {

    ResultSetMetaDataImpl(final TdsStatement statement, TdsResultSet rs) {
        super(rs.connection);
    }

    /**
     * Return an object of the specified interface if it can be found
     * @param iface which Interface to unwrap
     * @return The object that was unwrapped
     * @throws SQLException if it cannot be found
     */
    public Object unwrap (Class iface) throws SQLException {
        // There is no wrapped delegate, so the only object that can be returned is this one.
        if (isWrapperFor (iface)) {
          return this;
        } else {
          throw TdsDriver.factory.createException(connection, this.getClass().getName() + " does not implements "+iface.getName()+".", "01000");
        }
    }

    /**
     * Checks to see if we support an interface
     * @param iface which Interface to check
     * @return true when we support it
     */
    public boolean isWrapperFor (Class iface) {
         // True for ResultSetMetaData, for any other supertype of this class, and for Object.
         return iface.isAssignableFrom(getClass());
    }

}
