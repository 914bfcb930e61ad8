package com.inet.tds;

import java.sql.SQLException;

public class PDataSource4 extends PDataSource {

    /**
     * Returns this object if it implements the given interface.
     * Otherwise an SQLException is thrown.
     *
     * @param iface A Class defining an interface that the result must implement.
     * @return this object
     * @exception SQLException If this object does not implement the interface
     */
    @Override
    public Object unwrap( Class iface ) throws SQLException {
        // Returns itself for any class its own runtime class extends or implements; there is no
        // separate wrapped object.
        if( isWrapperFor( iface ) ) {
            return this;
        }
        // The exception comes from the driver-wide static connection factory.
        throw TdsDriver.factory.createException( null, getClass().getName() + " does not implements " + iface.getName() + ".", "01000" );
    }

    /**
     * Returns true if this object implements the interface argument.
     *
     * @param iface a Class defining an interface.
     * @return true if this implements the interface.
     */
    @Override
    public boolean isWrapperFor( Class<?> iface ) {
        return iface.isAssignableFrom( getClass() );
    }
}
