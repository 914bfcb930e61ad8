/*
 * Adds the JDBC 4.0 members to plain statements: the closed check, unwrap for this class and its
 * supertypes, and a poolable flag guarded by that closed check.
 */
package com.inet.ora;

import java.sql.SQLException;
import java.sql.Statement;

public final class OraStatement extends OraStatement2 implements Statement
{
    /**
     * Plain statements start not poolable. The value can only be read or changed while the
     * statement is open.
     */
    private boolean poolable = false;

    public OraStatement( OraConnection connection )
    {
        super( connection );
    }

    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final boolean isClosed()
    {
        return closed;
    }
    
    /**
     * JDBC 4.0
     * 
     * <p>{@inheritDoc}</p>
     * @exception SQLException S1000
     */
    public final Object unwrap( Class iface ) throws SQLException
    {
        if( isWrapperFor( iface ) )
        {
            return this;
        }
        // Any type this class is not assignable to, such as String.class, fails with SQLState
        // S1000.
        throw OraDriver.exceptionFactory.createErrorWithState( getClass().getName()+" does not implements "+iface.getName()+".", "S1000" );
    }
    
    /**
     * JDBC 4.0
     * 
     * <p>{@inheritDoc}</p>
     */
    public final boolean isWrapperFor( Class iface ) 
    {
        // True for OraStatement, OraStatement2, Statement and every other supertype, Object
        // included.
        return iface.isAssignableFrom( getClass() );
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc} 
     */
    public final void setPoolable( boolean poolable ) throws SQLException
    {
        // Setting the flag and reading it both fail with S1000 once closed is set, with the same
        // message the prepared statement uses.
        if( isClosed() )
        {
            throw OraDriver.exceptionFactory.createErrorWithState("PreparedStatement is already closed.", "S1000" );
        }
        this.poolable = poolable;
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc} 
     */
    public final boolean isPoolable() throws SQLException 
    {
        if( isClosed() )
        {
            throw OraDriver.exceptionFactory.createErrorWithState("PreparedStatement is already closed.", "S1000" );
        }
        return poolable;
    }
}
