package com.inet.tds;

import java.sql.Savepoint;

/**
 * The Class SavepointImpl implements the java.sql.Savepoint interface.
 */
public class SavepointImpl implements Savepoint {
    private String name;

    SavepointImpl(String name) {
        // Without a name, one is built from 'S' and the absolute hash code, matching
        // getSavepointId's digits for a non-negative hash.
        this.name = name == null ? 'S'+String.valueOf(Math.abs(hashCode())) : name;
    }

    /**
     * @see java.sql.Savepoint#getSavepointId()
     */
    public int getSavepointId() {
        return hashCode();
    }

    /**
     * @see java.sql.Savepoint#getSavepointName()
     */
    public String getSavepointName() {
        return name;
    }
}
