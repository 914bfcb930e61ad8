/*
 * Abstract SQLException base for the driver's errors: each message starts with "[OraDriver]" or
 * "[Oracle]" plus "#" and the connection id when a connection is given. Each constructor logs the
 * new exception through the driver when its tracing is on, and a wrapped cause's trace is printed
 * in place of this exception's own.
 */
package com.inet.ora;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

public abstract class OraSQLException extends SQLException {

    /**
     * constant for unhandled errors.
     */
    public static final String GENERAL_ERROR = "S1000";

    private Throwable cause;

    OraSQLException(OraConnection oc, Throwable cause) {
        // The cause's message is used only if it has at least 20 characters, so "Connection reset"
        // (16) falls back to cause.toString(); an IOException other than InterruptedIOException
        // gets SQL state 08S01, anything else S1000.
        super( "[OraDriver] "+(oc!=null ? "#"+oc.connectionId+" " : "")+
                                                (cause.getMessage()!=null && cause.getMessage().length() >= 20 ? cause.getMessage() : cause.toString()),
                (cause instanceof IOException && !(cause instanceof InterruptedIOException) ? "08S01" : GENERAL_ERROR));
        this.cause = cause;
        if( oc!=null && oc.driver.traceEnabled ) {
            oc.driver.logException( this );
        }
    }

    OraSQLException(OraConnection oc, String reason, String SQLState, int vendorCode) {
        // Vendor code 0 marks a driver-side error; any other code gets the "[Oracle]" prefix.
        super(  (vendorCode==0 ? "[OraDriver] " : "[Oracle] ")+(oc!=null ? "#"+oc.connectionId+" " : "")+reason, SQLState, vendorCode );
        if( oc!=null && oc.driver.traceEnabled ) {
            oc.driver.logException( this );
        }
    }

    public void printStackTrace(PrintWriter s) {
        if( cause==null ) {
            super.printStackTrace(s);
        }else {
            // Locking the writer keeps this header and the cause's trace together when other
            // threads print to it.
            synchronized (s) {
                s.println(this);
                cause.printStackTrace(s);
            }
        }
    }

    public void printStackTrace(PrintStream s) {
        if( cause==null ) {
            super.printStackTrace(s);
        }else {
            synchronized (s) {
                s.println(this);
                cause.printStackTrace(s);
            }
        }
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }
}
