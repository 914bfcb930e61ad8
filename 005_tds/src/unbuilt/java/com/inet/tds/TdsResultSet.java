package com.inet.tds;

import java.sql.ResultSet;

/**
 * Adds no state or behaviour; it only binds the superclass to ResultSet.
 */
final class TdsResultSet extends ab implements ResultSet {

    /**
     * Creates a result set for the given statement.
     *
     * @param statement
     *            the Statement that created the object
     */
    TdsResultSet(af statement) {
        super(statement);
    }
}
