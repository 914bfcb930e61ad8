/*
 * A driver-specific SQL exception that adds an optional wrapped cause and server error details
 * (severity, state, procedure, line) to the standard one. Each constructor writes the stack trace
 * to the DriverManager log stream if one is set. When a cause exists, the trace methods print this
 * exception and then the cause's trace. toString switches to a server-style message once a line
 * number is set.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.DriverManager;

/**
 * @exclude
 */
public class SQLException extends java.sql.SQLException {

    
    private Throwable cause;
    
    
    private int severity, state, lineNumber;
    
    
    private String procedure;
    
    
    private boolean traceEnabled;

    
    SQLException( Throwable cause ) {
        // The cause's message is used only if it has at least 20 characters, otherwise its
        // toString. An IOException that is not an InterruptedIOException maps to SQLState 08S01,
        // and anything else gets a null state.
        super( cause.getMessage() != null && cause.getMessage().length() >= 20 ? cause.getMessage() : cause.toString(), cause instanceof IOException && !( cause instanceof InterruptedIOException )
                ? "08S01"
                : null );
        this.cause = cause;
        initLogging();
    }

    
    SQLException( String message, String sqlState, Throwable cause ) {
        super( message, sqlState );
        this.cause = cause;
        initLogging();
    }

    
    SQLException( String message, String sqlState, int errorCode, int severity, int state, String procedure, int lineNumber ) {
        super( message, sqlState, errorCode );
        this.severity = severity;
        this.state = state;
        this.procedure = procedure;
        this.lineNumber = lineNumber;
        initLogging();
    }

    
    private void initLogging() {
        // This must be set before the log call below, because printStackTrace does nothing while
        // the flag is false.
        traceEnabled = true;
        PrintStream log = DriverManager.getLogStream();
        if( log != null ) {
            printStackTrace( log );
        }
    }

    
    public void printStackTrace( PrintWriter s ) {
        if( !traceEnabled )
            return;
        if( cause == null )
            super.printStackTrace( s );
        else {
            // Locking the stream keeps this exception's line and the cause's trace together when
            // other threads write to the same stream.
            synchronized ( s ) {
                s.println( (Object) this );
                cause.printStackTrace( s );
            }
        }
    }

    
    public void printStackTrace( PrintStream s ) {
        if( !traceEnabled )
            return;
        if( cause == null )
            super.printStackTrace( s );
        else {
            synchronized ( s ) {
                s.println( (Object) this );
                cause.printStackTrace( s );
            }
        }
    }

    
    public void printStackTrace() {
        if( !traceEnabled )
            return;
        printStackTrace( System.err );
    }

    
    public String toString() {
        if( lineNumber == 0 )
            return super.toString();
        String info = getClass().getName() + ": Msg " + getErrorCode() + ", Level " + severity + ", State " + state;
        if( procedure != null && procedure.length() > 0 ) {
            info += ", Procedure " + procedure;
        }
        info += ", Line " + lineNumber + ", Sqlstate " + getSQLState();
        String msg = getLocalizedMessage();
        return msg != null ? info + '\n' + msg : info;
    }
}
