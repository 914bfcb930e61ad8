package com.inet.pool;

import java.util.EventObject;

/**
 * FailoverEvent objects describe a failover event
 *
 */
public class FailoverEvent extends EventObject {

  /**
   * Holds FO_BEGIN, FO_END or FO_ERROR as passed in. The type-only constructor does not check the
   * value.
   */
  private int eventType;
  
  private Exception exception = null;

  /**
   * indicating a begin of a failover
   */
  public static final int FO_BEGIN = 1;
  /**
   * indicating the end of a failover
   */
  public static final int FO_END = 2;
  /**
   * indicating that an error occurred during the failover process
   */
  public static final int FO_ERROR = 3;

  /**
   * Creates failover event
   * 
   * @param source
   *        source of the event
   * @param type
   *        type of the event
   */
  public FailoverEvent( Object source , int type ) {
    super( source );
    eventType = type;
  }

  /**
   * Creates failover event
   * 
   * @param source
   *        source of the event
   * @param exception
   *        exception of the event
   */
  public FailoverEvent( Object source , Exception exception ) {
    super( source );
    this.exception = exception;
    // An event built from an exception is always FO_ERROR. An event built from a type alone keeps
    // a null exception, even when that type is FO_ERROR.
    eventType = FO_ERROR;
  }
  
  /**
   * @return the type of the event
   */
  public int getEventType() {
    return eventType;
  }

  /**
   * @return the exception of the event or null
   */
  public Exception getException() {
    return exception;
  }

}
