package com.inet.tds;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class implements all necessary methods to create a jdbc 4-conform Statement.
 */
public class StatementImpl extends TdsStatement implements Statement {

    /**
     * Defaults to true. The value is only stored and reported back; nothing in this class pools
     * statements.
     */
    private boolean poolable = true;

    /**
     * Create a Statement
     *
     * @param connection           Connection object owning this Statement
     */
    StatementImpl(final TdsConnection connection) {
        super(connection);
    }

    /**
     * Create a Statement
     *
     * @param connection           Connection object owning this Statement
     * @param resultSetType        Type of ResultSet
     * @param resultSetConcurrency Concurrency of ResultSet
     */
    StatementImpl(TdsConnection connection, int resultSetType, int resultSetConcurrency) {
        super(connection, resultSetType, resultSetConcurrency);
    }

    /**
     * Indicates whether this statement is closed or not.
     *
     * @return <code>true</code> if the Statement is closed, <code>false</code> otherwise
     */
    public boolean isClosed() {
        // The statement counts as closed exactly when its connection reference is null.
        if (connection == null) {
            return true;
        }
        return false;
    }

    /**
     * Return an object of the specified interface if it can be found
     * @param iface which Interface to unwrap
     * @return The object that was unwrapped
     * @throws SQLException if it cannot be found
     */
    public Object unwrap (Class iface) throws SQLException {
        // There is no wrapped delegate, so unwrap can only return this statement itself.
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
        return iface.isAssignableFrom(getClass());
    }

    /**
     * Sets a hint whether this Statement should be pooled. The value is only stored.
     *
     * @param poolable should be in a StatementCache (true)
     * @throws SQLException if the statement is closed
     *
     */
    public void setPoolable(boolean poolable) throws SQLException {
        // Both changing and reading the pooling hint fail once the statement is closed.
        if (this.isClosed()) {
            throw TdsDriver.factory.createException(connection, "Statement is already closed.", "01000");
        }
        this.poolable = poolable;
    }

    /**
     * Returns the hint whether this Statement should be pooled.
     *
     * @throws SQLException if the statement is closed
     */
    public boolean isPoolable() throws SQLException {
        // Same closed check as setPoolable, so a closed statement never reports a stale hint.
        if (this.isClosed()) {
            throw TdsDriver.factory.createException(connection, "Statement is already closed.", "01000");
        }
        return poolable;
    }

}
