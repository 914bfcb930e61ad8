/*
 * Stores the three Xid parts exactly as given and hands them back through the standard getters, so
 * the server's recovery data reaches the transaction manager unchanged.
 */
package com.inet.ora;

import javax.transaction.xa.Xid;

/**
 * A transaction branch id as the server reports it for recovery.
 */
final class OraXid implements Xid {

    private final int formatId;

    private final byte[] globalTransactionId;

    private final byte[] branchQualifier;

    /**
     * The arrays are stored by reference, not copied, so later changes to them show in the
     * getters.
     */
    OraXid( int formatId, byte[] globalTransactionId, byte[] branchQualifier ) {
        this.formatId = formatId;
        this.globalTransactionId = globalTransactionId;
        this.branchQualifier = branchQualifier;
    }

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        return globalTransactionId;
    }

    public byte[] getBranchQualifier() {
        return branchQualifier;
    }
}
