/*
 * Each constructor forwards unchanged to the superclass; TdsObjectFactory uses them to wrap
 * throwables, add reason and state, or report server messages.
 */
package com.inet.tds;

class TdsSQLException extends SQLException{

    TdsSQLException(Throwable t) {
        super(t);
    }

    TdsSQLException(String message, String sqlState, Throwable t) {
        super(message, sqlState, t);
    }

    TdsSQLException(String message, String sqlState, int messageId, int state, int severity, String serverName, int lineNumber) {
        super(message, sqlState, messageId, state, severity, serverName, lineNumber);
    }
}
