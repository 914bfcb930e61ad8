/*
 * Mutable per-request processing record that can be chained to a following record through next,
 * carrying a state number, a counter, a flag, a done marker and an arbitrary attachment; the
 * accessors read and write these fields with no checks.
 */
package com.inet.tds;

/**
 * Information for request processing. 
 */
class ResponseState {

  /**
   * Integer codes whose names carry their own values, for example ERR_12343 equals -12343; the
   * ERR_ constants are negative and the two CODE_ constants positive.
   */
  static final int ERR_12343 = -12343;
  static final int ERR_12346 = -12346;
  static final int ERR_12345 = -12345;
  static final int ERR_12349 = -12349;
  static final int ERR_92350 = -92350;
  static final int ERR_92352 = -92352;
  static final int ERR_12342 = -12342;
  static final int ERR_12347 = -12347;
  static final int ERR_12348 = -12348;
  static final int ERR_22348 = -22348;
  static final int ERR_12341 = -12341;
  static final int ERR_15 = -15;
  static final int ERR_9 = -9;
  static final int ERR_12222 = -12222;
  static final int ERR_12223 = -12223;
  static final int ERR_10 = -10;
  static final int ERR_11 = -11;
  static final int ERR_12344 = -12344;
  static final int CODE_2011 = 2011;
  static final int CODE_2009 = 2009;
  static final int ERR_8 = -8;
  static final int ERR_90000 = -90000;
  static final int ERR_90001 = -90001;
  static final int ERR_90002 = -90002;
  static final int ERR_90003 = -90003;
  
  /**
   * Link to the following record in the chain; null ends the chain.
   */
  ResponseState next = null;

  /**
   * Attachment to this state.
   */
  Object attachment = null;

  /**
   * General purpose flag of this state.
   */
  boolean flagged = false;

  /**
   * Processing state.
   */
  int state = 0;

  /** Counter of this state. */
  int count = 0;

  /** Done flag. */
  boolean done = false;

  ResponseState getNext() {
    return next;
  }

  int getState() {
    return state;
  }

  void setState(int s) {
    state = s;
  }

  /**
   * Reads the same field as getNext, so both methods always return the identical link.
   */
  ResponseState getNextLink() {
    return next;
  }

  void setNext(ResponseState n) {
    next = n;
  }

  boolean isFlagged() {
    return flagged;
  }

  void setFlagged(boolean f) {
    flagged = f;
  }

  int getCount() {
    return count;
  }

  void setCount(int c) {
    count = c;
  }

  Object getAttachment() {
    return attachment;
  }

  void setAttachment(Object a) {
    attachment = a;
  }

  boolean isDone() {
    return done;
  }

  void setDone(boolean d) {
    done = d;
  }
}
